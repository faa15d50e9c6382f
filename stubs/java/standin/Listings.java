/*
 * Answers listing requests from the channel and movie JSON loaded at construction, working out
 * every programme window from each channel's repeating day plan, so each answer depends on the now
 * or start time passed in.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the TV API's public listings (tv-api.example): channel pages with programme
 * windows, the local context, movies, channel patches and directory schedules, plus the XMLTV
 * file your own sources' guide reads. Each channel's schedule in channels.json is a day plan
 * that repeats from the epoch, so every window is computed for the time asked.
 */
final class Listings {
    private static final long MIN = 60_000L, HOUR = 60 * MIN;
    /** Time zone to country, for the local context. */
    private static final Map<String, String> ZONES = new HashMap<>();
    static {
        String[][] z = {{"America/New_York", "US"}, {"America/Chicago", "US"}, {"America/Denver", "US"},
                {"America/Los_Angeles", "US"}, {"America/Toronto", "CA"}, {"America/Vancouver", "CA"},
                {"America/Mexico_City", "MX"}, {"Europe/London", "GB"}, {"Europe/Paris", "FR"},
                {"Europe/Berlin", "DE"}, {"Europe/Madrid", "ES"}, {"Asia/Kolkata", "IN"}};
        for (String[] e : z) ZONES.put(e[0], e[1]);
    }

    private final List<JSONObject> channels = new ArrayList<>();
    private final List<JSONObject> movies = new ArrayList<>();

    Listings(JSONObject channelFile, JSONObject movieFile) throws JSONException {
        JSONArray c = channelFile.getJSONArray("channels");
        for (int i = 0; i < c.length(); i++) channels.add(c.getJSONObject(i));
        JSONArray m = movieFile.getJSONArray("movies");
        for (int i = 0; i < m.length(); i++) movies.add(m.getJSONObject(i));
    }

