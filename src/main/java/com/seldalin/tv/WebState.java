/*
 * Asynchronous access to the web account state; every query answers through a Result callback. The
 * defaults let an implementation without a page bridge report a successful ping, no groups and
 * failed group edits.
 */
package com.seldalin.tv;

import java.util.List;

import org.json.JSONObject;

interface WebState {

    void account(Result<JSONObject> r);
    void emailLink(String email, Result<Boolean> r);
    void logout(Result<Boolean> r);
    void favorites(Result<List<Integer>> r);
    void pushRecent(int streamId);
    void refresh();
    void destroy();

    interface Result<T> { void done(T value); }

    default boolean dead() { return false; }

    default boolean bridgeAvailable() { return false; }

    default void ping(Result<Boolean> r) { r.done(true); }

    /**
     * Passes null when the fetch failed or the list equals known, and passes the fresh list
     * otherwise.
     */
    default void changedFavorites(List<Integer> known, Result<List<Integer>> r) {
        favorites(fresh -> r.done(fresh == null || fresh.equals(known) ? null : fresh));
    }

    default void myGroups(Result<MyGroups> r) { r.done(MyGroups.EMPTY); }

    default void setGroupRef(String groupId, String ref, boolean add, Result<Boolean> r) {
        // A null callback is accepted and simply skipped.
        if (r != null) r.done(false);
    }

    default boolean pollsResting() { return false; }

    default void restartPolls() {}

    void setFavorite(int streamId, boolean favorite, Result<Boolean> r);
}
