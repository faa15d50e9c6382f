package com.seldalin.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TtsSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Glue between MainActivity and ConnectionWatchdog: builds the state
 * machine, drives its tick from a Handler, feeds it the page's heartbeat
 * (via HiddenWeb.NetListener) and a JS ping, and applies its decisions
 * to the WebView and the overlay. Also owns the main-thread watchdog
 * that relaunches the app if the main thread stops responding.
 */
final class ConnectionGuard implements ConnectionWatchdog.Host, HiddenWeb.NetListener {

    /** Watchdog thread: log that the main screen stopped responding. */
    static final long MAIN_SLOW_MS = 20000;

    /** Watchdog thread: relaunch the app. */
    static final long MAIN_HUNG_MS = 60000;

    /** Tests can disable the thread; it is off under Robolectric. */
    static boolean mainWatchEnabled = !"robolectric".equals(android.os.Build.FINGERPRINT);

    private final MainActivity activity;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the tick loop; only resume() starts it again.
            if (!resumed || destroyed) return;
            // A dead web component is handled before the bridge check, and the tick still reposts
            // itself afterwards.
            if (activity.web != null && activity.web.dead()) {
                // The web component died: recreate it.
                recreate("The web component stopped: restarting it");
            } else if (activity.web != null && activity.web.bridgeAvailable()) {
                // Connection checks only run once the bridge is available.
                watchdog.tick(SystemClock.elapsedRealtime());
            }
            // Reposts even while the bridge is unavailable, so checks begin on the first tick
            // after it appears.
            activity.handler.postDelayed(this, ConnectionWatchdog.TICK_MS);
        }
    };

    final ConnectionWatchdog watchdog;
    private boolean resumed, destroyed;
    private ConnectivityManager.NetworkCallback netCallback;
    private BroadcastReceiver screenReceiver;
    private MainWatch mainWatch;

    ConnectionGuard(MainActivity activity) {
        this.activity = activity;
        // The watchdog's silence clock starts now, so a page that never answers stalls 45 s after
        // opening.
        this.watchdog = new ConnectionWatchdog(this, SystemClock.elapsedRealtime());
        // destroy() clears this only if it still points here, so a newer guard's registration
        // survives.
        HiddenWeb.net = this;
        ConnLog.add(activity, "SeldaLin 3.5.14 opened");

        // Network changes reach the watchdog on the main thread.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    activity.handler.post(() -> {
                        // Posted work can run after destroy(), hence the check inside the lambda.
                        if (!destroyed) watchdog.networkAvailable(SystemClock.elapsedRealtime());
                    });
                }

                @Override public void onLost(Network network) {
                    activity.handler.post(() -> {
                        // Only reported when no active network remains, so losing one network
                        // while another is active is not a loss.
                        if (!destroyed && !online(activity)) {
                            watchdog.networkLost(SystemClock.elapsedRealtime());
                        }
                    });
                }
            };
            if (cm != null) {
                cm.registerDefaultNetworkCallback(netCallback);
            } else {
                // A null callback tells destroy() there is nothing to unregister.
                netCallback = null;
            }
        } catch (RuntimeException ignored) {
            netCallback = null;
        }

        // Screen off / back on / screensaver go into the log; waking up
        // restarts the polls.
        screenReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // String.valueOf turns a null action into "null", which matches none of the
                // branches below.
                String action = String.valueOf(intent.getAction());
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    ConnLog.add(activity, "TV screen off");
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    ConnLog.add(activity, "TV screen on");
                    kick();
                } else if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
                    ConnLog.add(activity, "Screensaver started");
                } else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                    ConnLog.add(activity, "Screensaver stopped");
                    kick();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        try {
            activity.registerReceiver(screenReceiver, filter);
        } catch (RuntimeException ignored) {
            // A null receiver tells destroy() there is nothing to unregister.
            screenReceiver = null;
        }

        if (mainWatchEnabled) {
            mainWatch = new MainWatch(activity);
            mainWatch.start();
        }
    }

    /** False only when there is definitely no active network. Being unsure
     *  means online. */
    static boolean online(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.getActiveNetwork() == null) return false;
        } catch (RuntimeException ignored) {
        }
        return true;
    }

    /** Restarts the polls after the screen wakes up. */
    private void kick() {
        if (!resumed || destroyed || activity.web == null) return;
        activity.web.restartPolls();
    }

    void resume() {
        resumed = true;
        // Written on the main thread and read by the watch thread; the field is volatile for that.
        if (mainWatch != null) mainWatch.visible = true;
        watchdog.visible(true, SystemClock.elapsedRealtime());
        // Removing first keeps repeated resume() calls from running two tick loops.
        activity.handler.removeCallbacks(tick);
        activity.handler.postDelayed(tick, ConnectionWatchdog.TICK_MS);
    }

    void pause() {
        resumed = false;
        if (mainWatch != null) mainWatch.visible = false;
        activity.handler.removeCallbacks(tick);
        watchdog.visible(false, SystemClock.elapsedRealtime());
    }

    /** Android warned that memory is getting low. */
    void trim(int level) {
        // Logs RUNNING_LOW, RUNNING_CRITICAL, MODERATE and COMPLETE; skips RUNNING_MODERATE,
        // UI_HIDDEN and BACKGROUND.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                && level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            ConnLog.add(activity, "Low memory warning from Android (level " + level + ")");
        }
    }

    void lowMemory() {
        ConnLog.add(activity, "Low memory warning from Android");
    }

    void destroy() {
        // Set first so callbacks and posts already queued do nothing.
        destroyed = true;
        activity.handler.removeCallbacks(tick);
        if (HiddenWeb.net == this) HiddenWeb.net = null;
        if (mainWatch != null) {
            mainWatch.quit = true;
            // The interrupt cuts the thread's sleep short; it sees quit and exits.
            mainWatch.interrupt();
        }
        try {
            if (netCallback != null) {
                ConnectivityManager cm = (ConnectivityManager)
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(netCallback);
            }
        } catch (RuntimeException ignored) {
        }
        try {
            if (screenReceiver != null) activity.unregisterReceiver(screenReceiver);
        } catch (RuntimeException ignored) {
        }
    }

    private void recreate(String reason) {
        ConnLog.add(activity, reason);
        activity.recreateWeb();
    }

    // ------------------------------------------------------ heartbeat feed and Host interface

    @Override public void ok() {
        if (!destroyed) watchdog.ok(SystemClock.elapsedRealtime());
    }

    @Override public void fail(String reason) {
        if (!destroyed) watchdog.fail(SystemClock.elapsedRealtime(), reason);
    }

    @Override public void restartPolls() {
        if (activity.web != null) activity.web.restartPolls();
    }

    @Override public void networkRestored() {
        // Let the Guide retry now that the network is back.
        if (activity.guide != null) activity.guide.onNetworkRestored();
    }

    @Override public boolean resting() {
        return activity.web != null && activity.web.pollsResting();
    }

    @Override public void reloadBridge(boolean recreate) {
        if (activity.web == null) return;
        if (recreate) {
            activity.recreateWeb();
        } else {
            activity.web.refresh();
        }
    }

    @Override public void ping(Runnable done) {
        // The reply value is ignored; any answer counts.
        if (activity.web != null) activity.web.ping(reply -> done.run());
    }

    @Override public void reconnecting(boolean show, String why) {
        TextView pill = activity.netPill;
        if (pill == null) return;
        if (!show) {
            pill.setVisibility(View.GONE);
            return;
        }
        // "Offline" only when the network is known to be gone.
        boolean offline = "no network".equals(why);
        String msg = offline
                ? "\u25cf Offline"
                : "\u25cf Reconnecting\u2026";
        // Update the pill only when it really changes, so screen readers
        // don't announce unchanged text again.
        if (pill.getVisibility() == View.VISIBLE && msg.contentEquals(pill.getText())) return;
        if (pill.getVisibility() != View.VISIBLE) {
            // A hidden pill has its live region off while its text is set; it is switched on only
            // after the new text is in place.
            pill.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        }
        SpannableString text = new SpannableString(msg);
        // Color only the bullet.
        int color = offline ? 0xFFFFC24D : 0xFF62E6FF;
        // Range 0..1 covers only the leading bullet character.
        text.setSpan(new ForegroundColorSpan(color), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // What screen readers speak instead of the bullet text.
        String spoken = offline
                ? "Offline. Check the TV\u2019s network settings."
                : "Reconnecting to SeldaLin.";
        // Covers the whole message, so screen readers speak this sentence instead of the visible
        // text.
        text.setSpan(new TtsSpan.TextBuilder(spoken).build(), 0, msg.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pill.setText(text);
        // Announce the change.
        pill.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        pill.setVisibility(View.VISIBLE);
    }

    @Override public void log(String message) {
        ConnLog.add(activity, message);
    }

    @Override public boolean busy() {
        return SourcesAdapter.busy();
    }

    // ------------------------------------------------------ main watchdog

    /** Relaunch the app: schedules LaunchActivity 1.5 s from now and kills
     *  this process. */
    static void relaunch(Context ctx) {
        try {
            // CANCEL_CURRENT replaces any earlier pending relaunch; IMMUTABLE is required for
            // PendingIntents on recent Android.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0x359,
                    new Intent(ctx, LaunchActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // ELAPSED_REALTIME does not wake the device; if it is asleep the relaunch fires on
                // the next wake.
                am.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1500, pi);
            }
        } catch (RuntimeException ignored) {
        }
        // The process is killed even if scheduling failed, in which case nothing relaunches it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Main-thread watchdog: while the main screen is visible it posts a beat
     * to the main thread every 5 s. After 20 s without one it logs a warning
     * once; after 60 s it relaunches the app.
     */
    static final class MainWatch extends Thread {
        private final MainActivity activity;
        private final Context app;
        volatile boolean visible;
        volatile boolean quit;
        private volatile long beat;
        private volatile boolean posted;

        MainWatch(MainActivity activity) {
            super("SeldaLin-main-watch");
            // A daemon thread does not hold up process exit.
            setDaemon(true);
            this.activity = activity;
            // The application context outlives the activity, for logging and relaunch.
            this.app = activity.getApplicationContext();
            // uptimeMillis stops in deep sleep, so time asleep never counts as a hang.
            this.beat = SystemClock.uptimeMillis();
        }

        @Override public void run() {
            boolean warned = false;
            while (!quit) {
                try {
                    sleep(ConnectionWatchdog.TICK_MS);
                } catch (InterruptedException e) {
                    // An interrupt without quit just starts the next check early.
                    if (quit) return;
                }
                long now = SystemClock.uptimeMillis();

                // Only supervise while the main screen is visible.
                if (!visible) {
                    // Time spent hidden must not count as lateness when the screen comes back.
                    beat = now;
                    posted = false;
                    warned = false;
                    continue;
                }
                // At most one beat is queued, so a blocked main thread does not pile up posts; the
                // main thread clears the flag.
                if (!posted) {
                    posted = true;
                    activity.handler.post(() -> {
                        beat = SystemClock.uptimeMillis();
                        posted = false;
                    });
                }
                // Checks run every 5 s: with the last beat at 0 s, the warning logs at the 20 s
                // check and the relaunch at the 60 s check.
                long late = now - beat;
                if (late < MAIN_SLOW_MS) {
                    warned = false;
                    continue;
                }
                if (!warned) {
                    warned = true;
                    ConnLog.add(app, "Screen stopped responding for " + ConnectionWatchdog.secs(late));
                }
                // visible and quit are read again because the main thread may have changed them
                // during this pass.
                if (late >= MAIN_HUNG_MS && visible && !quit) {
                    // Restart the whole process.
                    ConnLog.add(app, "Still not responding after " +
                            ConnectionWatchdog.secs(late) + ": restarting SeldaLin");
                    relaunch(app);
                    return;
                }
            }
        }
    }
}
