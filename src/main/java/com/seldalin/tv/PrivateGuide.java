/*
 * Builds programme guides for private sources. refresh picks the sources that are due and gathers
 * XMLTV URLs from each source's settings or its playlist header. It streams each feed through
 * bounded and parse into rows per channel. Channels still empty are then filled from directory
 * schedules and then from stored schedules, with take leaving filled ids alone. One budget array,
 * holding rows left and then estimated bytes left, is spent by parse and take and refunded when
 * rows are replaced. The generation counter, epoch and foreground flag cancel a run, and only a
 * run still current at the end writes its rows and fetch stamps into the snapshot.
 */
package com.seldalin.tv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class PrivateGuide {
    /**
     * Caps the estimated size of kept rows as measured by cost, not the bytes downloaded, which
     * refresh limits separately.
     */
    static final int MAX_GUIDE_BYTES = 3 * 1024 * 1024;

    static final int MAX_TOTAL = 12000;
    /**
     * Checked when a programme starts, so a channel that already holds this many rows accepts no
     * more.
     */
    static final int MAX_PER_CHANNEL = 96;
    static final int MAX_TITLE = 160, MAX_DESC = 280;
    /**
     * Rows are kept from one hour before now up to now plus ahead(). DAY is the minimum age of a
     * source's fetch stamp before an automatic run fetches that source again.
     */
    static final long DAY = 24L * 60 * 60 * 1000, WINDOW_AHEAD = 26L * 60 * 60 * 1000,
            WINDOW_AHEAD_LOW_RAM = 3L * 60 * 60 * 1000;
    /**
     * Job token. A run captures it at start, and stop() or a newer run increments it, which makes
     * bounded streams throw and the fetch loops break.
     */
    static volatile int generation;
    /**
     * The connection currently open, so stop() can disconnect it and end a read that is blocked on
     * the network.
     */
    static volatile java.net.HttpURLConnection activeConnection;
    static boolean running;
    static String progress = "";

    /**
     * The local copy keeps disconnect from seeing a null that another thread wrote between the
     * check and the call.
     */
    static void stop() { generation++; running = false; java.net.HttpURLConnection c = activeConnection; if (c != null) c.disconnect(); activeConnection = null; }
    /**
     * Seconds precision only; milliseconds are dropped.
     */
    static String iso(long ms) { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(ms)); }
    /**
     * Reads yyyyMMddHHmm with optional seconds and an optional zone; 0 means unparseable, which
     * parse treats as a missing time.
     */
    static long xmlTime(String v) {
        if (v == null) return 0; v = v.trim(); if (v.length() < 12) return 0;
        try {
            int y = Integer.parseInt(v.substring(0, 4)), mo = Integer.parseInt(v.substring(4, 6)), d = Integer.parseInt(v.substring(6, 8)),
                    h = Integer.parseInt(v.substring(8, 10)), mi = Integer.parseInt(v.substring(10, 12)), s = 0, o = 12;
            // Seconds are read only when both following characters are digits, so a value with a
            // space before the zone keeps the zone at offset 12.
            if (v.length() >= 14 && Character.isDigit(v.charAt(12)) && Character.isDigit(v.charAt(13))) { s = Integer.parseInt(v.substring(12, 14)); o = 14; }
            String z = v.substring(o).trim(); int off;
            if (z.isEmpty() || z.equalsIgnoreCase("Z") || z.equalsIgnoreCase("UTC") || z.equalsIgnoreCase("GMT")) off = 0;
            else {
                // Colons are removed, so "+05:30" and "+0530" both pass; anything other than two
                // or four digits returns 0.
                char sign = z.charAt(0); if (sign != '+' && sign != '-') return 0; z = z.substring(1).replace(":", "");
                if (z.length() != 4 && z.length() != 2) return 0;
                int hh = Integer.parseInt(z.substring(0, 2)), mm = z.length() == 4 ? Integer.parseInt(z.substring(2, 4)) : 0;
                // "+0530" gives off = 5*60+30 = 330 minutes, so 330*60000 ms is subtracted from
                // the wall time read as UTC; "-03" gives -180, which adds three hours.
                if (hh > 14 || mm > 59) return 0; off = (sign == '+' ? 1 : -1) * (hh * 60 + mm);
            }
            // The non-lenient calendar makes impossible fields such as month 13 throw from
            // getTimeInMillis, and the catch turns that into 0.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT); c.setLenient(false); c.clear();
            c.set(y, mo - 1, d, h, mi, s); c.set(Calendar.MILLISECOND, 0); return c.getTimeInMillis() - off * 60_000L;
        } catch (Exception ignored) { return 0; }
    }
    static long ahead() { return LowRam.known() ? WINDOW_AHEAD_LOW_RAM : WINDOW_AHEAD; }
    /**
     * Estimated cost is 96 plus three per character, so a 10-character title with a 20-character
     * description costs 96 + 30*3 = 186.
     */
    static int cost(Models.Programme p) { return 96 + ((p.title.length() + p.description.length()) * 3); }
    static int cost(String t, String d) {
        return 96 + ((t.length() + d.length()) * 3);
    }
    /**
     * budget[0] is rows left; the optional budget[1] is estimated bytes left, and a one-slot array
     * limits rows only.
     */
    static boolean fits(int[] budget, int bytes) { return budget[0] > 0 && (budget.length < 2 || budget[1] >= bytes); }
    static void spend(int[] budget, int bytes) { budget[0]--; if (budget.length > 1) budget[1] -= bytes; }
    /**
     * Returns one row and its cost for each discarded row, so replaced rows are not counted twice.
     */
    static void refund(int[] budget, List<Models.Programme> rows) {
        budget[0] += rows.size(); if (budget.length > 1) for (Models.Programme p : rows) budget[1] += cost(p);
    }

    static java.util.Map<String, List<Models.Programme>> parse(InputStream in) throws Exception {
        return parse(in, null, new int[]{MAX_TOTAL, MAX_GUIDE_BYTES});
    }
    /**
     * Only the first title and the first desc of each programme are kept. Each channel's rows are
     * sorted by start time before return, so feed order does not matter.
     */
    static java.util.Map<String, List<Models.Programme>> parse(InputStream in, Set<String> keepIds, int[] budget) throws Exception {
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        // With namespaces off, getName returns the tag as written, so a prefixed tag does not
        // match the plain names below.
        p.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        p.setInput(in, null);
        java.util.Map<String, List<Models.Programme>> out = new LinkedHashMap<>();
        // Start times already taken per channel, so a second programme with the same start on the
        // same channel is dropped.
        java.util.Map<String, Set<Long>> seen = new HashMap<>();
        StringBuilder text = new StringBuilder();
        String ch = null, currentField = null, title = "", desc = "";
        long start = 0, stop = 0;
        // nextToken, unlike next, reports DOCDECL, CDSECT and ENTITY_REF as events of their own,
        // which the checks below rely on.
        for (long steps = 0, ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.nextToken()) {
            // The token cap stops a huge or endless document with an error.
            if (++steps > 4_000_000) throw new IOException("Guide XML exceeds safety budget");
            // Documents with a DTD are refused outright.
            if (ev == XmlPullParser.DOCDECL) throw new IOException("Guide DTD rejected");
            if (ev == XmlPullParser.START_TAG) {
                String n = p.getName();
                if ("programme".equals(n)) {
                    ch = p.getAttributeValue(null, "channel");
                    // A rejected programme sets ch to null, so its children and its end tag are
                    // ignored.
                    if (ch == null || (keepIds != null && !keepIds.contains(ch)) ||
                            (out.containsKey(ch) && out.get(ch).size() >= MAX_PER_CHANNEL)) ch = null;
                    start = ch == null ? 0 : xmlTime(p.getAttributeValue(null, "start"));
                    stop = ch == null ? 0 : xmlTime(p.getAttributeValue(null, "stop"));
                    currentField = null; title = ""; desc = "";
                } else if (ch != null && currentField == null && ("title".equals(n) || "desc".equals(n))) {
                    // currentField stays set until the matching end tag, so a nested title or desc
                    // start is ignored.
                    text.setLength(0); currentField = n;
                }
            } else if ((ev == XmlPullParser.TEXT || ev == XmlPullParser.CDSECT || ev == XmlPullParser.ENTITY_REF) && currentField != null) {
                int max = "title".equals(currentField) ? MAX_TITLE : MAX_DESC;
                // Text grows to one character past the cap and no further. With a title cap of 160
                // and 150 characters held, a 40-character chunk adds 161 - 150 = 11.
                String t = p.getText(); if (t != null && text.length() < max + 1) text.append(t, 0, Math.min(t.length(), max + 1 - text.length()));
            } else if (ev == XmlPullParser.END_TAG && currentField != null && currentField.equals(p.getName())) {
                // A later title or desc in the same programme does not replace the one already
                // stored.
                if ("title".equals(currentField)) { if (title.isEmpty()) title = Models.clean(text.toString(), MAX_TITLE); }
                else if (desc.isEmpty()) desc = Models.clean(text.toString(), MAX_DESC);
                text.setLength(0); currentField = null;
            } else if (ev == XmlPullParser.END_TAG && "programme".equals(p.getName()) && ch != null) {
                long now = System.currentTimeMillis();
                // Start times are marked seen last, so a row rejected for its window or for the
                // budget does not block a later row with the same start.
                if (!title.isEmpty() && start > 0 && stop > start && stop > now - 3_600_000
                        && start < now + ahead() && fits(budget, cost(title, desc)) &&
                        seen.computeIfAbsent(ch, k -> new HashSet<>()).add(start)) {
                    out.computeIfAbsent(ch, k -> new ArrayList<>()).add(new Models.Programme(title, desc, start, stop));
                    spend(budget, cost(title, desc));
                }
                // Reading stops when rows run out or at most 96 bytes are left. Any accepted row
                // has a title, so it costs at least 96 + 3 = 99 and could not fit.
                if (budget[0] <= 0 || budget.length > 1 && budget[1] <= MAX_PER_CHANNEL) break;
                ch = null; currentField = null;
            }
        }
        for (List<Models.Programme> rows : out.values()) rows.sort(Comparator.comparingLong(r -> r.startMs));
        return out;
    }

    /**
     * Each read fails once the job's generation is stale, the app leaves the foreground, the
     * nanoTime deadline passes, or more than max bytes have been read. The checks run after the
     * read returns, so a read blocked on the network is ended by stop(), not here.
     */
    static InputStream bounded(InputStream in, long max, long deadline, int job) {
        return new java.io.FilterInputStream(in) {
            long seen;
            void check(long n) throws IOException {
                if (job != generation || !SourcesAdapter.foreground || System.nanoTime() > deadline)
                    throw new IOException("Guide paused or timed out");
                seen += n; if (seen > max) throw new IOException("Guide size limit");
            }
            @Override public int read() throws IOException { int b = super.read(); if (b >= 0) check(1); return b; }
            @Override public int read(byte[] b, int o, int n) throws IOException {
                // The array read runs the checks even when it returns no bytes; the single-byte
                // read skips them at end of stream.
                int r = super.read(b, o, n); check(r > 0 ? r : 0); return r;
            }
        };
    }

    /**
     * A gid already in out is left alone, so feeds win over directories and directories win over
     * stored rows. The first row that does not fit the budget or the per-channel cap ends the
     * copy, and later rows are not tried.
     */
    static void take(java.util.Map<String, List<Models.Programme>> out, String gid, List<Models.Programme> rows, int[] budget) {
        if (budget[0] <= 0 || rows == null || rows.isEmpty() || out.containsKey(gid)) return;
        long now = System.currentTimeMillis(), keepStart = now - 3_600_000, keepEnd = now + ahead();
        List<Models.Programme> kept = new ArrayList<>();
        for (Models.Programme p : rows) if (p.endMs > keepStart && p.startMs < keepEnd) {
            // Only rows over a cap are rebuilt with cleaned text, so cost counts the trimmed
            // lengths.
            if (p.title.length() > MAX_TITLE || p.description.length() > MAX_DESC)
                p = new Models.Programme(Models.clean(p.title, MAX_TITLE), Models.clean(p.description, MAX_DESC), p.startMs, p.endMs);
            if (kept.size() >= MAX_PER_CHANNEL || !fits(budget, cost(p))) break;
            kept.add(p); spend(budget, cost(p));
        }
        // An empty result adds nothing, which leaves the gid open for a later fallback.
        if (!kept.isEmpty()) out.put(gid, kept);
    }

    /**
     * An unparseable sourceUrl returns an empty list without reading guideUrls. Entries that
     * PrivateHttp.parse rejects with null are skipped.
     */
    static List<String> urls(JSONObject source) {
        List<String> out = new ArrayList<>();
        String input = source.optString("sourceUrl");
        java.net.URI src = PrivateHttp.parse(input); if (src == null) return out;
        String kind = source.optString("kind"), path = src.getPath().toLowerCase(Locale.ROOT);
        if ("xmltv".equals(kind) || path.matches(".*(?:xmltv[.]php|[.]xml|[.]xml[.]gz)$")) out.add(input);
        // This test uses the path as given, not lowercased.
        if (src.getPath().matches(".*/(?:get|player_api)[.]php")) {
            java.util.Map<String, String> q = new HashMap<>(); String raw = src.getRawQuery();
            // Values stay percent-encoded as in the raw query. A part without "=" is skipped, and
            // a repeated key keeps its last value.
            if (raw != null) for (String part : raw.split("&")) { String[] kv = part.split("=", 2); if (kv.length == 2) q.put(kv[0], kv[1]); }
            // resolve replaces the last path segment, so a path ending in /get.php yields
            // xmltv.php in the same directory with the same username and password.
            if (q.containsKey("username") && q.containsKey("password"))
                out.add(src.resolve("xmltv.php") + "?username=" + q.get("username") + "&password=" + q.get("password"));
        }
        for (String guide : PrivateSources.strings(source.optJSONArray("guideUrls")))
            if (PrivateHttp.parse(guide) != null) out.add(guide);
        return out;
    }

    /**
     * Reads only the first line of a playlist source and collects its url-tvg or x-tvg-url values,
     * split on commas or whitespace, resolved against the playlist URL and without duplicates. Any
     * failure returns what was gathered so far.
     */
    static List<String> playlistGuides(JSONObject source) {
        List<String> out = new ArrayList<>();
        String input = source.optString("sourceUrl"); java.net.URI uri = PrivateHttp.parse(input);
        if (uri == null || !"playlist".equals(source.optString("kind"))) return out;
        java.net.HttpURLConnection conn = null;
        try {
            // The host set holds only the playlist's own host; activeConnection lets stop() cut
            // this request.
            conn = PrivateHttp.connect(input, new HashSet<>(Arrays.asList(uri.getHost().toLowerCase(Locale.ROOT))), 0, -1, 5000, false);
            activeConnection = conn;
            if (conn.getResponseCode() != 200) return out;
            BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder first = new StringBuilder(); for (int c; first.length() < 65_536 && (c = r.read()) != -1 && c != '\n';) first.append((char) c);
            // A first line that reached 65,536 characters without a newline is rejected, as is one
            // that does not start with #EXTM3U.
            String line = first.toString(); if (line.length() >= 65_536 || !line.trim().startsWith("#EXTM3U")) return out;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:url-tvg|x-tvg-url)\\s*=\\s*[\"']([^\"']+)[\"']").matcher(line);
            while (m.find()) for (String one : m.group(1).split("[,\\s]+")) {
                String resolved = uri.resolve(one).toString(); if (PrivateHttp.parse(resolved) != null && !out.contains(resolved)) out.add(resolved);
            }
        } catch (Exception ignored) {} finally { if (conn != null) conn.disconnect(); activeConnection = null; }
        return out;
    }

    /**
     * Starts at most one background fetch. It returns early when a run is going, there is no data,
     * the app is in the background, LowRam holds an automatic run, or no enabled source is due.
     */
    static void refresh(MainActivity ctx, boolean manual) {
        if (running || SourcesAdapter.data == null || !SourcesAdapter.foreground || (!manual && LowRam.holdNonEssential())) return;
        PrivateSources base = SourcesAdapter.data; int epoch = SourcesAdapter.epoch;
        JSONObject fetched = base.snapshot.optJSONObject("_guideFetched"); if (fetched == null) fetched = new JSONObject();
        // A source with no stamp reads as 0, so it is due; a manual run makes every enabled source
        // due.
        boolean due = false; for (JSONObject t : base.sources.values()) if (t.optBoolean("enabled", true) &&
                (manual || System.currentTimeMillis() - fetched.optLong(t.optString("id")) >= DAY)) due = true;
        if (!due) return;
        running = true; int gen = ++generation; progress = "Fetching provider guide on this TV…";
        // Stamps go on a copy, so the snapshot gets them only with a result that is kept.
        java.util.Map<String, Object> stamps = new HashMap<>();
        for (java.util.Iterator<String> k = fetched.keys(); k.hasNext();) { String id = k.next(); stamps.put(id, fetched.opt(id)); }
        JSONObject fetchedMap = new JSONObject(stamps);
        Bg.run(() -> {
            java.util.Map<String, List<Models.Programme>> out = new HashMap<>();
            // Guide ids, falling back to the entry id, limit parse to channels that some entry
            // shows.
            Set<String> known = new HashSet<>(); for (PrivateSources.Entry e : base.entries.values()) known.add(e.guideId.isEmpty() ? e.id : e.guideId);
            // One budget covers every source in the run, so early feeds can use up rows that later
            // ones would get.
            int[] budget = {MAX_TOTAL, MAX_GUIDE_BYTES};
            for (JSONObject source : base.sources.values()) {
                if (gen != generation || !SourcesAdapter.foreground || epoch != SourcesAdapter.epoch) break;
                if (!source.optBoolean("enabled", true)) continue;
                String sourceId = source.optString("id"); if (!manual && System.currentTimeMillis() - fetchedMap.optLong(sourceId) < DAY) continue;
                List<String> urls = urls(source);
                // Playlist headers are read only when the source yields no URL of its own.
                if (urls.isEmpty()) urls = playlistGuides(source);
                for (String url : urls) {
                    if (gen != generation || !SourcesAdapter.foreground || epoch != SourcesAdapter.epoch) break;
                    HashSet<String> hosts = new HashSet<>(); hosts.add(PrivateHttp.parse(url).getHost().toLowerCase(Locale.ROOT));
                    java.net.HttpURLConnection c = null; int[] before = budget.clone();
                    try {
                        // continue inside try still runs finally, so a non-200 connection is
                        // disconnected too.
                        c = PrivateHttp.connect(url, hosts, 0, -1, 10_000, false); activeConnection = c; if (c.getResponseCode() != 200) continue;
                        InputStream in = c.getInputStream();
                        // bounded wraps the decompressed stream, so the 32 MiB cap and the
                        // 30-second deadline count decompressed bytes.
                        if (url.contains(".gz") || "gzip".equalsIgnoreCase(c.getContentEncoding())) in = new GZIPInputStream(in);
                        for (java.util.Map.Entry<String, List<Models.Programme>> entry :
                                parse(new BufferedInputStream(bounded(in, 32L * 1024 * 1024, System.nanoTime() + 30_000_000_000L, gen)), known, budget).entrySet()) {
                            // A channel that appears again in a later feed takes the newer rows,
                            // and the old rows' budget is refunded.
                            List<Models.Programme> old = out.put(entry.getKey(), entry.getValue());
                            if (old != null) refund(budget, old);
                        }
                    } catch (Exception ignored) {
                        // A feed cut off part way keeps none of its rows, so it keeps none of the budget.
                        System.arraycopy(before, 0, budget, 0, budget.length);
                    } finally { if (c != null) c.disconnect(); activeConnection = null; }
                }
                // The stamp is set even when every URL failed, so an automatic run waits a day
                // before trying again, once the result is kept.
                fetchedMap.put(sourceId, System.currentTimeMillis());
            }
            // Entries whose guide id got no feed rows are grouped by positive directory id, so
            // entries that share an id share one lookup.
            java.util.Map<Integer, List<PrivateSources.Entry>> dirs = new LinkedHashMap<>();
            for (PrivateSources.Entry e : base.entries.values()) {
                String gid = e.guideId.isEmpty() ? e.id : e.guideId;
                if (out.containsKey(gid) && !out.get(gid).isEmpty()) continue;
                int did = PrivateSources.directoryId(e);
                if (did > 0) dirs.computeIfAbsent(did, ignored -> new ArrayList<>()).add(e);
            }
            List<Integer> allDirs = new ArrayList<>(dirs.keySet());
            // Directory ids go out in batches of 100, and a failed batch does not stop the next
            // one.
            for (int i = 0; i < allDirs.size() && epoch == SourcesAdapter.epoch && gen == generation && SourcesAdapter.foreground; i += 100) {
                List<Integer> batch = new ArrayList<>(allDirs.subList(i, Math.min(allDirs.size(), i + 100)));
                try {
                    java.util.Map<Integer, List<Models.Programme>> rows = Api.get().directorySchedules(batch, 8);
                    if (rows != null) for (java.util.Map.Entry<Integer, List<Models.Programme>> row : rows.entrySet()) {
                        List<PrivateSources.Entry> matches = dirs.get(row.getKey());
                        if (matches == null || row.getValue() == null || row.getValue().isEmpty()) continue;
                        for (PrivateSources.Entry e : matches) take(out, e.guideId.isEmpty() ? e.id : e.guideId, row.getValue(), budget);
                    }
                } catch (Exception ignored) {}
            }
            // Stored schedules fill only known guide ids that are still empty.
            for (java.util.Map.Entry<String, List<Models.Programme>> stored : base.schedules.entrySet())
                if (known.contains(stored.getKey()) && !out.containsKey(stored.getKey())) take(out, stored.getKey(), stored.getValue(), budget);
            return out;
        }, (out, error) -> {
            // A stale callback leaves running alone because a newer run owns it.
            if (gen != generation) return; running = false;
            PrivateSources now = SourcesAdapter.data;
            // The result is dropped if the epoch moved, the data is gone, the app left the
            // foreground, the account email changed, or the worker failed.
            if (epoch != SourcesAdapter.epoch || now == null || !SourcesAdapter.foreground ||
                    !now.snapshot.optString("accountEmail").equals(base.snapshot.optString("accountEmail")) ||
                    out == null) return;
            try {
                JSONObject native_ = new JSONObject();
                for (java.util.Map.Entry<String, List<Models.Programme>> e : out.entrySet()) {
                    JSONArray rows = new JSONArray();
                    for (Models.Programme p : e.getValue()) rows.put(new JSONObject()
                            .put("title", p.title).put("description", p.description)
                            .put("start_utc", iso(p.startMs)).put("end_utc", iso(p.endMs)));
                    native_.put(e.getKey(), rows);
                }
                // Rows and stamps go into the current data's snapshot together, not into the
                // snapshot the run started from.
                now.snapshot.put("_guideNative", native_).put("_guideFetched", fetchedMap);
                // matched counts guide ids with rows, since neither parse nor take stores an empty
                // list.
                int matched = out.size(); SourcesAdapter.acceptAsync(ctx, now.snapshot, null);
                progress = "Guide ready · " + matched + " matched schedules";
            } catch (Exception ignored) { progress = "Guide unavailable · channels still playable"; }
        });
    }
}
