package standin;

/**
 * STAND-IN for a live channel's origin: a sliding-window HLS playlist that grows by one 2 s
 * segment every 2 s of real time. The six recorded segments in stubs/data/media repeat, each
 * round starting after a discontinuity.
 */
final class Live {
    static final int SEGMENTS = 6;
    static final long SEGMENT_MS = 2000;
    static final int WINDOW = 6;

    private Live() {}

    static String playlist(long nowMs) {
        long last = nowMs / SEGMENT_MS;
        long first = last - WINDOW + 1;
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
                // Rounds that began before the window, each counted once.
                .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append((first + SEGMENTS - 1) / SEGMENTS).append('\n');
        for (long k = first; k <= last; k++) {
            if (k % SEGMENTS == 0) m.append("#EXT-X-DISCONTINUITY\n");
            m.append("#EXTINF:2.000,\nseg").append(k).append(".ts\n");
        }
        return m.toString();
    }
}
