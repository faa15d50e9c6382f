/*
 * Builds query strings for a TV listing service's JSON endpoints, fetches them with fixed timeouts
 * and redirects turned off, and turns the replies into pages of channels, movies, programmes and
 * local context. Each query method clamps its paging and window arguments and URL-encodes free
 * text. All of them except movies go through getObject and a fixed origin; movies calls the
 * three-argument get with movieBase and an optional MovieRequest. Every request ends in get, which
 * reads the body in 16 KiB chunks up to MAX_BODY and throws BusyException on 502, 503 or 504. JSON
 * parse errors are rethrown as IOException, so callers handle one exception type, while status
 * probes a path and returns 0 instead of throwing.
 */
package com.seldalin.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** {@link Api} over HTTP. */
final class HttpApi implements Api {
    /**
     * Equals 4,194,304 bytes. A longer body fails with IOException rather than being cut short.
     */
    static final int MAX_BODY = 4 * 1024 * 1024;
    /**
     * Used only by the movies request; every other request uses the fixed origin.
     */
    private final String movieBase;

    HttpApi() {
        this("https://tv-api.example");
    }

    /**
     * The value is joined straight onto a path that starts with '/', so a trailing slash here
     * would produce a double slash.
     */
    HttpApi(String movieBase) {
        this.movieBase = movieBase;
    }

    @Override public Page<Models.Channel> timeline(String category, String q, List<Integer> ids,
            boolean scheduleFirst, int offset, int limit) throws IOException {
        // The limit is clamped to 1..100 and the offset to at least 0, so limit 250 becomes 100,
        // limit 0 becomes 1 and offset -5 becomes 0.
        StringBuilder path = new StringBuilder("/v1/public/timeline?hours=2&limit=")
                .append(Math.max(1, Math.min(100, limit)))
                .append("&offset=").append(Math.max(0, offset));
        if (category != null && !category.isEmpty()) path.append("&category=").append(enc(category));
        if (q != null && !q.trim().isEmpty()) path.append("&q=").append(enc(q.trim()));
        if (ids != null && !ids.isEmpty()) {
            StringBuilder csv = new StringBuilder();
            // Only the first 100 ids are sent, comma-separated.
            for (int i = 0; i < ids.size() && i < 100; i++) csv.append(i == 0 ? "" : ",").append(ids.get(i));
            path.append("&ids=").append(csv);
        }
        if (scheduleFirst) path.append("&schedule_first=true");
        JSONObject root = getObject(path.toString());
        JSONObject page = root.optJSONObject("pagination");
        // A missing pagination object means no next page. The total is unknown here, so -1 is
        // passed.
        return new Page<>(Models.Channel.parseList(root.optJSONArray("channels")),
                page != null && page.optBoolean("has_more", false), -1);
    }

