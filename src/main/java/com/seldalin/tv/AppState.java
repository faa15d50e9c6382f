/*
 * Keeps the app's local state in one private SharedPreferences file. Recent channels are stored as
 * a JSON array, movie resume entries as a JSON object keyed by movie id, and favorites and queued
 * web ops as comma-separated strings, next to plain preference flags. Each mutator reads the
 * stored value, rebuilds it and writes it back. Most writes use apply(), which is asynchronous;
 * update attempts and the autoplay guard use commit(). Stored JSON that cannot be parsed is read
 * as empty.
 */
package com.seldalin.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locally persisted state: recent channels, movie resume positions, cached
 * favorites, the queued web ops and viewer preferences.
 */
final class AppState {
    private static final String FILE = "seldalin_state";
    /**
     * Upper bound on the recent-channel list kept by rememberChannel.
     */
    static final int MAX_RECENT = 20;
    /**
     * Upper bound on resume entries; trimMovies evicts the oldest above this.
     */
    static final int MAX_MOVIES = 30;

    private final SharedPreferences prefs;

    AppState(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // ── Recents ────────────────────────────────────────────────────────────

    void rememberChannel(Models.Channel channel) {
        // Puts the channel first, drops any older copy with the same id and caps the list at 20;
        // for example, recents [A, B, C] with B remembered becomes [B, A, C].
        List<Models.Channel> recent = recentChannels();
        List<Models.Channel> updated = new ArrayList<>();
        updated.add(channel);
        for (Models.Channel item : recent) {
            if (item.id == channel.id || updated.size() >= MAX_RECENT) continue;
            updated.add(item);
        }
        JSONArray array = new JSONArray();
        try {
            for (Models.Channel item : updated) {
                array.put(item.toJson());
            }
        } catch (JSONException ignored) {
            // If any channel fails to serialize, nothing is written and the stored list stays as
            // it was.
            return;
        }
        prefs.edit().putString("recent_channels", array.toString()).apply();
    }

    List<Models.Channel> recentChannels() {
        List<Models.Channel> result = new ArrayList<>();
        try {
            // Stored text that cannot be parsed gives an empty list, and entries that fromJson
            // turns into null are skipped.
            JSONArray array = new JSONArray(prefs.getString("recent_channels", "[]"));
            for (int i = 0; i < array.length(); i++) {
                Models.Channel channel = Models.Channel.fromJson(array.optJSONObject(i));
                if (channel != null) result.add(channel);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    Models.Channel lastChannel() {
        List<Models.Channel> recent = recentChannels();
        return recent.isEmpty() ? null : recent.get(0);
    }

    // ── Movie resume list ────────────────────────────────────────────────

    void saveMoviePosition(Models.Movie movie, long posMs, long durMs) {
        // Removing the entry first means it is either replaced with the new position or dropped
        // entirely.
        JSONObject all = movieStore();
        all.remove(movie.id);
        // Only keep positions past 20 s and not within the last 30 s.
        boolean nearEnd = durMs > 0 && posMs > durMs - 30000;
        // For example, with a 6,000,000 ms duration, a position of 5,980,000 is within 30 s of the
        // end and is dropped, as is a position of 15,000; when the duration is 0 or less, only the
        // 20 s rule applies.
        if (posMs >= 20000 && !nearEnd) {
            try {
                all.put(movie.id, new JSONObject()
                        .put("movie", movie.toJson())
                        .put("pos", posMs)
                        .put("dur", durMs)
                        .put("at", System.currentTimeMillis()));
            } catch (JSONException ignored) {
                return;
            }
        }
        // Trimming runs after every save, so the store never grows past MAX_MOVIES.
        trimMovies(all);
        prefs.edit().putString("movies", all.toString()).apply();
    }

    long moviePosition(String id) {
        JSONObject all = movieStore();
        JSONObject saved = all.optJSONObject(id);
        // Returns 0, meaning start from the beginning, when the movie has no saved entry.
        return saved == null ? 0 : saved.optLong("pos", 0);
    }

    void clearMovie(String id) {
        JSONObject all = movieStore();
        all.remove(id);
        prefs.edit().putString("movies", all.toString()).apply();
    }

    List<Models.Movie> moviesInProgress() {
        JSONObject all = movieStore();
        List<JSONObject> entries = new ArrayList<>();
        Iterator<String> keys = all.keys();
        while (keys.hasNext()) {
            JSONObject entry = all.optJSONObject(keys.next());
            if (entry != null) entries.add(entry);
        }
        // Newest first, by the "at" time stamped when the position was saved.
        entries.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
        List<Models.Movie> result = new ArrayList<>();
        for (JSONObject entry : entries) {
            Models.Movie movie = Models.Movie.parse(entry.optJSONObject("movie"));
            if (movie != null) result.add(movie);
        }
        return result;
    }

    private JSONObject movieStore() {
        try {
            return new JSONObject(prefs.getString("movies", "{}"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Each pass evicts the entry with the smallest "at", and values that are not objects count as
     * 0, so they go first. It usually runs once, because saves add one entry at a time.
     */
    private static void trimMovies(JSONObject all) {
        while (all.length() > MAX_MOVIES) {
            String oldest = null;
            long oldestAt = Long.MAX_VALUE;
            Iterator<String> keys = all.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                long at = all.optJSONObject(key) == null ? 0 : all.optJSONObject(key).optLong("at");
                if (at < oldestAt) {
                    oldestAt = at;
                    oldest = key;
                }
            }
            all.remove(oldest);
        }
    }

    // ── Favorites and web-op outbox ──────────────────────────────────────

    void cacheFavorites(List<Integer> ids) {
        // A FavoriteList carries a precomputed cache string, which is used as it is instead of
        // being encoded again.
        String value = ids instanceof FavoriteList
                ? ((FavoriteList) ids).cacheValue
                : favoriteCacheValue(ids);
        prefs.edit().putString("favorites", value).apply();
    }

    /** Comma-separated encoding of at most the first 2000 ids. */
    static String favoriteCacheValue(List<Integer> ids) {
        StringBuilder b = new StringBuilder();
        // Only the first 2000 ids are written; any later ids are not stored.
        int limit = Math.min(ids.size(), 2000);
        for (int i = 0; i < limit; i++) {
            if (i > 0) b.append(',');
            b.append(ids.get(i));
        }
        return b.toString();
    }

    List<Integer> cachedFavorites() {
        List<Integer> result = new ArrayList<>();
        String value = prefs.getString("favorites", "");
        // An empty stored value splits into one empty part, which is skipped, so the result is an
        // empty list; parts that are not numbers are skipped as well.
        for (String part : value.split(",")) {
            try {
                if (!part.isEmpty()) result.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    void queueFavorite(int channelId, boolean favorited) {
        List<Integer> ids = cachedFavorites();
        // Removing by Integer value, not by index, drops the id wherever it is, so a re-favorited
        // channel moves to the end.
        ids.remove(Integer.valueOf(channelId));
        if (favorited) ids.add(channelId);
        cacheFavorites(ids);
        // The change goes both into the local cache and into the outbox as "fav+id" or "fav-id".
        queueOp((favorited ? "fav+" : "fav-") + channelId);
    }

    void queueRecent(int channelId) {
        queueOp("recent" + channelId);
    }

    private void queueOp(String op) {
        String value = prefs.getString("web_ops", "");
        String[] parts = value.isEmpty() ? new String[0] : value.split(",");
        // Keep only the last 60 queued ops before appending the new one.
        StringBuilder b = new StringBuilder();
        // Keeps the newest 60 stored ops and then appends one, so at most 61 are stored; for
        // example, 70 stored ops keep ops 10 to 69, and the new op follows them.
        int start = Math.max(0, parts.length - 60);
        for (int i = start; i < parts.length; i++) b.append(parts[i]).append(',');
        b.append(op);
        prefs.edit().putString("web_ops", b.toString()).apply();
    }

    List<String> takeWebOps() {
        String value = prefs.getString("web_ops", "");
        // The outbox is cleared as soon as it is read, so the caller owns the returned ops from
        // then on.
        prefs.edit().remove("web_ops").apply();
        List<String> ops = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.isEmpty()) ops.add(part);
        }
        return ops;
    }

    // ── Preferences ──────────────────────────────────────────────────────

    boolean startWithLastChannel() {
        return prefs.getBoolean("start_last", true);
    }

    void setStartWithLastChannel(boolean enabled) {
        prefs.edit().putBoolean("start_last", enabled).apply();
    }

    PictureMode pictureMode() {
        // The global mode defaults to FIT when nothing is stored.
        return PictureMode.fromKey(prefs.getString("picture_mode", PictureMode.FIT.key));
    }

    void setPictureMode(PictureMode mode) {
        if (mode == null) mode = PictureMode.FIT;
        prefs.edit().putString("picture_mode", mode.key).apply();
    }

    /** Per-channel picture mode; FIT when none is stored. */
    PictureMode pictureMode(int channelId) {
        return PictureMode.fromKey(prefs.getString("picture_" + channelId, PictureMode.FIT.key));
    }

    void setPictureMode(int channelId, PictureMode mode) {
        SharedPreferences.Editor editor = prefs.edit();
        // FIT is the default, so storing it just removes the per-channel key.
        if (mode == null || mode == PictureMode.FIT) {
            editor.remove("picture_" + channelId);
        } else {
            editor.putString("picture_" + channelId, mode.key);
        }
        editor.apply();
    }

    boolean lastGuideTabIsList() {
        return prefs.getBoolean("guide_tab_list", false);
    }

    void setLastGuideTabIsList(boolean isList) {
        prefs.edit().putBoolean("guide_tab_list", isList).apply();
    }

    boolean guideScheduleOnly() {
        return prefs.getBoolean("guide_schedule_only", false);
    }

    void setGuideScheduleOnly(boolean scheduleOnly) {
        prefs.edit().putBoolean("guide_schedule_only", scheduleOnly).apply();
    }

    /** Cached local context, or null if never detected or older than a day. */
    Models.LocalContext localContext() {
        long at = prefs.getLong("local_at", 0);
        // The cache expires after 86,400,000 ms, which is 24 hours, counted from the last
        // cacheLocalContext call.
        if (at == 0 || System.currentTimeMillis() - at > 24L * 60 * 60 * 1000) return null;
        if (!prefs.contains("local_country")) return null;
        List<String> langs = new ArrayList<>();
        for (String lang : prefs.getString("local_languages", "").split(",")) {
            if (!lang.isEmpty()) langs.add(lang);
        }
        return new Models.LocalContext(prefs.getString("local_country", ""), langs);
    }

    void cacheLocalContext(Models.LocalContext context) {
        // All three keys are written in one edit; languages are read back by splitting on commas.
        prefs.edit()
                .putString("local_country", context.country)
                .putString("local_languages", context.languagesParam())
                .putLong("local_at", System.currentTimeMillis())
                .apply();
    }

    boolean myTvNudgeDone() {
        return prefs.getBoolean("mytv_nudge_done", false);
    }

    void setMyTvNudgeDone(boolean done) {
        prefs.edit().putBoolean("mytv_nudge_done", done).apply();
    }

    boolean backToTopHintShown() {
        return prefs.getBoolean("guide_back_top_hint_shown", false);
    }

    void setBackToTopHintShown(boolean shown) {
        prefs.edit().putBoolean("guide_back_top_hint_shown", shown).apply();
    }

    long updateCheckedAt() {
        return prefs.getLong("update_checked_at", 0);
    }

    void setUpdateCheckedAt(long timestamp) {
        prefs.edit().putLong("update_checked_at", timestamp).apply();
    }

    int updateLaterCode() {
        return prefs.getInt("update_later_code", 0);
    }

    void setUpdateLaterCode(int code) {
        prefs.edit().putInt("update_later_code", code).apply();
    }

    int updateAttemptCode() {
        return prefs.getInt("update_attempt_code", 0);
    }

    int updateAttemptCount() {
        return prefs.getInt("update_attempt_count", 0);
    }

    void recordUpdateAttempt(int code) {
        // Counts consecutive attempts for the same code, and a different code resets the count;
        // for example, code 27 twice gives 2, and then code 28 gives 1.
        int count = updateAttemptCode() == code ? updateAttemptCount() + 1 : 1;
        // commit() writes synchronously, so the count is on disk before this method returns.
        prefs.edit().putInt("update_attempt_code", code).putInt("update_attempt_count", count).commit();
    }

    void clearUpdateAttempt() {
        prefs.edit().remove("update_attempt_code").remove("update_attempt_count").commit();
    }

    boolean autoplayGuard() {
        return prefs.getBoolean("autoplay_guard", false);
    }

    void setAutoplayGuard(boolean enabled) {
        // Also written with commit(), so the flag is saved before the call returns.
        prefs.edit().putBoolean("autoplay_guard", enabled).commit();
    }
}
