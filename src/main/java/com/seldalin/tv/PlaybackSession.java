/*
 * Tracks a position in a request's URL list. advance moves to the next URL and returns false,
 * leaving the index unchanged, at the last one.
 */
package com.seldalin.tv;

final class PlaybackSession {
    final StreamRequest request;
    private int index;

    PlaybackSession(StreamRequest request) {
        this.request = request;
    }

    String currentUrl() {
        return request.urls.get(index);
    }

    int index() {
        return index;
    }

    boolean advance() {
        if (index + 1 >= request.urls.size()) return false;
        index++;
        return true;
    }
}
