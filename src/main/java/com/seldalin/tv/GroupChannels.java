package com.seldalin.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Resolves a channel group's definition to its member ids: manual picks plus
 * keyword matches over the channel directory, which is memoized here briefly.
 */
final class GroupChannels {
    /**
     * A scan reads at most 5 × 100 = 500 directory entries.
     */
    static final int SCAN_PAGE = 100;
    static final int SCAN_PAGES = 5;
    static final long DIRECTORY_TTL_MS = 30L * 60 * 1000;
    /** Hard ceiling on a group's membership. */
    static final int MAX_IDS = 300;

    private static final Object LOCK = new Object();
    private static List<Models.Channel> directory;
    private static long directoryAt;
    private static Api directoryApi;

    private GroupChannels() {
    }

    /** Member ids in definition order. */
    static List<Integer> publicIds(final MyGroups.Group group) throws IOException {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        if (group == null) return new ArrayList<>();
        for (Integer id : group.publicIds()) {
            // Manual picks are added first, so they keep their place and use up the 300 cap before
            // any keyword match.
            if (ids.size() >= MAX_IDS) break;
            ids.add(id);
        }
        if (!group.keywords.isEmpty()) {
            for (Models.Channel candidate : directory()) {
                if (ids.size() >= MAX_IDS) break;
                // Only positive ids can match. The set ignores channels that were already picked
                // by hand.
                if (candidate.id > 0
                        && group.matchesText(MyGroups.textOf(candidate)))
                    ids.add(candidate.id);
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * The directory pages, memoized for DIRECTORY_TTL_MS per Api instance.
     * Reads up to SCAN_PAGES pages and drops duplicate channel ids.
     */
    static List<Models.Channel> directory() throws IOException {
        // The memo is tied to the Api instance by identity. A different instance from Api.get()
        // forces a refetch.
        Api api = Api.get();
        synchronized (LOCK) {
            if (directory != null && directoryApi == api
                    && System.currentTimeMillis() - directoryAt < DIRECTORY_TTL_MS)
                return directory;
        }
        // The fetch runs outside the lock, so concurrent callers may each fetch, and the later
        // result replaces the earlier one.
        List<Models.Channel> fetched = new ArrayList<>();
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        for (int page = 0; page < SCAN_PAGES; page++) {
            Api.Page<Models.Channel> chunk = api.timeline(null, null, null, false,
                    page * SCAN_PAGE, SCAN_PAGE);
            if (chunk == null || chunk.items == null) break;
            for (Models.Channel channel : chunk.items)
                if (seen.add(channel.id)) fetched.add(channel);
            // Stops early at the last page or at an empty page. Duplicate ids keep their first
            // occurrence.
            if (!chunk.hasMore || chunk.items.isEmpty()) break;
        }
        synchronized (LOCK) {
            directory = fetched;
            directoryAt = System.currentTimeMillis();
            directoryApi = api;
        }
        return fetched;
    }

    /** Drop the memoized directory. */
    static void reset() {
        synchronized (LOCK) {
            directory = null;
            directoryAt = 0;
            directoryApi = null;
        }
    }

    /** The channel's group refs: the loaded picker ref (if any) plus the public ref. */
    static List<String> refsOf(final MainActivity activity, final int channelId) {
        List<String> refs = new ArrayList<>();
        String groupRef = activity.groupRef(channelId);
        if (groupRef != null) refs.add(groupRef);
        int publicId = SourcesAdapter.publicId(channelId);
        // The public ref is added only when it differs from the picker ref, so a list never holds
        // the same ref twice.
        if (publicId > 0 && !refs.contains("public:" + publicId))
            refs.add("public:" + publicId);
        return refs;
    }

    /** Sorts the channels in place by the group's rank of their refs. */
    static void sortByGroup(final MainActivity activity, final List<Models.Channel> channels,
                            final MyGroups.Group group) {
        if (group == null) return;
        Map<Integer, Integer> ranks = new HashMap<>();
        // Ranks are computed once per channel before sorting, so refsOf is not called on every
        // comparison. List.sort is stable, so channels with equal ranks keep their relative order.
        for (Models.Channel channel : channels)
            ranks.put(channel.id, group.rank(refsOf(activity, channel.id)));
        channels.sort((left, right) -> Integer.compare(ranks.get(left.id), ranks.get(right.id)));
    }

    /** Reorders the loaded channels to match the given id order, skipping unknown ids. */
    static List<Models.Channel> ordered(final List<Integer> ids,
                                        final List<Models.Channel> loadedChannels) {
        List<Models.Channel> result = new ArrayList<>();
        if (loadedChannels == null) return result;
        // The first loaded channel with each id is used. Repeated ids in the input produce
        // repeated entries.
        for (int id : ids) {
            for (Models.Channel channel : loadedChannels) {
                if (channel.id != id) continue;
                result.add(channel);
                break;
            }
        }
        return result;
    }
}
