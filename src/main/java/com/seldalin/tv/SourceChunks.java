/*
 * Rebuilds one large string from numbered chunks that must arrive strictly in order; each chunk
 * adds its value from start onward, and join joins them once all total chunks are stored.
 */
package com.seldalin.tv;

final class SourceChunks {
    static final int LIMIT = 1_600;
    static final int SIZE = 32_000;
    private final String[] pieces;
    private final int[] offsets;
    private int next;
    private int length;

    SourceChunks(int total) {
        if (total < 1 || total > LIMIT) throw new IllegalArgumentException("chunk count");
        pieces = new String[total];
        offsets = new int[total];
    }

    /**
     * Refuses out-of-order, repeated or mismatched chunks; every chunk but the last must add
     * exactly 32,000 chars and the last 0 to 32,000, so 1,600 chunks cap the result at 51,200,000.
     */
    boolean append(int index, int total, String value, int start) {
        int usable = value.length() - start;
        if (index != next || total != pieces.length || index >= total ||
                start < 0 || usable < 0 || usable > SIZE ||
                index + 1 < total && usable != SIZE) return false;
        pieces[next] = value;
        offsets[next++] = start;
        length += usable;
        return true;
    }

    boolean complete() { return next == pieces.length; }

    String join() {
        if (!complete()) throw new IllegalStateException("partial snapshot");
        StringBuilder out = new StringBuilder(length);
        for (int index = 0; index < next; index++) {
            String value = pieces[index];
            out.append(value, offsets[index], value.length());
        }
        return out.toString();
    }
}
