/*
 * Turns a version-2 private-source snapshot into channel entries and the lookups built around
 * them. The constructor indexes catalog sources, health records, group settings and programme
 * lists. It then builds one Entry per accepted channel, giving each a negative native id. Last, it
 * prunes guide data and writes guide data and the id map back into the same snapshot object it was
 * given. After construction, visible and backups filter and rank entries through the source,
 * health and group maps, while mergeHealth folds newer health results into a snapshot without
 * needing an instance.
 */
package com.seldalin.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Normalizes the private-source snapshot. */
final class PrivateSources {
    /**
     * One imported channel, resolved against its group setting and programme list; the current and
     * next programme are fixed when it is built.
     */
    static final class Entry {
        /**
         * -1 means the directory id has not been parsed yet; because parsing yields 0 when the id
         * is absent or invalid, that 0 is cached too and parsing runs at most once.
         */
        int directoryIdCache = -1;
        final int nativeId; final JSONObject raw; final String id; final String sourceId, originalName, name, groupKey, group; final boolean hidden, adult; final int order;
        final String guideId, url, kind; final boolean supported; final Models.Channel channel;
        Entry(int nativeId, JSONObject r, JSONObject g, Map<String, List<Models.Programme>> sc) {
            this.nativeId = nativeId;
            raw = r; id = r.optString("id"); sourceId = r.optString("sourceId");
            originalName = r.optString("originalName", r.optString("name"));
            name = Models.clean(r.optString("name", originalName), 120);
            groupKey = r.optString("originalGroup", r.optString("group", "Imported playlist"));
            // Without a group setting the raw group is shown; with one, its non-empty label wins,
            // otherwise the source's original group name.
            group = g == null ? r.optString("group", "Imported playlist") : (g.optString("label", "").isEmpty() ? groupKey : g.optString("label"));
            hidden = r.optBoolean("hidden") || (g != null && g.optBoolean("hidden"));
            // The group label and original name are also tested for restriction by wrapping them
            // as a categories array.
            adult = Models.isRestricted(r) || Models.isRestricted(json("categories", new JSONArray().put(group).put(originalName)));
            order = g == null ? r.optInt("groupOrder") : g.optInt("order");
            guideId = r.optString("guideId"); url = r.optString("streamUrl");
            // "mpegts" becomes "ts" and "video" becomes "auto"; any other kind is kept as given,
            // and supported is false unless it lands in the playable list.
            String k = r.optString("kind", "auto").equals("mpegts") ? "ts" : (r.optString("kind", "auto").equals("video") ? "auto" : r.optString("kind", "auto"));
            kind = k; supported = Arrays.asList("hls", "dash", "ts", "auto", "mp4").contains(kind);
            JSONObject taxonomy = r.optJSONObject("directory");
            List<String> languages = new ArrayList<>(); JSONArray la = r.optJSONArray("languages");
            for (int i = 0; la != null && i < la.length(); i++) languages.add(la.optString(i));
            // The schedule is looked up by guide id, or by channel id when the guide id is empty;
            // a missing schedule gives an empty list.
            List<Models.Programme> xmltv = sc.getOrDefault(guideId.isEmpty() ? id : guideId, Collections.emptyList());
            long now = System.currentTimeMillis(); Models.Programme cur = null, next = null;
            // cur ends as the last listed programme that is on now; next is the first listed
            // programme starting later, which is the earliest only if the list is sorted.
            for (Models.Programme p : xmltv) { if (p.isOnAt(now)) cur = p; else if (p.startMs > now && next == null) next = p; }
            // The channel's own logo wins, with the directory logo as fallback; the subtitle marks
            // channels whose kind is not playable.
            channel = new Models.Channel(nativeId, name, Models.httpsOrNull(r.optString("logo", taxonomy == null ? null : taxonomy.optString("logo", null))),
                    r.optString("country", ""), Arrays.asList(group), cur, next, languages, xmltv,
                    supported ? "Live channel · " + group : "Plays on seldalin.com, not on TV");
        }
    }

