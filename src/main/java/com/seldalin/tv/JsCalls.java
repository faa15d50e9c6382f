package com.seldalin.tv;

/**
 * The wire format for talking to the web layer.
 *
 * Pure string building, so it can be tested without a WebView.
 */
public final class JsCalls {
    private JsCalls() {}

    /**
     * A null number becomes JS null. E.g. ("number", 5) calls remote("number",5), with the name
     * quoted by quote().
     */
    public static String remote(String name, Integer number) {
        // A statement-safe IIFE rather than a bare call: a handler that is
        // not installed yet returns false, so the caller can tell "nothing
        // answered" from "it handled it".
        String value = number == null ? "null" : String.valueOf(number);
        return "(function(){try{return !!(window.SeldaLinApp&&window.SeldaLinApp.remote("
            + quote(name) + "," + value + "))}catch(e){return false}})()";
    }

    /** Ask the page to go back one step; true when it handled that. */
    public static final String BACK =
        "(function(){try{return !!(window.SeldaLinApp&&window.SeldaLinApp.back())}"
        + "catch(e){return false}})()";

    /**
     * Tell the page what the native player is doing. Only the states the
     * web layer listens for are accepted: an unknown one is a programming
     * error, not data.
     */
    public static String stateEvent(String state, int index, String channelTitle) {
        // Checked before any text is built, so a bad state never reaches the page.
        switch (state) {
            case "closed": case "playing": case "buffering": case "error": break;
            default: throw new IllegalArgumentException("unknown state");
        }
        String json = "{\"type\":\"state\",\"state\":" + quote(state)
            + ",\"id\":" + index
            + ",\"message\":" + quote(channelTitle == null ? "" : channelTitle)
            + "}";
        return "window.SeldaLinApp&&window.SeldaLinApp.nativeEvent(" + json + ")";
    }

    /** The version line the web layer reads to know this app is present. */
    public static String helloReply(int versionCode, boolean canPlay) {
        // canPlay prints as a bare JSON true or false.
        return "{\"type\":\"hello\",\"app\":\"androidtv\""
            + ",\"versionCode\":" + versionCode
            + ",\"nativePlayer\":" + canPlay + "}";
    }

    /** True when a value came back from the page meaning yes. */
    public static boolean isTrue(String value) {
        // Only the exact text true counts. Null, "false" or a quoted "\"true\"" give false.
        return "true".equals(value);
    }

    /** JSON string literal, escaping what a channel title could contain. */
    public static String quote(String s) {
        // Null becomes an unquoted JSON null, not the string "null".
        if (s == null) return "null";
        StringBuilder b = new StringBuilder(s.length() + 2);
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029
                            || c == '<' || c == '>') {
                        // <, > and the two separators can cut a script short
                        // when the value ends up inside one.
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }
}