    @Override public GuidePage guide(GuideQuery query) throws IOException {
        // A non-empty country switches to the local endpoint, which alone receives languages and
        // show_all.
        boolean local = query.country != null && !query.country.isEmpty();
        StringBuilder path = new StringBuilder(local ? "/v1/public/local-timeline?" : "/v1/public/timeline?");
        // hours is clamped to 2..8, so 12 becomes 8 and 1 becomes 2.
        path.append("hours=").append(Math.max(2, Math.min(8, query.hours)))
                .append("&limit=").append(Math.max(1, Math.min(100, query.limit)))
                .append("&offset=").append(Math.max(0, query.offset));
        if (local) {
            path.append("&country=").append(enc(query.country));
            if (query.languages != null && !query.languages.isEmpty())
                path.append("&languages=").append(enc(query.languages));
        }
        // When explicit ids are given, category and schedule_first are not sent.
        if (query.ids != null && !query.ids.isEmpty()) {
            StringBuilder csv = new StringBuilder();
            for (int i = 0; i < query.ids.size() && i < 100; i++) csv.append(i == 0 ? "" : ",").append(query.ids.get(i));
            path.append("&ids=").append(csv);
        } else {
            if (query.category != null && !query.category.isEmpty())
                path.append("&category=").append(enc(query.category));
            if (!local) path.append("&schedule_first=true");
        }
        if (query.scheduleOnly) path.append("&schedule_only=true");
        if (query.showAll && local) path.append("&show_all=true");
        // A start time of 0 or below leaves the start parameter out.
        if (query.startMs > 0L) path.append("&start=").append(enc(Times.iso(query.startMs)));

        JSONObject root = getObject(path.toString());
        JSONObject page = root.optJSONObject("pagination");
        JSONObject win = root.optJSONObject("window");
        // Missing counts fall back to -1 for total and scheduled_count and to 0 for hidden_count.
        // A missing window gives 0 for both bounds.
        return new GuidePage(Models.Channel.parseList(root.optJSONArray("channels")),
                page != null && page.optBoolean("has_more", false),
                root.optInt("total", -1),
                root.optInt("scheduled_count", -1),
                root.optInt("hidden_count", 0),
                win == null ? 0L : Times.parseIso(win.optString("start_utc", null)),
                win == null ? 0L : Times.parseIso(win.optString("end_utc", null)));
    }

    @Override public Models.LocalContext localContext(String timezone, String languages) throws IOException {
        StringBuilder path = new StringBuilder("/v1/public/local-context?");
        // The '&' follows timezone even when no locale comes after it, so a timezone alone yields
        // "?timezone=X&".
        if (timezone != null && !timezone.isEmpty()) path.append("timezone=").append(enc(timezone)).append('&');
        if (languages != null && !languages.isEmpty()) path.append("locale=").append(enc(languages));
        Models.LocalContext parsed = Models.LocalContext.parse(getObject(path.toString()));
        // A null parse result becomes an IOException, so this method never returns null.
        if (parsed == null) throw new IOException("bad local-context");
        return parsed;
    }

    @Override public Page<Models.Movie> movies(String q, String collection, String kind,
            int offset, int limit) throws IOException {
        // Passes a null request, so no attach, check or detach hooks run.
        return movies(q, collection, kind, offset, limit, null);
    }

    @Override public Page<Models.Movie> movies(String q, String collection, String kind,
            int offset, int limit, MovieRequest request) throws IOException {
        // The clamped value is kept so that has_more below uses the limit the server actually
        // received.
        int sent = Math.max(1, Math.min(100, limit));
        String path = "/v1/public/movies?limit=" + sent
                + "&offset=" + Math.max(0, offset)
                + (q == null || q.trim().isEmpty() ? "" : "&q=" + enc(q.trim()))
                + (collection == null || collection.isEmpty() ? "" : "&collection=" + enc(collection))
                + (kind == null || kind.isEmpty() ? "" : "&kind=" + enc(kind));
        JSONObject root;
        // The JSON error is rewrapped so that callers see only IOException.
        try { root = new JSONObject(get(movieBase, path, request)); }
        catch (JSONException e) { throw new IOException("bad movie JSON", e); }
        int total = root.optInt("total", 0);
        // has_more uses the limit that was sent. Example: offset 0, limit 20 and total 45 gives
        // true. A missing total reads as 0, so there is no next page.
        return new Page<>(Models.Movie.parseList(root.optJSONArray("movies")),
                offset + sent < total, total);
    }

    @Override public JSONObject patch(int id) throws IOException {
        // The id is a plain int, so it is appended without encoding.
        return getObject("/v1/public/channels/" + id + "/patch");
    }

