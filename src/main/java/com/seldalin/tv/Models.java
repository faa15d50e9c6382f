/*
 * Converts loosely typed JSON from feeds and from saved state into immutable movie, channel,
 * programme and viewer-locale records, and rejects entries that carry a restricted flag or label.
 * Text fields read from feeds are capped and have control characters replaced. The parse methods
 * read the incoming feed keys and validate strictly, while toJson and fromJson use a separate,
 * shorter key set (logo, now, next, start, end) for the app's own saved form. Channel parsing
 * builds on Programme parsing, and bad entries come back as null or are left out of lists.
 */
package com.seldalin.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Flat data objects read from and written to JSON. */
final class Models {
    private Models() {}

    /**
     * Returns true when the object, or one of its nested metadata, channel, patch or config
     * objects checked recursively, marks itself as restricted. A flag key counts when its value is
     * anything other than JSON null, "false" in any case, "0" or empty text, so true, 1 and "yes"
     * all trigger it. A null object is never restricted, which also ends the recursion.
     */
    static boolean isRestricted(JSONObject object) {
        if (object == null) return false;
        String[] flags = {"adult", "is_adult", "is_nsfw", "nsfw", "adult_only", "isAdult"};
        for (String key : flags) {
            Object value = object.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            String text = String.valueOf(value);
            if (!"false".equalsIgnoreCase(text) && !"0".equals(text) && !"".equals(text)) {
                return true;
            }
        }
        String[] labels = {"categories", "category", "rating", "content_rating"};
        for (String key : labels) {
            Object value = object.opt(key);
            // The label value is stringified first, so a categories array is searched as its whole
            // JSON text; for example ["News","Adult"] matches because the text contains "adult".
            if (value != null && restrictedLabel(value.toString())) return true;
        }
        String[] nested = {"metadata", "channel", "patch", "config"};
        for (String key : nested) {
            if (isRestricted(object.optJSONObject(key))) return true;
        }
        return false;
    }

    /**
     * Case-insensitive substring test that lowercases with the root locale, so the result does not
     * depend on the device language; it also matches words that merely contain a marker, such as
     * "adulthood".
     */
    private static boolean restrictedLabel(String value) {
        String text = value.toLowerCase(Locale.ROOT);
        return text.contains("18+") || text.contains("18 plus") || text.contains("adult")
            || text.contains("nsfw") || text.contains("xxx") || text.contains("porn");
    }

    /**
     * Replaces characters below code 32 and DEL with spaces, stops at max characters and only then
     * trims, so the result can be shorter than max. Null and the literal text "null" both become
     * empty. Example: "\tAb\n" with max 3 keeps " Ab" and returns "Ab".
     */
    static String clean(String value, int max) {
        if (value == null || "null".equals(value)) return "";
        StringBuilder out = new StringBuilder(Math.min(value.length(), max));
        for (int i = 0; i < value.length() && out.length() < max; i++) {
            char c = value.charAt(i);
            out.append(c < 32 || c == 127 ? ' ' : c);
        }
        return out.toString().trim();
    }

    /**
     * Returns the original text only if UrlPolicy.parseHttps accepts it, and null otherwise or for
     * null input, so optional URL fields hold either the given text or null.
     */
    static String httpsOrNull(String value) {
        return value != null && UrlPolicy.parseHttps(value) != null ? value : null;
    }

    /**
     * Playable movie entry; parse guarantees a matching id, a non-empty title and at least one of
     * video or hls, while the other URL fields may be null.
     */
    static final class Movie {
        final String id;
        final String title;
        final String meta;
        final String description;
        final String poster;
        final String video;
        final String videoSd;
        final String hls;
        final String credit;
        final String rights;
        final int durationSec;

        Movie(String id, String title, String meta, String description, String poster, String video,
              String videoSd, String hls, String credit, String rights, int durationSec) {
            this.id = id; this.title = title; this.meta = meta; this.description = description;
            this.poster = poster; this.video = video; this.videoSd = videoSd; this.hls = hls;
            this.credit = credit; this.rights = rights; this.durationSec = durationSec;
        }

