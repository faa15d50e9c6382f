/*
 * Keeps a private copy of the channel list with current and previous positions, plus the stream
 * URLs and stall times of the current channel only. Every channel change goes through select,
 * which clears that stream state. setStreams must follow before url(), which fails on an empty
 * list, so check hasStreams first. stall signals when to move on, and advanceStream moves to the
 * next URL with a fresh stall count.
 */
package com.seldalin.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An open Live queue: current/previous position, clamped channel switching,
 * the active stream URL list, and the stall budget. Selecting a channel starts
 * with fresh stream state.
 */
final class LiveSession {
    static final int STALL_LIMIT = 4;
    static final long STALL_WINDOW_MS = 60_000L;

    final List<Models.Channel> channels;
    private int index;
    private int previous = -1;
    private List<String> urls = Collections.emptyList();
    private List<String> kinds = Collections.emptyList();
    private int urlIndex;
    private final List<Long> stalls = new ArrayList<>();

    LiveSession(List<Models.Channel> all, int start) {
        if (all.isEmpty()) throw new IllegalArgumentException("no channels");
        channels = new ArrayList<>(all);
        // An out-of-range start is clamped: start 9 with 5 channels gives index 4.
        index = clamp(start);
    }

    Models.Channel current() { return channels.get(index); }
    /** Replace only the current entry; queue, index, and previous are kept. */
    void replaceCurrent(Models.Channel hydrated) {
        // A hydrated channel whose id differs from the current one is dropped, so a result
        // arriving after a channel switch cannot overwrite the new channel.
        if (hydrated == null || channels.isEmpty()
                || channels.get(index).id != hydrated.id) return;
        channels.set(index, hydrated);
    }
    int index() { return index; }
    int number() { return index + 1; }
    int size() { return channels.size(); }

    void next() { select((index + 1) % channels.size()); }
    /**
     * Both directions wrap: with 5 channels, prev from index 0 gives (0 - 1 + 5) % 5 = 4.
     */
    void prev() { select((index - 1 + channels.size()) % channels.size()); }
    boolean last() {
        // Because select stores the old index as previous, repeated calls flip between the same
        // two channels.
        if (previous < 0 || previous >= channels.size() || previous == index) return false;
        select(previous);
        return true;
    }
    boolean jump(int channelNumber) {
        if (channelNumber < 1 || channelNumber > channels.size()) return false;
        select(channelNumber - 1);
        return true;
    }

    void select(int target) {
        int clamped = clamp(target);
        if (clamped != index) previous = index;
        index = clamped;
        urls = Collections.emptyList();
        kinds = Collections.emptyList();
        urlIndex = 0;
        stalls.clear();
    }

    void setStreams(List<String> streamUrls, List<String> streamKinds) {
        urls = new ArrayList<>(streamUrls);
        kinds = new ArrayList<>(streamKinds);
        urlIndex = 0;
        stalls.clear();
    }
    boolean hasStreams() { return !urls.isEmpty(); }
    String url() { return urls.get(urlIndex); }
    String kind() { return urlIndex < kinds.size() ? kinds.get(urlIndex) : "auto"; }
    int streamNumber() { return urlIndex + 1; }
    int streamCount() { return urls.size(); }

    boolean advanceStream() {
        if (urlIndex + 1 >= urls.size()) return false;
        urlIndex++;
        stalls.clear();
        return true;
    }

    /**
     * Record one stall timestamp; true when the stall limit is reached within the
     * window and another stream URL exists.
     */
    boolean stall(long nowMs) {
        stalls.add(nowMs);
        while (!stalls.isEmpty() && nowMs - stalls.get(0) > STALL_WINDOW_MS) stalls.remove(0);
        return stalls.size() >= STALL_LIMIT && urlIndex + 1 < urls.size();
    }

    private int clamp(int target) {
        return Math.max(0, Math.min(channels.size() - 1, target));
    }
}
