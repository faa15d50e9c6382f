package com.seldalin.tv;

/**
 * State machine that decides when the connection to SeldaLin has really died.
 *
 * Pure logic: the clock, the ping and every effect come in through Host.
 *
 * On silence it escalates: first it restarts the polls, then it reloads the
 * bridge page, retrying with a growing, capped backoff. A JS ping that gets
 * no answer reloads the page; the second time in a row it recreates the web
 * component.
 */
final class ConnectionWatchdog {

    /** How often the guard calls tick(). Also the ping cadence. */
    static final long TICK_MS = 5000;

    /** No ok() for this long: the streams are dead, restart them. */
    static final long STALL_MS = 45000;

    /** After the first restart, if it still has not answered in 30s, reload. */
    static final long RELOAD_AFTER_MS = 30000;

    /** Cap for the backoff between bridge reloads. */
    static final long MAX_BACKOFF_MS = 5 * 60 * 1000;

    /** The JS ping must answer within this. Longer means the page is hung. */
    static final long JS_HUNG_MS = 30000;

    /** Consecutive failures before the "Reconnecting" pill appears. */
    static final int FAILS_SHOWN = 3;

    interface Host {
        /** Reload (or recreate) the bridge page because it looks dead. */
        void reloadBridge(boolean recreate);

        /** Restart both poll streams. */
        void restartPolls();

        /** The network came back. */
        default void networkRestored() {}

        /** True while the polls rest on purpose; silence is then no stall. */
        default boolean resting() { return false; }

        /** True while the sources are loading; connection checks wait. */
        default boolean busy() { return false; }

        /** Ping the page; onReply runs when it answers. */
        void ping(Runnable onReply);

        /** "no network" when the cause is known, else "" while retrying. */
        void reconnecting(boolean visible, String why);

        /** One line for the connection log. */
        void log(String message);
    }

    private final Host host;

    private long lastOk;
    private int fails;
    /** 0 = healthy, 1 = restart sent, 2 = bridge reloaded. */
    private int stage;
    private long stageAt;
    /** When the current stage began, for the log message. */
    private long stageStart;
    /**
     * Waits between reloads: 30 s after the restart, then 30, 60, 120, 240, then 300 s each time.
     */
    private long backoff = RELOAD_AFTER_MS;

    private int jsReloads;
    private boolean pingPending;
    private long pingSentAt;
    private int pingSeq;

    private boolean visible;
    private boolean online = true;
    private boolean shown;
    private boolean busyLogged;
    private String shownWhy = "";
    /** Stamped on hide so the log can say how long we were away. */
    private long hiddenAt;

    ConnectionWatchdog(Host host, long now) {
        this.host = host;
        this.lastOk = now;
    }

    boolean showing() {
        return shown;
    }

    int stage() {
        return stage;
    }

    /** The main screen went on screen or off. */
    void visible(boolean visible, long now) {
        // Repeated calls with the same value do nothing.
        if (visible == this.visible) return;
        this.visible = visible;
        if (!visible) {
            hiddenAt = now;
            // A ping left unanswered while hidden must not count as a hung page later.
            pingPending = false;
            show(false, "");
            host.log("Left the main screen");
            return;
        }
        host.log("Main screen back" +
                (hiddenAt > 0 ? " after " + secs(now - hiddenAt) : "") + ": reconnecting");
        // Start fresh: the ticks after this decide whether anything is still
        // broken.
        lastOk = now;
        fails = 0;
        stage = 0;
        backoff = RELOAD_AFTER_MS;
        pingPending = false;
        host.restartPolls();
    }

    void networkLost(long now) {
        // A repeated loss report is ignored.
        if (!online) return;
        online = false;
        host.log("Network lost");
        // Show the real reason. Off the main screen this only sets the flag.
        if (visible) show(true, "no network");
    }

    void networkAvailable(long now) {
        if (online) return;
        online = true;
        host.log("Network back: reconnecting");
        host.networkRestored();
        // Off screen only the flag changes; visible(true) restarts the polls later.
        if (!visible) return;
        host.restartPolls();
        // Start the clock: the network coming back is not the bridge coming
        // back.
        stage = 1;
        stageAt = now;
        stageStart = now;
        show(true, "");
    }

