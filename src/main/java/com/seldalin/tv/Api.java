/*
 * Declares the data calls the app makes for channels, movies, the guide, local context and
 * patches, together with the result types they return. Callers reach the active implementation
 * through get(), which reads the volatile HOLDER.api. That field starts as an HttpApi and can be
 * swapped, and other threads see the new value. Default methods supply an empty schedule map, a
 * zero status and a movie call that runs request.check() before delegating.
 */
package com.seldalin.tv;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

interface Api {
    /**
     * Holds one page of results: hasMore tells the caller whether to ask again at a larger offset,
     * and total is the full count.
     */
    final class Page<T> {
        final List<T> items;
        final boolean hasMore;
        final int total;

        Page(List<T> items, boolean hasMore, int total) {
            this.items = items;
            this.hasMore = hasMore;
            this.total = total;
        }
    }

    /**
     * Mutable query with defaults of a 4-hour window, 60 channels per page, offset 0 and empty
     * filter strings.
     */
    final class GuideQuery {
        String category = "";
        String country = "";
        String languages = "";
        List<Integer> ids;
        int offset;
        int hours = 4;
        int limit = 60;
        long startMs;
        boolean scheduleOnly;
        boolean showAll;
    }

    final class GuidePage {
        final List<Models.Channel> items;
        final boolean hasMore;
        final int total;
        final int scheduledCount;
        final int hiddenCount;
        final long windowStartMs;
        final long windowEndMs;

        GuidePage(List<Models.Channel> items, boolean hasMore, int total,
                int scheduledCount, int hiddenCount, long windowStartMs, long windowEndMs) {
            this.items = items;
            this.hasMore = hasMore;
            this.total = total;
            this.scheduledCount = scheduledCount;
            this.hiddenCount = hiddenCount;
            this.windowStartMs = windowStartMs;
            this.windowEndMs = windowEndMs;
        }

        /**
         * Returns -1 when the share cannot be computed and caps the result at 1; for example, 45
         * scheduled of 60 gives 0.75, and 70 of 60 gives 1.
         */
        double scheduledShare() {
            if (total <= 0 || scheduledCount < 0) return -1;
            return Math.min(1, (double) scheduledCount / total);
        }
    }

    Page<Models.Channel> timeline(String category, String country, List<Integer> favorites,
                                  boolean scheduleOnly, int offset, int limit) throws IOException;

    Page<Models.Movie> movies(String category, String country, String languages,
                              int offset, int limit) throws IOException;

    /** Checks the request before delegating to the plain overload. */
    default Page<Models.Movie> movies(String category, String country, String languages,
                                      int offset, int limit, MovieRequest request) throws IOException {
        // check() runs before the plain overload, so anything it throws stops the request before
        // any fetch.
        request.check();
        return movies(category, country, languages, offset, limit);
    }

    Models.LocalContext localContext(String country, String languages) throws IOException;

    GuidePage guide(GuideQuery query) throws IOException;

    /** Schedules for a channel directory, keyed by channel id; empty by default. */
    default Map<Integer, List<Models.Programme>> directorySchedules(List<Integer> ids, int hours)
            throws IOException {
        return Collections.emptyMap();
    }

    JSONObject patch(int patchId) throws IOException;

    default int status(String channelName) {
        return 0;
    }

    /** Swappable holder for the active implementation. */
    final class Holder {
        /**
         * Volatile so that a replacement assigned on one thread is seen by get() on others.
         */
        volatile Api api = new HttpApi();
    }

    Holder HOLDER = new Holder();

    static Api get() {
        return HOLDER.api;
    }
}