        static Movie parse(JSONObject o) {
            // Restricted entries are dropped before any field is read.
            if (o == null || isRestricted(o)) return null;
            String id = o.optString("id", "");
            String title = clean(o.optString("title", ""), 160);
            String video = httpsOrNull(o.optString("video", null));
            String hls = httpsOrNull(o.optString("hls", null));
            // The id must fully match 2 to 12 lowercase letters, a hyphen, then 2 to 60 letters,
            // digits, underscores or hyphens, for example "ab-x_1"; the id is not cleaned, so this
            // match is its only check.
            if (!id.matches("[a-z]{2,12}-[A-Za-z0-9_-]{2,60}")
                    || title.isEmpty() || (video == null && hls == null)) {
                return null;
            }
            // Missing text fields become empty strings, missing URLs null, and a missing or
            // non-numeric duration 0.
            return new Movie(id, title, clean(o.optString("meta", ""), 120),
                clean(o.optString("description", ""), 900),
                httpsOrNull(o.optString("poster", null)), video,
                httpsOrNull(o.optString("video_sd", null)), hls,
                clean(o.optString("credit", ""), 200), clean(o.optString("rights", ""), 160),
                o.optInt("duration", 0));
        }

        /**
         * Parses each element in array order and leaves out the ones parse rejects; a null array
         * gives an empty list.
         */
        static List<Movie> parseList(JSONArray a) {
            List<Movie> out = new ArrayList<>();
            for (int i = 0; a != null && i < a.length(); i++) {
                Movie movie = parse(a.optJSONObject(i));
                if (movie != null) out.add(movie);
            }
            return out;
        }

        /**
         * Lists stream URLs in the order hls, video, videoSd, skipping nulls and any URL already
         * listed, so identical video and videoSd values appear once.
         */
        List<String> urls() {
            List<String> out = new ArrayList<>();
            if (hls != null) out.add(hls);
            if (video != null && !out.contains(video)) out.add(video);
            if (videoSd != null && !out.contains(videoSd)) out.add(videoSd);
            return out;
        }