    /** A successful poll. */
    void ok(long now) {
        lastOk = now;
        // Logs only if the pill was up or a recovery was under way.
        if (fails >= FAILS_SHOWN || stage > 0) {
            host.log("Connected again" +
                    (stage > 0 ? " after " + secs(now - stageStart) : ""));
        }
        fails = 0;
        stage = 0;
        backoff = RELOAD_AFTER_MS;
        show(false, "");
    }

    /** A failed poll. */
    void fail(long now, String why) {
        fails++;
        // == logs once per run of failures; ok() and a return to the main screen reset the count.
        if (fails == FAILS_SHOWN) {
            host.log("Can't reach SeldaLin (" + why + "), retrying");
            // Only the main screen shows the pill.
            if (visible) show(true, online ? "" : "no network");
        }
    }

    /** Called every TICK_MS. Drives the ping and, on silence, the escalation. */
    void tick(long now) {
        if (!visible) return;

        // Loading sources is not a hang: hold the clocks without using up
        // recovery steps.
        if (host.busy()) {
            if (!busyLogged) {
                busyLogged = true;
                host.log("Loading your sources: connection checks wait until it finishes");
            }
            // Holding the clocks while busy also restarts the backoff wait once loading ends.
            pingPending = false;
            lastOk = now;
            if (stage > 0) stageAt = now;
            return;
        }
        busyLogged = false;

        // 1. The JS ping: an unanswered one means the page is hung.
        if (pingPending) {
            if (now - pingSentAt >= JS_HUNG_MS) {
                // Reload the page first; the second time in a row recreate the
                // web component.
                pingPending = false;
                // Counts hangs in a row; a ping reply or a recreate resets it.
                boolean recreate = ++jsReloads >= 2;
                host.log("Page not responding for " + secs(now - pingSentAt) +
                        (recreate ? ": restarting the web component" : ": reloading it"));
                show(true, "");
                host.reloadBridge(recreate);
                if (recreate) jsReloads = 0;
                // Only ok() brings the stage back to zero.
                if (stage == 0) stageStart = now;
                stage = 2;
                stageAt = now;
                return;
            }
        } else {
            pingPending = true;
            pingSentAt = now;
            // The sequence number makes a late reply to an abandoned ping leave the newer ping
            // pending.
            final int seq = ++pingSeq;
            // A reply to the latest ping clears the pending state and the
            // reload count.
            host.ping(() -> {
                if (seq == pingSeq) {
                    pingPending = false;
                    jsReloads = 0;
                }
            });
        }

        // Without a network nothing can answer and every restart is wasted.
        if (!online) return;

        // While the polls rest on purpose, silence is not a stall.
        if (stage == 0 && host.resting()) lastOk = now;

        // 2. No successful poll for a while: the streams have stopped working.
        long silent = now - lastOk;
        if (stage == 0) {
            // With 5 s ticks, the stall is noticed on the first tick at least 45 s after the last
            // ok().
            if (silent < STALL_MS) return;
            host.log("No reply from SeldaLin for " + secs(silent) + ": restarting connection");
            host.restartPolls();
            stage = 1;
            stageAt = now;
            stageStart = now;
            show(true, "");
            return;
        }

        // 3. The stream restart did not help: reload the page, with backoff.
        if (now - stageAt < (stage == 1 ? RELOAD_AFTER_MS : backoff)) return;
        // Doubled after the wait, so the wait just passed used the old value.
        if (stage >= 2) backoff = Math.min(MAX_BACKOFF_MS, backoff * 2);
        stage = 2;
        stageAt = now;
        host.log("Still no reply after " + secs(now - stageStart) + ": reloading the connection page");
        host.reloadBridge(false);
        show(true, "");
    }

    private void show(boolean shown, String why) {
        // The host hears only real changes in visibility or reason.
        if (shown == this.shown && why.equals(shownWhy)) return;
        this.shown = shown;
        this.shownWhy = why;
        host.reconnecting(shown, why);
    }

    /** Formats a duration for the log. */
    static String secs(long ms) {
        // Example: 119999 ms gives "119 s", 125000 ms "2 min", 7500000 ms "2 h 5 min"; negatives
        // give "0 s".
        long s = Math.max(0, ms / 1000);
        if (s < 120) return s + " s";
        long m = s / 60;
        if (m < 120) return m + " min";
        return (m / 60) + " h " + (m % 60) + " min";
    }
}