    @Override public Map<Integer, List<Models.Programme>> directorySchedules(List<Integer> ids, int hours)
            throws IOException {
        Map<Integer, List<Models.Programme>> out = new LinkedHashMap<>();
        // A null or empty list returns an empty map without any request.
        if (ids == null || ids.isEmpty()) return out;
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < ids.size() && i < 100; i++) {
            Integer id = ids.get(i);
            // The cap of 100 counts list positions, not kept ids. For example, 101 ids with a null
            // first send 99, and the 101st is never looked at.
            if (id == null || id <= 0) continue;
            if (csv.length() > 0) csv.append(',');
            csv.append(id);
        }
        // If every id was filtered out, no request is made.
        if (csv.length() == 0) return out;
        JSONArray channels = getObject("/v1/public/directory-schedules?ids=" + csv
                + "&hours=" + Math.max(2, Math.min(8, hours))).optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject item = channels.optJSONObject(i);
            if (item == null) continue;
            int id = item.optInt("id", 0);
            if (id <= 0) continue;
            List<Models.Programme> items = Models.Programme.parseList(item.optJSONArray("programmes"));
            // Channels without a positive id or without programmes are left out. The LinkedHashMap
            // keeps the reply's order, and a repeated id overwrites the earlier entry.
            if (!items.isEmpty()) out.put(id, items);
        }
        return out;
    }

    /**
     * Shared by the query methods. It always uses the fixed origin and turns a JSONException into
     * an IOException naming the path.
     */
    static JSONObject getObject(String path) throws IOException {
        try {
            return new JSONObject(get(path));
        } catch (JSONException e) {
            throw new IOException("bad JSON from " + path, e);
        }
    }

    /**
     * Same as getObject, for replies whose top level is an array.
     */
    static JSONArray getArray(String path) throws IOException {
        try {
            return new JSONArray(get(path));
        } catch (JSONException e) {
            throw new IOException("bad JSON from " + path, e);
        }
    }

    /**
     * Uses shorter 6-second timeouts and never reads a body. With redirects off, a 3xx code is
     * returned as is. Any failure, including a malformed URL, returns 0.
     */
    @Override public int status(String path) {
        HttpURLConnection c = null;
        try {
            URL url = new URL("https://tv-api.example" + path);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", AppConfig.apiUserAgent());
            c.setRequestProperty("Accept", "application/json");
            return c.getResponseCode();
        } catch (IOException | RuntimeException e) {
            return 0;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String get(String path) throws IOException {
        return get("https://tv-api.example", path, null);
    }

    private static String get(String origin, String path, MovieRequest request) throws IOException {
        URL url = new URL(origin + path);
        // This is opened before the try, so if it throws there is nothing to disconnect and detach
        // is skipped, just as attach never ran.
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            // With redirects off, a 3xx reply reaches the non-200 check and fails.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", AppConfig.apiUserAgent());
            c.setRequestProperty("Accept", "application/json");
            // The request may adjust the connection before getResponseCode sends it.
            if (request != null) request.attach(c);
            int code = c.getResponseCode();
            // Gateway errors mean the server is busy rather than the request being bad.
            if (code == 502 || code == 503 || code == 504) throw new BusyException(code);
            // Any other non-200 code, including a 3xx, fails with the code and the path.
            if (code != 200) throw new IOException("HTTP " + code + " for " + path);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Called once per chunk, before that chunk is kept.
                    if (request != null) request.check();
                    bos.write(buf, 0, n);
                    // A 5 MB body throws once it passes 4,194,304 bytes, and no partial text is
                    // returned.
                    if (bos.size() > MAX_BODY) throw new IOException("response too large");
                }
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs in finally, so detach follows success, an HTTP error or a failed read alike.
            if (request != null) request.detach();
            c.disconnect();
        }
    }

    /**
     * Extends IOException, so generic handlers still catch it while callers can single out busy
     * replies.
     */
    static final class BusyException extends IOException {
        BusyException(int code) { super("HTTP " + code); }
    }

    /**
     * Unlike get, this neither checks the status nor disconnects; the caller owns the connection
     * and picks the limit.
     */
    static String readBody(HttpURLConnection c, int limit) throws IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
                if (bos.size() > limit) throw new IOException("response too large");
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * UTF-8 is always supported, so the AssertionError branch cannot be reached. Spaces encode as
     * '+'.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new AssertionError(e); }
    }
}