    static final int MAX_IMPORT = 20000;
    final JSONObject snapshot;
    /**
     * Keyed by native id, in snapshot order.
     */
    final LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>();
    final Map<String, JSONObject> sources = new LinkedHashMap<>();
    final Map<String, JSONObject> health = new HashMap<>();
    final Map<String, JSONObject> groups = new HashMap<>();
    final Map<String, List<Models.Programme>> schedules = new HashMap<>();
    final MyGroups myGroups;
    final Set<String> favorites = new HashSet<>(); final List<String> recent = new ArrayList<>();
    final Map<String, Integer> skipped = new LinkedHashMap<>();
    /**
     * Parsed health timestamps, cached by their raw string so each distinct value is parsed once,
     * here and in checked.
     */
    private final Map<String, Long> checkTimes = new ConcurrentHashMap<>();
    PrivateSources(JSONObject snapshot, boolean reuseExistingIds) {
        // The version value must be an Integer equal to 2; a string "2" is rejected.
        if (!Integer.valueOf(2).equals(snapshot.opt("version")))
            throw new IllegalArgumentException("Unsupported source snapshot");
        this.snapshot = snapshot;
        for (JSONObject s : objects(snapshot.optJSONArray("catalogSources"))) sources.put(s.optString("id"), s);
        for (JSONObject h : objects(snapshot.optJSONArray("channelHealth"))) {
            health.put(h.optString("id"), h);
            String t = h.optString("checkedAt"); if (!t.isEmpty()) checkTimes.computeIfAbsent(t, Times::parseIso);
        }
        for (JSONObject g : objects(snapshot.optJSONArray("groupSettings")))
            groups.put(groupId(g.optString("sourceId"), g.optString("group")), g);
        for (JSONObject pr : objects(snapshot.optJSONArray("privateProgrammes")))
            schedules.put(pr.optString("guideId"), Models.Programme.parseList(pr.optJSONArray("programmes")));
        // Programme lists keyed by guide id, stored directly in the snapshot.
        JSONObject gn = snapshot.optJSONObject("_guideNative");
        // Read after privateProgrammes, so a guide id present in both keeps this list.
        if (gn != null) { Iterator<String> it = gn.keys(); while (it.hasNext()) {
            String id = it.next(); schedules.put(id, Models.Programme.parseList(gn.optJSONArray(id)));
        } }
        JSONObject prefs = snapshot.optJSONObject("preferences");
        myGroups = MyGroups.fromPreferences(prefs);
        if (prefs != null) { for (String id : strings(prefs.optJSONArray("privateFavorites"))) favorites.add(id); recent.addAll(strings(prefs.optJSONArray("privateRecent"))); }
        JSONObject nativeIds = snapshot.optJSONObject("_nativeIds");
        if (nativeIds == null) nativeIds = new JSONObject();
        Set<Integer> usedNativeIds = new HashSet<>();
        // Ids already stored are reserved so newly assigned ids never collide with them.
        Iterator<String> existing = nativeIds.keys(); while (existing.hasNext()) usedNativeIds.add(nativeIds.optInt(existing.next()));
        Map<String, Integer> sourceCounts = new HashMap<>(); Set<String> channelIds = new HashSet<>();
        for (JSONObject c : objects(snapshot.optJSONArray("privateChannels"))) {
            String id = c.optString("id"), src = c.optString("sourceId");
            // Checks run in order: id, stream URL (YouTube channels need no parsable URL), then
            // the per-source limit; each failure only bumps a skipped counter.
            if (id.isEmpty() || id.length() > 100 || !channelIds.add(id)) { skip("invalid or duplicate id"); continue; }
            if (PrivateHttp.parse(c.optString("streamUrl")) == null && !"youtube".equals(c.optString("kind"))) { skip("invalid media URL"); continue; }
            // The count rises before the limit check, so every channel past the limit for a source
            // is counted as skipped.
            int n = sourceCounts.getOrDefault(src, 0) + 1; sourceCounts.put(src, n);
            if (n > MAX_IMPORT) { skip("over 20,000 per source"); continue; }
            // A missing stored id reads as 0, so any non-negative value means a new id is needed;
            // stored negative ids are reused.
            int nativeId = nativeIds.optInt(id, 0);
            if (nativeId >= 0) { // Private channels get unique negative native ids.
                // The masked hash lies in 0 to 2^30-1, so h falls in -1 to -2^30; for example a
                // masked hash of 0 gives -1.
                int h = -(id.hashCode() & 0x3fffffff) - 1;
                while (usedNativeIds.contains(h))
                    h = h == Integer.MIN_VALUE + 1 ? -1 : h - 1;
                // The new id goes into the map written back to the snapshot, so the same channel
                // keeps it on the next load.
                usedNativeIds.add(h); try { nativeIds.put(id, h); } catch (Exception ignored) { }
                nativeId = h;
            }
            // The group setting is found with the same fallback used for Entry.groupKey.
            entries.put(nativeId, new Entry(nativeId, c,
                    groups.get(groupId(src, c.optString("originalGroup", c.optString("group", "Imported playlist")))), schedules));
        }
        // Keep only guide data that belongs to a loaded channel.
        Set<String> channelGuides = new HashSet<>(); for (Entry e : entries.values()) channelGuides.add(e.guideId.isEmpty() ? e.id : e.guideId);
        // Schedules whose guide id no channel uses are dropped.
        schedules.keySet().retainAll(channelGuides);
        // _guideNative is replaced even when it was absent (becoming an empty object); an
        // exception midway leaves the snapshot partly rewritten.
        try { JSONObject guide = new JSONObject(); if (gn != null) for (String id : channelGuides) if (gn.has(id)) guide.put(id, gn.opt(id));
            snapshot.put("_guideNative", guide); JSONArray p = new JSONArray(); for (JSONObject pr : objects(snapshot.optJSONArray("privateProgrammes"))) if (channelGuides.contains(pr.optString("guideId"))) p.put(pr); snapshot.put("privateProgrammes", p); snapshot.put("_nativeIds", nativeIds); } catch (Exception ignored) { }
    }
    void skip(String reason) { skipped.put(reason, skipped.getOrDefault(reason, 0) + 1); }
    List<Entry> visible(boolean adult) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries.values()) { JSONObject src = sources.get(e.sourceId);
            // A channel whose source is unknown counts as enabled.
            if (!e.hidden && (adult || !e.adult) && (src == null || src.optBoolean("enabled", true))) out.add(e); }
        // Ordered by source order (0 for unknown sources), then group order, with dead channels
        // last within ties; the sort is stable, so snapshot order settles the rest.
        Collections.sort(out, Comparator.comparingInt((Entry e) -> sources.containsKey(e.sourceId) ? sources.get(e.sourceId).optInt("order") : 0)
                .thenComparingInt((Entry e) -> e.order).thenComparingInt((Entry e) -> "dead".equals(state(e)) ? 1 : 0));
        return out;
    }
    /**
     * Channels with no health record, or a record without a state, are "untested".
     */
    String state(Entry e) { JSONObject h = health.get(e.id); return h == null ? "untested" : h.optString("state", "untested"); }
    long checked(Entry e) { JSONObject h = health.get(e.id);
        // Returns 0 when the channel has no check time.
        String t = h == null ? "" : h.optString("checkedAt"); return t.isEmpty() ? 0 : checkTimes.computeIfAbsent(t, Times::parseIso); }
    /**
     * A newline separates the parts so source and group names join without ambiguity.
     */
    static String groupId(String sourceId, String group) { return sourceId + "\n" + group; }
    /** Deterministic snapshot merge: keep only local channels and retain newer health. */
    static JSONArray mergeHealth(JSONObject snapshot, PrivateSources current) {
        return mergeHealth(snapshot, current == null ? null : current.health.values());
    }
    /** Merges newer health records into the snapshot and returns the records that changed. */
    static JSONArray mergeHealth(JSONObject snapshot, Collection<JSONObject> currentHealth) {
        // merged holds snapshot health only for channels still in the snapshot; a later duplicate
        // record replaces an earlier one.
        Map<String, JSONObject> merged = new LinkedHashMap<>(); Set<String> ids = new HashSet<>();
        JSONArray changed = new JSONArray();
        for (JSONObject c : objects(snapshot.optJSONArray("privateChannels"))) ids.add(c.optString("id"));
        for (JSONObject h : objects(snapshot.optJSONArray("channelHealth"))) if (ids.contains(h.optString("id"))) merged.put(h.optString("id"), h);
        if (currentHealth != null) for (JSONObject h : currentHealth) { String id = h.optString("id"); JSONObject old = merged.get(id);
            // A current record is taken only for a known channel and only when strictly newer;
            // with no existing record it is compared against 0.
            if (ids.contains(id) && Times.parseIso(h.optString("checkedAt")) > (old == null ? 0 : Times.parseIso(old.optString("checkedAt")))) { merged.put(id, h); changed.put(h); } }
        // Apply only newer results; other imported health for current channels is kept.
        try { snapshot.put("channelHealth", new JSONArray(merged.values())); } catch (Exception ignored) { }
        return changed;
    }
    static List<String> groupRefs(Entry e) {
        List<String> refs = new ArrayList<>(); refs.add("private:" + e.id);
        // The public reference is added only for a valid positive directory id.
        int id = directoryId(e); if (id > 0) refs.add("public:" + id);
        return refs;
    }
    static String groupText(Entry e) {
        StringBuilder b = new StringBuilder();
        // Name, group and smart-group text plus categories are joined with single spaces, skipping
        // empty values.
        for (String s : new String[]{ e.name, e.originalName, e.group, e.groupKey, e.raw.optString("smartGroup","") })
            if (s != null && !s.isEmpty()) b.append(s).append(' ');
        for (String s : strings(e.raw.optJSONArray("categories"))) if (!s.isEmpty()) b.append(s).append(' ');
        return b.toString().trim();
    }
    static int directoryId(Entry e) {
        int c = e.directoryIdCache;
        // The parsed value is stored on the entry, so later calls reuse it.
        return c >= 0 ? c : (e.directoryIdCache = parseDirectoryId(e));
    }
    private static int parseDirectoryId(Entry e) {
        JSONObject d = e.raw.optJSONObject("directory"); Object v = d == null ? null : d.opt("id");
        String s = v == null ? "" : String.valueOf(v); int n = s.length();
        // Accept only 1 to 10 digits without a leading zero.
        if (n < 1 || n > 10 || s.charAt(0) < '1' || s.charAt(0) > '9') return 0;
        for (int i = 1; i < n; i++) { char ch = s.charAt(i); if (ch < '0' || ch > '9') return 0; }
        // Ten digits can still exceed Integer.MAX_VALUE, e.g. "9999999999", which fails to parse
        // and yields 0.
        try { return Integer.parseInt(s); } catch (NumberFormatException ignored) { return 0; }
    }
    /** Stable same-stream key: directory id, then country and guide id, then channel id. */
    String dedupeKey(Entry e) {
        // Example: directory id 42 gives "d:42"; without it, country "FR" and guide "abc" give
        // "g:FR:abc"; otherwise "id:" plus the channel id.
        int d = directoryId(e); if (d > 0) return "d:" + d;
        if (!e.guideId.isEmpty()) return "g:" + e.raw.optString("country") + ":" + e.guideId;
        return "id:" + e.id;
    }
    List<Entry> backups(Entry current, boolean adult) {
        List<Entry> out = new ArrayList<>(); String key = dedupeKey(current);
        // The current channel itself is included when it is visible and supported.
        for (Entry e : visible(adult)) if (e.supported && dedupeKey(e).equals(key)) out.add(e);
        // Live channels come first, dead ones last, others between; within each, higher quality
        // comes first.
        Collections.sort(out, Comparator.comparingInt((Entry e) -> "live".equals(state(e)) ? 0 : ("dead".equals(state(e)) ? 2 : 1))
                .thenComparingInt((Entry e) -> -e.raw.optInt("quality")));
        return out;
    }
    static JSONObject json(String k, Object o) { JSONObject r = new JSONObject(); try { r.put(k, o); } catch (Exception ignored) { } return r; }
    /**
     * Non-object elements are skipped; a null array gives an empty list.
     */
    static List<JSONObject> objects(JSONArray a) { List<JSONObject> out = new ArrayList<>(); for (int i = 0; a != null && i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.add(o); } return out; }
    static List<String> strings(JSONArray a) { List<String> out = new ArrayList<>(); for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i)); return out; }
}
