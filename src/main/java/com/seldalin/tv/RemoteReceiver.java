/*
 * Registers this device with the account remote endpoint, then repeatedly fetches commands queued
 * after a cursor and hands each new one to RemoteControl. Each tick sends one request through
 * Transport; the callback parses the reply, updates cursor, hint tokens and status text, then
 * schedules the next tick. The generation counter and stopped flag make callbacks from superseded
 * or cancelled requests do nothing. When LowRam.known() is true, command fetches become long polls
 * that carry stored hint tokens and drive the shared holding flag.
 */
package com.seldalin.tv;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteReceiver {
    /**
     * The result array holds a status code string and then the body; a null array is handled like
     * a network failure.
     */
    interface Transport { void request(boolean pair, String path, WebState.Result<String[]> result); }

    static final long ACTIVE_MS = 60_000, ACTIVE_POLL_MS = 650;
    static final int HOLD_S = 25;
    static final long HELD_MIN_MS = 5000;
    static final long IDLE_LOW_RAM_POLL_MS = 10_000, ACTIVE_LOW_RAM_POLL_MS = 2_000;
    static final long[] SIGNED_OUT_MS = { 5_000, 30_000, 60_000, 120_000, 240_000, 300_000 };
    static final String[] HINTS = { "unlock", "jobs", "sync" };
    private static RemoteReceiver current;
    private static volatile boolean holding;
    private final Handler handler; private final Transport transport;
    private final Runnable tick = this::poll;
    private String device; private long cursor;
    private final Map<String, String> seen = new HashMap<>();
    private boolean stopped;
    private int generation;
    /**
     * Starts one active window in the past, so nextPollMs treats the receiver as idle until a
     * command arrives.
     */
    private long lastCommandAt = -ACTIVE_MS;
    private int authFails;

    RemoteReceiver(Handler handler, Transport transport) { this.handler = handler; this.transport = transport; }

    void start() { current = this; handler.post(tick); }

    void stop() {
        stopped = true;
        handler.removeCallbacks(tick);
        if (current == this) { current = null; holding(false); }
    }
    // Cancels the pending poll and re-registers the device immediately.
    void restart() {
        if (stopped) return;
        generation++;
        handler.removeCallbacks(tick);
        device = null;
        handler.post(tick);
    }
    /**
     * Clamps the count to the table: 1 gives 5000 ms, 3 gives 60000 ms, 0 gives the first entry
     * and 6 or more give 300000 ms.
     */
    static long signedOutDelay(int authFailures) {
        int i = Math.max(0, Math.min(SIGNED_OUT_MS.length - 1, authFailures - 1));
        return SIGNED_OUT_MS[i];
    }
    boolean resting() { return authFails > 0 && !stopped; }
    /**
     * Posting to the handler keeps this on the polling thread; clearing authFails skips any
     * pending sign-out backoff.
     */
    static void wake() {
        RemoteReceiver r = current;
        if (r != null) r.handler.post(() -> { if (!r.stopped) { r.authFails = 0; r.restart(); } });
    }
    static boolean holding() { return holding; }
    private static void holding(boolean on) { if (holding != on) { holding = on; SourcesAdapter.quietChanged(on); } }

    /**
     * Example: device abc, after 7, not held gives /v1/account/remote/abc/commands?after=7; held
     * adds &wait=25 and one parameter per hint whose stored token is 16 lowercase hex digits.
     */
    static String commandsPath(String device, long after, boolean held, Map<String, String> seen) {
        StringBuilder p = new StringBuilder("/v1/account/remote/").append(device).append("/commands?after=").append(after);
        if (!held) return p.toString();
        p.append("&wait=").append(HOLD_S);
        for (String v : HINTS) {
            String s = seen.get(v);
            if (s != null && s.matches("[0-9a-f]{16}")) p.append('&').append(v).append('=').append(s);
        }
        return p.toString();
    }

    private void later(long ms) { if (!stopped) handler.postDelayed(tick, ms); }

    private void poll() {
        if (stopped) return;
        if (!RemoteControl.active()) { device = null; holding(false); later(1000); return; }
        boolean registering = device == null;
        boolean held = !registering && LowRam.known();
        int run = generation; long started = SystemClock.elapsedRealtime();
        String path = registering ? "/v1/account/remote/receiver"
                : commandsPath(device, cursor, held, seen);
        transport.request(registering, path, r -> {
            // A reply from before a restart or stop must not touch device or cursor, which a newer
            // request now owns.
            if (stopped || run != generation) return;
            if (r != null && r.length >= 2 && "200".equals(r[0])) {
                authFails = 0;
                try {
                    // Hints are dispatched only after the whole response parsed successfully.
                    List<String> hinted = new ArrayList<>();
                    boolean progressed = false;
                    if (registering) {
                        JSONObject rv = new JSONObject(r[1]);
                        String d = rv.getString("device_id");
                        if (!d.matches("[A-Za-z0-9_-]{16,100}")) throw new IllegalArgumentException("invalid device");
                        // Hint tokens belong to one device id, so a new id discards them.
                        if (!d.equals(device)) seen.clear();
                        device = d; cursor = Math.max(0, rv.getLong("cursor")); // negative cursors clamp to 0
                    } else {
                        JSONArray arr = new JSONArray(r[1]);
                        // At most 100 entries are handled per reply; cursor stops at the last
                        // applied id, so later commands stay after it.
                        for (int i = 0; i < Math.min(100, arr.length()); i++) {
                            JSONObject c = arr.getJSONObject(i); progressed = true;
                            if ("hint".equals(c.optString("action"))) {
                                String hint = c.optString("hint"), token = c.optString("seen");
                                if (Arrays.asList(HINTS).contains(hint) && token.matches("[0-9a-f]{16}")) {
                                    seen.put(hint, token); hinted.add(hint);
                                }
                                continue;
                            }
                            long id = c.getLong("id");
                            // Ids at or below the cursor are skipped, so a command sent again is
                            // not applied twice.
                            if (id > cursor) {
                                RemoteControl.apply(c); cursor = id;
                                lastCommandAt = SystemClock.elapsedRealtime();
                            }
                        }
                    }
                    // Only a valid, still-current response writes the status back.
                    RemoteControl.status = "Phone remote on: open remote.example/remote on your signed-in phone";
                    long elapsed = SystemClock.elapsedRealtime() - started;
                    // A low-RAM device polls at once after registering; otherwise
                    // nextPollMs(false, …) always yields 650 ms.
                    if (registering) { later(LowRam.known() ? 0 : nextPollMs(false, 0)); }
                    else if (held) {
                        // An empty, quick long poll releases holding; hints or a slow response keep it.
                        if (hinted.isEmpty() && elapsed < HELD_MIN_MS) { if (!progressed) holding(false); } else holding(true);
                        // nextHeldMs gives 0 after progress or a reply taking at least 5000 ms; an
                        // empty reply after 800 ms waits 10000 ms.
                        later(nextHeldMs(progressed, elapsed));
                    }
                    else { holding(false); later(nextPollMs(LowRam.known(), SystemClock.elapsedRealtime() - lastCommandAt)); }
                    for (String hint : hinted) SourcesAdapter.quietHint(hint);
                } catch (Exception e) { device = null; holding(false); // re-register on the next poll
                    RemoteControl.status = "Phone remote unavailable: invalid server response; retrying";
                    later(HELD_MIN_MS); }
            } else {
                device = null; holding(false);
                // Only 401 and 403 grow the sign-out backoff; other failures, including a null
                // reply, retry after HELD_MIN_MS.
                boolean authority = r != null && ("401".equals(r[0]) || "403".equals(r[0]));
                RemoteControl.status = authority
                        ? "Phone remote: sign in or pair this TV with the same account as your phone"
                        : "Phone remote unavailable: check internet; retrying";
                later(authority ? signedOutDelay(++authFails) : HELD_MIN_MS);
            }
        });
    }

    /**
     * 650 ms outside low-RAM mode; otherwise 2000 ms within 60 s of the last command and 10000 ms
     * after, e.g. 90000 ms since gives 10000.
     */
    static long nextPollMs(boolean lowRam, long msSinceLastCommand) {
        return !lowRam ? ACTIVE_POLL_MS
                : msSinceLastCommand > ACTIVE_MS ? IDLE_LOW_RAM_POLL_MS : ACTIVE_LOW_RAM_POLL_MS;
    }

    static long nextHeldMs(boolean progressed, long elapsedMs) {
        return progressed || elapsedMs >= HELD_MIN_MS ? 0 : IDLE_LOW_RAM_POLL_MS;
    }
}
