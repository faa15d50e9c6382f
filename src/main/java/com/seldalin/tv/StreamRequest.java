/*
 * Turns an incoming JSON text message into an immutable play request, or into null when any check
 * fails; typeOf reads only the type field. Both go through object, which caps the message size and
 * requires a top-level JSON object, and parse then checks each field's type and allowed values and
 * fills in defaults for optional fields that are absent.
 */
package com.seldalin.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class StreamRequest {
    static final int MAX_URLS = 8;
    static final int MAX_TITLE = 120;
    static final int MAX_MESSAGE_CHARS = 65_536;

    public final int id;
    public final String title;
    public final int number;
    public final List<String> urls;
    public final String kind;
    public final String reason;

    private StreamRequest(int id, String title, int number,
            List<String> urls, String kind, String reason) {
        this.id = id;
        this.title = title;
        this.number = number;
        // Only parse builds instances, each from a fresh list, so the public urls field cannot be
        // modified.
        this.urls = Collections.unmodifiableList(urls);
        this.kind = kind;
        this.reason = reason;
    }

    public static String typeOf(String message) {
        JSONObject payload = object(message);
        Object value = payload == null ? null : payload.opt("type");
        return value instanceof String ? (String) value : null;
    }

    public static StreamRequest parse(String message) {
        JSONObject payload = object(message);
        if (payload == null || !"play".equals(payload.opt("type"))) return null;
        try {
            Integer id = integer(payload.opt("id"));
            Object numberValue = payload.opt("number");
            // number defaults to 0 when absent, but a present value must be a whole number in int
            // range; an explicit JSON null is not an Integer, so it is rejected, and a null title
            // is likewise refused below.
            Integer number = numberValue == null ? 0 : integer(numberValue);
            if (id == null || number == null) return null;
            Object rawTitle = payload.opt("title");
            if (rawTitle != null && !(rawTitle instanceof String)) return null;
            String title = rawTitle == null ? "" : ((String) rawTitle).trim();
            title = cap(title);
            Object kindValue = payload.opt("kind");
            String kind = kindValue == null ? "auto" : String.valueOf(kindValue);
            // kind defaults to auto and must be exactly hls, ts or auto, so dash is refused here
            // although StreamKind knows it; reason works the same way with failed, stutter or
            // user.
            if (kindValue != null && !(kindValue instanceof String) ||
                    !kind.equals("hls") && !kind.equals("ts") && !kind.equals("auto")) return null;
            Object reasonValue = payload.opt("reason");
            String reason = reasonValue == null ? "user" : String.valueOf(reasonValue);
            if (reasonValue != null && !(reasonValue instanceof String) ||
                    !reason.equals("failed") && !reason.equals("stutter") &&
                    !reason.equals("user")) return null;
            Object rawUrls = payload.opt("urls");
            if (!(rawUrls instanceof JSONArray)) return null;
            JSONArray rawArray = (JSONArray) rawUrls;
            // One to eight entries are required; non-strings and entries failing
            // UrlPolicy.parseHttps are skipped silently, so a list with no usable entry still
            // yields null, and duplicates are kept.
            if (rawArray.length() == 0 || rawArray.length() > MAX_URLS) return null;
            List<String> urls = new ArrayList<>();
            for (int index = 0; index < rawArray.length(); index++) {
                Object value = rawArray.get(index);
                if (value instanceof String && UrlPolicy.parseHttps((String) value) != null) {
                    urls.add((String) value);
                }
            }
            return urls.isEmpty() ? null :
                    new StreamRequest(id, title, number, urls, kind, reason);
        } catch (JSONException | RuntimeException ignored) {
            return null;
        }
    }

    private static JSONObject object(String message) {
        if (message == null || message.length() > MAX_MESSAGE_CHARS) return null;
        try {
            // Only the first JSON value is read; a top-level array, string or number gives null.
            Object parsed = new JSONTokener(message).nextValue();
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (JSONException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A Long is accepted only within int range; a number written with a decimal point arrives as a
     * Double and is refused.
     */
    private static Integer integer(Object value) {
        if (value instanceof Integer) return (Integer) value;
        if (value instanceof Long) {
            long number = (Long) value;
            if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) return (int) number;
        }
        return null;
    }

    /**
     * If char 119 is a high surrogate the cut moves to 119 so the pair is not split; a 130-char
     * title becomes 120 or 119 chars before the trim.
     */
    private static String cap(String value) {
        if (value.length() <= MAX_TITLE) return value;
        int edge = value.length() > MAX_TITLE &&
                Character.isHighSurrogate(value.charAt(MAX_TITLE - 1)) ?
                MAX_TITLE - 1 : MAX_TITLE;
        return value.substring(0, edge).trim();
    }
}