        /**
         * Writes the same key names parse reads, omitting null URLs; text fields are written as
         * stored, including empty strings.
         */
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject()
                .put("id", id).put("title", title).put("meta", meta)
                .put("description", description).put("credit", credit)
                .put("rights", rights).put("duration", durationSec);
            if (poster != null) o.put("poster", poster);
            if (video != null) o.put("video", video);
            if (videoSd != null) o.put("video_sd", videoSd);
            if (hls != null) o.put("hls", hls);
            return o;
        }
    }

    /**
     * The constructor turns a null country or language list into empty values, so readers need no
     * null checks.
     */
    static final class LocalContext {
        final String country;
        final List<String> languages;
        LocalContext(String country, List<String> languages) {
            this.country = country == null ? "" : country;
            this.languages = languages == null ? new ArrayList<>() : languages;
        }
        static LocalContext parse(JSONObject object) {
            if (object == null) return null;
            // The country is uppercased and kept only if exactly two letters, so "us" becomes "US"
            // while "USA" becomes empty.
            String country = clean(object.optString("country", ""), 8).toUpperCase(Locale.ROOT);
            if (!country.matches("[A-Z]{2}")) country = "";
            List<String> languages = new ArrayList<>();
            JSONArray array = object.optJSONArray("languages");
            // Only the first eight slots are examined, and invalid or duplicate entries still use
            // up a slot; kept codes are lowercase with two or three letters, so "EN" becomes "en"
            // and "en-US" is dropped.
            for (int index = 0; array != null && index < array.length() && index < 8; index++) {
                String value = clean(array.optString(index, ""), 8).toLowerCase(Locale.ROOT);
                if (value.matches("[a-z]{2,3}") && !languages.contains(value)) languages.add(value);
            }
            return new LocalContext(country, languages);
        }
        /**
         * Joins with commas and no spaces, for example en and fr give "en,fr"; an empty list gives
         * an empty string.
         */
        String languagesParam() {
            StringBuilder out = new StringBuilder();
            for (String language : languages) out.append(out.length() == 0 ? "" : ",").append(language);
            return out.toString();
        }
        boolean isNorthAmerica() { return "CA".equals(country) || "US".equals(country); }
    }

    /**
     * Live channel with an optional now/next pair and a dated programme list; hasSchedule is fixed
     * at construction from whichever of these were supplied.
     */
    static final class Channel {
        final int id;
        final String title;
        final String logo;
        final String country;
        final String initials;
        final List<String> categories;
        final Programme now;
        final Programme next;
        final List<String> languages;
        final List<Programme> programmes;
        final String placeholder;
        final boolean hasSchedule;

        Channel(int id, String title, String logo, String country, List<String> categories,
                Programme now, Programme next) {
            this(id, title, logo, country, categories, now, next,
                new ArrayList<>(), new ArrayList<>(), "");
        }

        Channel(int id, String title, String logo, String country, List<String> categories,
                Programme now, Programme next, List<String> languages,
                List<Programme> programmes, String placeholder) {
            this.id = id; this.title = title; this.logo = logo; this.country = country;
            // Initials are derived once from the title here, so both constructor paths set them.
            this.initials = Ui.initialsOf(title); this.categories = categories;
            this.now = now; this.next = next;
            this.languages = languages == null ? new ArrayList<>() : languages;
            this.programmes = programmes == null ? new ArrayList<>() : programmes;
            this.placeholder = placeholder == null ? "" : placeholder;
            this.hasSchedule = now != null || next != null || !this.programmes.isEmpty();
        }

        static Channel parse(JSONObject c) {
            if (c == null || isRestricted(c)) return null;
            int id = c.optInt("id", 0);
            String title = clean(c.optString("title", ""), 120);
            // A channel needs a positive id and a non-empty cleaned title, otherwise it is
            // dropped.
            if (id <= 0 || title.isEmpty()) return null;
            List<String> categories = new ArrayList<>();
            JSONArray values = c.optJSONArray("categories");
            // Only the first eight categories are kept, each cut to 40 characters; empty entries
            // are not filtered out.
            for (int i = 0; values != null && i < values.length() && i < 8; i++) {
                categories.add(clean(values.optString(i, ""), 40));
            }
            List<String> languages = new ArrayList<>();
            JSONArray languageValues = c.optJSONArray("languages");
            // Only the first six slots are read; empty and duplicate codes are skipped, but unlike
            // LocalContext the codes are not pattern-checked.
            for (int i = 0; languageValues != null && i < languageValues.length() && i < 6; i++) {
                String code = clean(languageValues.optString(i, ""), 8).toLowerCase(Locale.ROOT);
                if (!code.isEmpty() && !languages.contains(code)) languages.add(code);
            }
            Programme current = Programme.parse(c.optJSONObject("current_programme"));
            Programme next = Programme.parse(c.optJSONObject("next_programme"));
            // Falls back to an older "now" object when current_programme gave nothing; that
            // programme has start 0 and only an end, which programmeAt treats as running until
            // that end.
            if (current == null && c.optJSONObject("now") != null) {
                JSONObject legacy = c.optJSONObject("now");
                String legacyTitle = clean(legacy.optString("title", ""), 160);
                if (!legacyTitle.isEmpty()) current = new Programme(legacyTitle, "", 0,
                    Times.parseIso(legacy.optString("ends_at", null)));
            }
            List<Programme> programmes = Programme.parseList(c.optJSONArray("programmes"));
            JSONObject placeholderJson = c.optJSONObject("placeholder");
            String placeholder = "";
            // Joins label, category and language with a middle dot, skipping empty parts; label
            // "Off air" with category "News" gives "Off air · News".
            if (placeholderJson != null) {
                StringBuilder text = new StringBuilder(clean(placeholderJson.optString("label", ""), 40));
                String[] keys = {"category", "language"};
                for (String key : keys) {
                    String value = clean(placeholderJson.optString(key, ""), 40);
                    if (!value.isEmpty()) text.append(text.length() == 0 ? "" : " \u00b7 ").append(value);
                }
                placeholder = text.toString();
            }
            // The logo is read from thumbnail_url here but saved and read back under the key
            // "logo".
            return new Channel(id, title, httpsOrNull(c.optString("thumbnail_url", null)),
                clean(c.optString("country", ""), 8), categories, current, next,
                languages, programmes, placeholder);
        }

        /**
         * Takes the first programme in list order that covers atMs. Failing that, now is used:
         * with a known start it must cover atMs, and without one it counts as on until its end, or
         * indefinitely when the end is also unknown. Example: now with start 0 and end 5000 is
         * returned for atMs 4000 but not 5000.
         */
        Programme programmeAt(long atMs) {
            for (Programme programme : programmes) if (programme.isOnAt(atMs)) return programme;
            if (now != null && (now.startMs > 0 ? now.isOnAt(atMs)
                : (now.endMs <= 0 || atMs < now.endMs))) return now;
            return null;
        }

        /**
         * Lists built by Programme.parseList are in ascending start order, so the first match is
         * the earliest; next is only a fallback, and a next with start 0 qualifies only when atMs
         * is 0 or less.
         */
        Programme programmeAfter(long atMs) {
            for (Programme programme : programmes) if (programme.startMs >= atMs) return programme;
            if (next != null && next.startMs >= atMs) return next;
            return null;
        }

        /**
         * Joins country and the first language's Languages.shortCode with a middle dot when both
         * exist, returns either alone otherwise, and is empty with neither.
         */
        String regionTag() {
            String language = languages.isEmpty() ? "" : Languages.shortCode(languages.get(0));
            if (country.isEmpty()) return language;
            if (language.isEmpty()) return country;
            return country + " \u00b7 " + language;
        }

        static List<Channel> parseList(JSONArray a) {
            List<Channel> out = new ArrayList<>();
            for (int i = 0; a != null && i < a.length(); i++) {
                Channel channel = parse(a.optJSONObject(i));
                if (channel != null) out.add(channel);
            }
            return out;
        }

        /**
         * Writes the saved form read by fromJson: logo, now and next replace the feed keys, and
         * programmes and placeholder are left out. Categories are always written, languages only
         * when present.
         */
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject()
                .put("id", id).put("title", title).put("country", country);
            if (logo != null) o.put("logo", logo);
            if (now != null) o.put("now", now.toJson());
            if (next != null) o.put("next", next.toJson());
            o.put("categories", new JSONArray(categories));
            if (!languages.isEmpty()) o.put("languages", new JSONArray(languages));
            return o;
        }

        /**
         * Adds at most the first eight programmes, matching the most fromJson reads back.
         */
        JSONObject toPlayerJson() throws JSONException {
            JSONObject object = toJson();
            if (!programmes.isEmpty()) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < Math.min(programmes.size(), 8); i++) array.put(programmes.get(i).toJson());
                object.put("programmes", array);
            }
            return object;
        }

        static Channel fromJson(JSONObject o) {
            // Negative ids go to SourcesAdapter.fromJson before the restricted check; a missing id
            // reads as 0 and is rejected below.
            if (o != null && o.optInt("id") < 0) return SourcesAdapter.fromJson(o);
            if (o == null || isRestricted(o)) return null;
            if (o.optInt("id", 0) <= 0) return null;
            // Values come from the saved form, so text is not cleaned and categories have no count
            // limit, unlike parse.
            List<String> categories = new ArrayList<>();
            JSONArray cats = o.optJSONArray("categories");
            for (int i = 0; cats != null && i < cats.length(); i++) categories.add(cats.optString(i, ""));
            List<String> languages = new ArrayList<>();
            JSONArray languageValues = o.optJSONArray("languages");
            for (int i = 0; languageValues != null && i < languageValues.length() && i < 6; i++) {
                languages.add(languageValues.optString(i, ""));
            }
            List<Programme> programmes = new ArrayList<>();
            JSONArray programValues = o.optJSONArray("programmes");
            // Up to eight programmes are read, keeping only those with a positive start and an end
            // after it.
            for (int i = 0; programValues != null && i < programValues.length() && i < 8; i++) {
                Programme parsed = Programme.fromJson(programValues.optJSONObject(i));
                if (parsed != null && parsed.startMs > 0 && parsed.endMs > parsed.startMs) programmes.add(parsed);
            }
            // A missing title becomes "Channel"; the placeholder is not part of the saved form, so
            // it comes back empty.
            return new Channel(o.optInt("id"), o.optString("title", "Channel"),
                httpsOrNull(o.optString("logo", null)), o.optString("country", ""), categories,
                Programme.fromJson(o.optJSONObject("now")), Programme.fromJson(o.optJSONObject("next")),
                languages, programmes, "");
        }
    }

    /**
     * One schedule entry; parseList and Channel.programmeAt treat a start or end of 0 or less as
     * unknown.
     */
    static final class Programme {
        final String title;
        final String description;
        final long startMs;
        final long endMs;
        final String subtitle;
        final String language;

        Programme(String title, String description, long startMs, long endMs) {
            this(title, description, startMs, endMs, "", "");
        }

        Programme(String title, String description, long startMs, long endMs,
                  String subtitle, String language) {
            this.title = title; this.description = description; this.startMs = startMs; this.endMs = endMs;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.language = language == null ? "" : language;
        }

        /**
         * Requires a non-empty cleaned title; the times from Times.parseIso are not range-checked
         * here, which parseList does instead.
         */
        static Programme parse(JSONObject o) {
            if (o == null) return null;
            String title = clean(o.optString("title", ""), 160);
            if (title.isEmpty()) return null;
            return new Programme(title, clean(o.optString("description", ""), 400),
                Times.parseIso(o.optString("start_utc", null)),
                Times.parseIso(o.optString("end_utc", null)),
                clean(o.optString("subtitle", ""), 120),
                clean(o.optString("language", ""), 12));
        }

        /**
         * Keeps at most 400 programmes, each with a positive start, an end after its start, and a
         * start no earlier than the last kept end, so the result is ascending and non-overlapping.
         * Example: 10–20 kept, 15–25 skipped as overlapping, 20–30 kept since touching is allowed.
         */
        static List<Programme> parseList(JSONArray a) {
            List<Programme> out = new ArrayList<>();
            long lastEndMs = 0;
            for (int i = 0; a != null && i < a.length() && out.size() < 400; i++) {
                Programme programme = parse(a.optJSONObject(i));
                if (programme == null || programme.startMs <= 0 || programme.endMs <= programme.startMs
                    || programme.startMs < lastEndMs) continue;
                out.add(programme); lastEndMs = programme.endMs;
            }
            return out;
        }

        /**
         * Start is inclusive and end exclusive, so back-to-back programmes never both match one
         * instant.
         */
        boolean isOnAt(long atMs) { return startMs <= atMs && atMs < endMs; }

        /**
         * Returns elapsed share in thousandths, clamped to 0..1000. Example: start 1000, end 3000,
         * atMs 2000 gives 1000*1000/2000 = 500. Empty or reversed ranges return 0 before any
         * division by zero.
         */
        int progress(long atMs) {
            if (endMs <= startMs) return 0;
            return (int) Math.max(0, Math.min(1000, (atMs - startMs) * 1000 / (endMs - startMs)));
        }

        /**
         * Subtitle and language are not written, so a programme read back through fromJson has
         * them empty.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("title", title).put("description", description)
                .put("start", startMs).put("end", endMs);
        }

        /**
         * Accepts any object with a non-empty title; a missing start or end reads as 0, and
         * nothing is cleaned or range-checked.
         */
        static Programme fromJson(JSONObject o) {
            if (o == null || o.optString("title", "").isEmpty()) return null;
            return new Programme(o.optString("title"), o.optString("description", ""),
                o.optLong("start"), o.optLong("end"));
        }
    }
}
