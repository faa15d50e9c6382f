/*
 * Chooses a stream format: an explicit kind wins once an optional private: prefix is removed;
 * otherwise the lowercased URL path decides, and an unknown kind, an unparseable or null URL, or
 * an unknown suffix gives DEFAULT.
 */
package com.seldalin.tv;

import java.net.URI;
import java.util.Locale;

public enum StreamKind {
    HLS, DASH, TS, DEFAULT;

    public static StreamKind select(String url, String kind) {
        if (kind != null && kind.startsWith("private:")) kind = kind.substring(8);
        if ("dash".equals(kind)) return DASH;
        if ("hls".equals(kind)) return HLS;
        if ("ts".equals(kind)) return TS;
        String path = "";
        try {
            URI parsed = new URI(url);
            String rawPath = parsed.getPath();
            // Only the path is inspected, so a query token containing `.m3u8` does not count.
            path = rawPath == null ? "" : rawPath.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) { }
        // .m3u8 may appear anywhere in the path, while .mpd and .ts must end it.
        if (path.contains(".m3u8")) return HLS;
        if (path.endsWith(".mpd")) return DASH;
        if (path.endsWith(".ts")) return TS;
        return DEFAULT;
    }
}