    /**
     * A page of channels with their programmes in [start, start + hours). The local form also
     * filters by country and languages and hides broken channels unless show_all.
     */
    JSONObject timeline(Map<String, String> q, boolean local, long now) throws JSONException {
        int hours = clamp(number(q.get("hours"), 2), 1, 8);
        int limit = clamp(number(q.get("limit"), 60), 1, 100);
        int offset = Math.max(0, number(q.get("offset"), 0));
        long start = q.containsKey("start") ? iso(q.get("start")) : now / (30 * MIN) * (30 * MIN);
        long end = start + hours * HOUR;
        List<JSONObject> list = new ArrayList<>();
        String ids = q.get("ids");
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids.split(",")) for (JSONObject c : channels)
                if (String.valueOf(c.getInt("id")).equals(id.trim())) list.add(c);
        } else {
            String category = q.getOrDefault("category", "");
            String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            for (JSONObject c : channels) {
                if (!category.isEmpty() && !strings(c.optJSONArray("categories")).contains(category)) continue;
                if (!text.isEmpty() && !c.getString("title").toLowerCase(Locale.ROOT).contains(text)) continue;
                list.add(c);
            }
        }
        int hidden = 0;
        if (local) {
            String country = q.getOrDefault("country", "");
            List<String> languages = q.containsKey("languages") && !q.get("languages").isEmpty()
                    ? Arrays.asList(q.get("languages").split(",")) : null;
            List<JSONObject> kept = new ArrayList<>();
            for (JSONObject c : list) {
                if (!country.equals(c.optString("country"))) continue;
                if (languages != null && strings(c.optJSONArray("languages")).stream().noneMatch(languages::contains))
                    continue;
                if (c.optBoolean("broken") && !"true".equals(q.get("show_all"))) { hidden++; continue; }
                kept.add(c);
            }
            list = kept;
        }
        if ("true".equals(q.get("schedule_only"))) list.removeIf(c -> scheduleOf(c).length() == 0);
        if ("true".equals(q.get("schedule_first")))
            list.sort((a, b) -> Boolean.compare(scheduleOf(a).length() == 0, scheduleOf(b).length() == 0));
        int scheduled = 0;
        for (JSONObject c : list) if (scheduleOf(c).length() > 0) scheduled++;
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++)
            page.put(channel(list.get(i), start, end, now));
        JSONObject out = new JSONObject()
                .put("channels", page)
                .put("pagination", new JSONObject().put("offset", offset).put("limit", limit)
                        .put("has_more", offset + limit < list.size()))
                .put("total", list.size())
                .put("scheduled_count", scheduled)
                .put("window", new JSONObject().put("start_utc", iso(start)).put("end_utc", iso(end)));
        if (local) out.put("hidden_count", hidden);
        return out;
    }

    /** The channel as the API sends it; restricted ones keep their flags for the app to drop. */
    private JSONObject channel(JSONObject c, long start, long end, long now) throws JSONException {
        JSONObject o = new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title"))
                .put("country", c.optString("country")).put("languages", c.optJSONArray("languages"))
                .put("categories", c.optJSONArray("categories"));
        if (!c.isNull("logo")) o.put("thumbnail_url", c.getString("logo"));
        if (c.optBoolean("adult")) o.put("adult", true);
        List<JSONObject> programmes = programmes(c, start, end);
        o.put("programmes", new JSONArray(programmes));
        List<JSONObject> around = programmes(c, now - 12 * HOUR, now + 12 * HOUR);
        for (int i = 0; i < around.size(); i++) {
            JSONObject p = around.get(i);
            if (iso(p.getString("start_utc")) <= now && now < iso(p.getString("end_utc"))) {
                o.put("current_programme", p);
                if (i + 1 < around.size()) o.put("next_programme", around.get(i + 1));
            }
        }
        if (programmes.isEmpty() && around.isEmpty())
            o.put("placeholder", new JSONObject().put("label", "Live")
                    .put("category", strings(c.optJSONArray("categories")).isEmpty() ? "" : strings(c.optJSONArray("categories")).get(0)));
        return o;
    }

    /** The day plan repeated from the epoch (each channel a little later), cut to [from, to). */
    private static List<JSONObject> programmes(JSONObject c, long from, long to) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray plan = scheduleOf(c);
        if (plan.length() == 0) return out;
        long cycle = 0;
        for (int i = 0; i < plan.length(); i++) cycle += plan.getJSONArray(i).getLong(1) * MIN;
        long shift = c.getInt("id") % 6 * 15 * MIN;
        long t = Math.floorDiv(from - shift, cycle) * cycle + shift;
        String language = strings(c.optJSONArray("languages")).isEmpty() ? "" : strings(c.optJSONArray("languages")).get(0);
        while (t < to) {
            for (int i = 0; i < plan.length() && t < to; i++) {
                JSONArray show = plan.getJSONArray(i);
                long next = t + show.getLong(1) * MIN;
                if (next > from) out.add(new JSONObject().put("title", show.getString(0))
                        .put("description", show.optString(2)).put("start_utc", iso(t))
                        .put("end_utc", iso(next)).put("language", language));
                t = next;
            }
        }
        return out;
    }

    private static JSONArray scheduleOf(JSONObject c) {
        JSONArray s = c.optJSONArray("schedule");
        return s == null ? new JSONArray() : s;
    }

    /** Country from the time zone; languages from the locale, then the country's. */
    JSONObject localContext(Map<String, String> q) throws JSONException {
        String country = ZONES.getOrDefault(q.getOrDefault("timezone", ""), "");
        List<String> languages = new ArrayList<>();
        String locale = q.getOrDefault("locale", "");
        if (!locale.isEmpty()) languages.add(locale.split("[-_]")[0].toLowerCase(Locale.ROOT));
        for (JSONObject c : channels)
            if (country.equals(c.optString("country")))
                for (String l : strings(c.optJSONArray("languages"))) if (!languages.contains(l)) languages.add(l);
        return new JSONObject().put("country", country).put("languages", new JSONArray(languages));
    }

    JSONObject movies(Map<String, String> q) throws JSONException {
        int limit = clamp(number(q.get("limit"), 20), 1, 100);
        int offset = Math.max(0, number(q.get("offset"), 0));
        String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : movies) {
            if (!text.isEmpty() && !m.getString("title").toLowerCase(Locale.ROOT).contains(text)) continue;
            if (q.containsKey("collection") && !q.get("collection").equals(m.optString("collection"))) continue;
            if (q.containsKey("kind") && !q.get("kind").equals(m.optString("kind"))) continue;
            found.add(m);
        }
        return new JSONObject().put("total", found.size())
                .put("movies", new JSONArray(found.subList(Math.min(offset, found.size()),
                        Math.min(found.size(), offset + limit))));
    }

    /** The channel's streams as a verified patch, or null for an unknown id. */
    JSONObject patch(int id) throws JSONException {
        for (JSONObject c : channels) {
            if (c.getInt("id") != id) continue;
            JSONArray streams = c.getJSONArray("streams");
            JSONArray urls = new JSONArray();
            JSONObject kinds = new JSONObject();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                urls.put(s.getString("url"));
                kinds.put(s.getString("url"), s.getString("kind"));
            }
            JSONObject config = new JSONObject().put("verified_streams", urls)
                    .put("verified_media_types", kinds).put("media_type", streams.getJSONObject(0).getString("kind"));
            JSONObject patch = new JSONObject().put("adapter", "direct_public_stream").put("config", config);
            if (c.optBoolean("adult")) patch.put("adult", true);
            return new JSONObject().put("kind", "seldalin.channel-patch")
                    .put("channel", new JSONObject().put("candidate_id", id)).put("patch", patch);
        }
        return null;
    }

    JSONObject directory(Map<String, String> q, long now) throws JSONException {
        int hours = clamp(number(q.get("hours"), 4), 1, 8);
        JSONArray out = new JSONArray();
        for (String id : q.getOrDefault("ids", "").split(","))
            for (JSONObject c : channels)
                if (String.valueOf(c.getInt("id")).equals(id.trim()))
                    out.put(new JSONObject().put("id", c.getInt("id"))
                            .put("programmes", new JSONArray(programmes(c, now - HOUR, now + hours * HOUR))));
        return new JSONObject().put("channels", out);
    }

    /** XMLTV for every scheduled channel, "ch" + id, from an hour ago to a day ahead. */
    String xmltv(long now) throws JSONException {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (JSONObject c : channels)
            x.append(" <channel id=\"ch").append(c.getInt("id")).append("\"><display-name>")
                    .append(escape(c.getString("title"))).append("</display-name></channel>\n");
        for (JSONObject c : channels)
            for (JSONObject p : programmes(c, now - HOUR, now + 24 * HOUR))
                x.append(" <programme channel=\"ch").append(c.getInt("id")).append("\" start=\"")
                        .append(f.format(new Date(iso(p.getString("start_utc"))))).append(" +0000\" stop=\"")
                        .append(f.format(new Date(iso(p.getString("end_utc"))))).append(" +0000\"><title>")
                        .append(escape(p.getString("title"))).append("</title><desc>")
                        .append(escape(p.optString("description"))).append("</desc></programme>\n");
        return x.append("</tv>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static int number(String s, int fallback) {
        try { return s == null ? fallback : Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long iso(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(s.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSX" : "yyyy-MM-dd'T'HH:mm:ssX", Locale.ROOT);
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
