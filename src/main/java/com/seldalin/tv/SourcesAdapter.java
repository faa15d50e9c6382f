/*
 * Holds the TV's decrypted private channel model in static state, keeps it in sync through a
 * hidden WebView bridge, and answers the channel, category, guide, search and playback queries
 * built on it. A sync runs as follows: refresh asks the bridge for a "pull" through call(), which
 * injects a script and gets its result back through the transport; acceptAsync builds a Prepared
 * model off the main thread; install swaps it in; receipt confirms the revision with the bridge.
 * The counters epoch and dataEpoch are captured before each asynchronous step, and any callback
 * whose captured value is stale is dropped. The flags refreshing, deleting and refreshPending keep
 * at most one sync in flight and queue the next. Readers go through index(), which caches the
 * filtered rows and lookup maps until the model, the adult opt-in, the rule preferences or the
 * health version changes. attach and bridgeReady prepare the state, foreground and scheduleSync
 * drive periodic work, and destroy and clear tear it down.
 */
package com.seldalin.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.datasource.DataSource;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through static members and nested types; nothing here creates an instance.
 */
final class SourcesAdapter {
    static final boolean ENABLED = true;
    /**
     * Debounce delay: each bridge notification restarts this timer in scheduleReload, so a burst
     * of notifications leads to a single snapshot reload.
     */
    static final long RELOAD_MS = 3000;
    /**
     * How long headerStatus shows "Updated" after a pull installs a revision different from the
     * one that was shown before.
     */
    static final long UPDATED_MS = 8000;
    /**
     * SYNC_INTERVAL_MS is the gap between forced periodic refreshes. AGENT_IDLE_MS is the time
     * without input before the agent is told it is idle. BUSY_MAX_MS is the longest a large bridge
     * call keeps busy() true if busyDone is never reached.
     */
    static final long SYNC_INTERVAL_MS = 15 * 60 * 1000,
        AGENT_IDLE_MS = 60 * 1000,
        BUSY_MAX_MS = 120 * 1000;
    /**
     * IDLE_MS is the time without input before "merge" is requested, once per process.
     * QUIET_BACKSTOP_MS is the longest gap between checkSyncRequest polls in light mode when no
     * sync hint has arrived.
     */
    static final long IDLE_MS = 3 * 60 * 1000,
        QUIET_BACKSTOP_MS = 5 * 60 * 1000;
    /**
     * Category id prefix. The bare prefix selects every private row; the prefix followed by
     * "<sourceId>:<group>" selects one source group.
     */
    static final String MY_CATEGORY = "mine:";
    /**
     * A queued health batch is flushed once it holds this many reports, or once its oldest report
     * is older than HEALTH_FLUSH_MS.
     */
    static final int HEALTH_BATCH = 50;
    static final long HEALTH_FLUSH_MS = 5 * 60 * 1000;

    /**
     * Result of building a model off the main thread, handed to install on the main looper. error
     * is 0 on success, 422 when parsing failed and 507 when the heap ran out; in both error cases
     * data is null.
     */
    static final class Prepared {
        PrivateSources data;
        Set<String> hosts;
        List<PrivateSources.Entry> probeRows;
        Index index;
        int error;
        /**
         * Merged same-account health entries that install sends back to the bridge in
         * "restoreHealth" batches.
         */
        JSONArray pendingHealth = new JSONArray();
        /**
         * True when a disk copy of the snapshot exists, either because the model was read from the
         * cold cache or because cacheSnapshot succeeded.
         */
        boolean cached;
        /**
         * The index is stamped with healthVersion + 1 because install increments healthVersion
         * just before its reuse check. With healthVersion 5 at build time the index holds 6 and is
         * reused after install makes it 6. If a health report arrived in between (version 6),
         * install makes it 7 and rebuilds instead.
         */
        void prepareLookups(boolean adult) {
            String rules = rules();
            index = new Index(data, adult, rules, healthVersion + 1, computeFiltered(data, adult));
            probeRows = PrivateProber.orderedRows(data, adult);
        }
    }

    /**
     * Serializes cold cache reads in loadCached, so concurrent callers parse the file at most once
     * and then share coldModel.
     */
    static final Object CACHE_LOCK = new Object();
    /**
     * Lower-cased host names taken from the URLs of private entries; private media requests are
     * only allowed to these hosts. The whole set is replaced while holding its own monitor.
     */
    static final Set<String> mediaHosts = Collections.synchronizedSet(new HashSet<>());
    /**
     * Current private model; null while locked, after an invalidation, or before any load.
     */
    static volatile PrivateSources data;
    /**
     * Parsed cache kept between loadCached and install, so load() and attach() share one parse.
     * Cleared on invalidation and when attach's background load finishes.
     */
    static volatile PrivateSources coldModel;
    /**
     * While true, refresh records refreshAfterCache instead of starting, and the cold load replays
     * that request when it finishes.
     */
    static volatile boolean cacheLoading;
    /**
     * Bumped by invalidateSnapshot and authFailed; a cold load started under an older value is
     * thrown away.
     */
    static volatile int dataEpoch;
    /**
     * Replaceable hooks that read the cached snapshot text and check that the cache file exists.
     */
    static Function<Context, String> coldReader = PrivateCache::read;
    static Predicate<Context> coldExists = context -> PrivateCache.file(context).isFile();
    /**
     * Set while a background index rebuild runs, so index() starts at most one at a time.
     */
    static volatile boolean rebuilding;

    /**
     * Hidden WebView that serves every bridge call. While it is null, call() completes at once
     * with status 0.
     */
    static HiddenWeb bridge;
    /**
     * Bridge for which the current backoff was recorded. The weak reference does not keep an old
     * WebView alive, and refresh drops the backoff when the live bridge differs.
     */
    static WeakReference<HiddenWeb> retryBridge = new WeakReference<>(null);
    static MainActivity activity;
    static String status = "Pair with your phone to sync sources";
    private static AgentExecutor agent;
    private static TvBotMailbox bot;
    /**
     * Serializes model construction in acceptAsync, so two snapshots are never parsed and cached
     * at the same time.
     */
    static final Object MODEL_LOCK = new Object();
    /**
     * Does nothing unless the context is the main activity. Any existing agent and bot are
     * destroyed first, so only one pair is bound to a WebView at a time.
     */
    static void agentAttach(Context context, WebView webView) {
        if (!(context instanceof MainActivity)) return;
        agentDestroy();
        agent = new AgentExecutor((MainActivity) context, webView);
        bot = new TvBotMailbox((MainActivity) context, webView);
        // The bot counts as visible while either the main screen or the player is in the
        // foreground.
        bot.visible(foreground || playerForeground);
    }
    static void agentReady() { if (agent != null) agent.ready(); if (bot != null) bot.ready(); }
    static void agentNavigating() { if (agent != null) agent.navigating(); if (bot != null) bot.navigating(); }
    static void agentDestroy() {
        if (agent != null) agent.destroy();
        agent = null;
        if (bot != null) bot.destroy();
        bot = null;
    }
    /**
     * Wakes both the bot bound to the main WebView and the bot that runs in player presence.
     */
    static void agentWake() { if (bot != null) bot.wake(); PlayerPresence.wakeBot(); }
    /**
     * Reports the bot as not ready while the vault is locked, so jobs are not sent to a TV that
     * cannot decrypt sources.
     */
    static String playerBotHeartbeatBody() { return locked ? "{\"mode\":\"bot\",\"ready\":false,\"reason\":\"vault_locked\"}" : "{\"mode\":\"bot\",\"ready\":true}"; }

    /**
     * Refreshes the schedule of one private entry through its directory id and returns a copy of
     * its channel with the programme on now and the one up next. It returns null for non-negative
     * ids, unknown entries, entries without a directory id, an empty schedule, or any exception
     * while fetching.
     */
    static Models.Channel refreshChannelSchedule(int id) {
        PrivateSources current = data;
        if (current == null || id >= 0) return null;
        PrivateSources.Entry row = current.entries.get(id);
        if (row == null) return null;
        int directoryId = PrivateSources.directoryId(row);
        if (directoryId <= 0) return null;
        try {
            Map<Integer, List<Models.Programme>> schedules = Api.get()
                .directorySchedules(Collections.singletonList(directoryId), 4);
            List<Models.Programme> programmes = schedules == null ? null : schedules.get(directoryId);
            if (programmes == null || programmes.isEmpty()) return null;
            long now = System.currentTimeMillis();
            Models.Programme onNow = null;
            // Takes the first programme that is on now, then the first one starting at or after
            // its end. With 10:00–11:00 and 11:00–12:00 at 10:30, after is 11:00 and the second
            // programme becomes upNext. Both picks depend on the list order returned by the API.
            for (Models.Programme programme : programmes)
                if (programme.isOnAt(now)) { onNow = programme; break; }
            // The next programme starts once the current one ends, or from now if nothing is on.
            long after = onNow != null ? onNow.endMs : now;
            Models.Programme upNext = null;
            for (Models.Programme programme : programmes)
                if (programme.startMs >= after) { upNext = programme; break; }
            Models.Channel channel = row.channel;
            return new Models.Channel(channel.id, channel.title, channel.logo, channel.country,
                channel.categories, onNow, upNext, channel.languages, programmes, channel.placeholder);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True while the player screen is in the foreground; scheduleSync and the bot use it together
     * with foreground.
     */
    static volatile boolean playerForeground;
    /**
     * elapsedRealtime deadline before which busy() is true; busyFor only moves it later.
     */
    static volatile long busyUntil;
    /**
     * 0 on success; otherwise an HTTP status or one of the sync codes handled by syncErrorMessage
     * (460 to 465, 507).
     */
    static int lastError;
    static boolean refreshing;
    static boolean refreshPending;
    static boolean pendingForce;
    static boolean deleting;
    static boolean quiet;
    static boolean refreshAfterCache;
    /**
     * Bridge calls whose results can be large: their bodies are parsed on a background thread and
     * they mark the adapter busy.
     */
    static final Set<String> LARGE = new HashSet<>(Arrays.asList("pull", "build", "snapshot"));
    /**
     * Generation counter, bumped on bridge change, invalidation, sign-out and destroy. Callbacks
     * compare it with the value they captured and return early on a mismatch.
     */
    static volatile int epoch;
    static long syncRevision;
    static long lastSyncAt;
    /**
     * Mirrors the "sources_locked" preference. While set, the cache is cleared and sync reports
     * 401 or 461.
     */
    static boolean locked;
    /**
     * Signed in but the sources key is missing on this TV; refresh then reports 461 instead of
     * 401.
     */
    static boolean keyNeeded;
    /**
     * Limits the "merge" request to once per process.
     */
    static boolean mergeAsked;
    static volatile boolean foreground;
    /**
     * Set by bridgeScripts; while false, every refresh fails at once with 463.
     */
    static boolean scriptsReady = true;
    static int webViewMajor;
    static boolean showAdult;
    static int attempts;

    /**
     * Quiet mode is forwarded to the bot only when the low-RAM state is known.
     */
    static void quietChanged(boolean active) { if (bot != null) bot.quiet(active && LowRam.known()); }
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Length of the last large bridge body. cacheSnapshot compares it with the heap budget to
     * decide whether writing the disk copy is attempted.
     */
    static volatile long lastWireChars;
    /**
     * Routes push hints: "jobs" wakes both bots, "unlock" nudges the unlock panel, and "sync"
     * marks lightSync and runs the periodic tick at once. The tick is removed before posting, so
     * the hint does not queue a second copy of it.
     */
    static void quietHint(String category) {
        if ("jobs".equals(category)) { if (bot != null) bot.jobsWaiting(); PlayerPresence.wakeBot(); return; }
        if ("unlock".equals(category)) { UnlockPanel.nudge(); return; }
        if (!"sync".equals(category)) return;
        lightSync = true;
        MainActivity main = activity;
        Runnable task = periodic;
        if (main != null && task != null) { main.handler.removeCallbacks(task); main.handler.post(task); }
    }
    /**
     * Returns a channel only if its row passes the current filters and resolve finds at least one
     * playable URL for it. This is a linear scan over the filtered rows.
     */
    static Models.Channel remoteChannel(String encryptedId) {
        if (data == null || locked) return null;
        for (PrivateSources.Entry row : filtered())
            if (row.id.equals(encryptedId) && resolve(row.nativeId) != null) return row.channel;
        return null;
    }
    static void bridgeScripts(boolean loaded, int major) { scriptsReady = loaded; webViewMajor = major; }
    static boolean openPhone(Activity host) { host.startActivity(new Intent(host, PhoneActivity.class)); return true; }

    static boolean pair(MainActivity main) { return UnlockPanel.pair(main); }

    /**
     * Errors that need a new pairing (401, 461, 462), or a lock, open the pairing page instead of
     * syncing; otherwise a forced refresh bypasses the backoff.
     */
    static void manualSync(MainActivity main) {
        if (locked || lastError == 401 || lastError == 461 || lastError == 462)
            main.openWeb("/pair", 1); else refresh(main, true);
    }

    /**
     * Turns lastError into numeric stage, error and HTTP fields. For 0 the result is stage 7,
     * error 0, status 0. For 401 it is stage 2, error 1, status 401. For 462 it is stage 3, error
     * 4, status 462, since any code from 100 to 599 is copied as http_status.
     */
    static JSONObject diagnostics() {
        String[] keys = {"schema_version", "app_version_code", "webview_major", "stage_code", "error_code",
            "http_status", "local_revision", "remote_revision", "source_count", "channel_count", "attempt_count"};
        int r = lastError;
        long stage = r == 0 ? 7 : r == 462 ? 3 : r == 464 ? 4 : 2;
        long error = r == 0 ? 0 : r == 401 ? 1 : r == 462 ? 4 : r == 464 ? 5
            : r == 463 ? 9 : 2;
        long status = r >= 100 && r <= 599 ? r : 0;
        // Must list one value for each key, in the same order, because the loop below pairs them
        // by index.
        long[] values = {
            1,
            27,
            webViewMajor,
            stage,
            error,
            status,
            Math.min(2147483647L, syncRevision),
            0,
            data == null ? 0 : data.sources.size(),
            data == null ? 0 : data.entries.size(),
            Math.min(10000, attempts)
        };
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) value.put(keys[i], values[i]);
        } catch (JSONException ignored) { }
        return value;
    }

    /**
     * Single listener called after any change in sync status; destroy clears it.
     */
    static Runnable onSyncChanged;
    static void syncChanged() {
        if (onSyncChanged != null) onSyncChanged.run();
    }
    /**
     * elapsedRealtime deadline for the "Updated" header, set after a pull installs a new revision.
     */
    static long updatedUntil;
    /**
     * Bumped on every local or merged health change; an Index built for an older value is rebuilt
     * by index().
     */
    static volatile int healthVersion;
    static Runnable reloadTask;
    static Runnable periodic;
    static long lastSyncCheck;
    static boolean lightSync;
    /**
     * Starts at class load, so idle timers count from process start until the first input.
     */
    static volatile long lastInputAt = SystemClock.elapsedRealtime();

    /**
     * Light mode needs both a known low-RAM state and RemoteReceiver.holding(); in that mode
     * scheduleSync limits checkSyncRequest polling.
     */
    static boolean light() { return LowRam.known() && RemoteReceiver.holding(); }

    /**
     * Shows the success summary only with no error, no sync running, a recorded sync time and a
     * loaded model; otherwise it shows the current status text.
     */
    static String syncDetails() {
        String state = lastError == 0 && !refreshing && lastSyncAt > 0 && data != null
            ? "Synced from your account · " + SourcesPanel.channelCount(data.entries.size())
                + " · last synced " + DateFormat.format("MMM d, HH:mm", lastSyncAt) : status;
        String last = lastSyncAt == 0 ? "Not yet synced on this TV"
            : "Last successful sync: " + DateFormat.format("MMM d, HH:mm", lastSyncAt);
        return state + "\n" + last + " · Automatic: on open and every 15 minutes while foreground";
    }

    /**
     * Adds a "[S<code>]" tag unless the message already has one. 409 becomes "Sources changed
     * during sync · select Sync now to retry. [S409]", while the 401 text already ends in "[S401]"
     * and is kept as it is.
     */
    static String syncError(int code) {
        String message = syncErrorMessage(code);
        return message.contains("[S") ? message : message + " [S" + code + "]";
    }

    static String syncErrorMessage(int code) {
        switch (code) {
            case 401:
                return "This TV was signed out — pair the TV with your phone again. [S401]";
            case 409:
                return "Sources changed during sync · select Sync now to retry.";
            case 422:
                return "Unsupported sources snapshot · update SeldaLin, then sync again.";
            case 413:
                return "Encrypted sources exceed the account size limit · reduce the library on your phone, then sync.";
            case 429:
                return "Sync rate limited · wait one minute, then select Sync now.";
            case 460:
                return "Download didn’t finish — check the TV’s internet connection, then try again. [S460]";
            case 461:
                return "This TV can’t unlock your sources — pair the TV with your phone again. [S461]";
            case 462:
                return "This TV can’t unlock your sources — pair the TV with your phone again. [S462]";
            case 463:
                return "This TV’s web component is too old — update \u201cAndroid System WebView\u201d in the TV\u2019s app store, then try again. [S463]";
            case 464:
                return "Your sources couldn’t be unpacked — update SeldaLin on this TV, then try again. [S464]";
            case 465:
                return "Channels arrived, confirmation didn’t — try again so your phone shows this TV as up to date. [S465]";
            case 507:
                return "Too many imported channels for this TV's memory · reduce the library on your phone.";
            case 503:
                return "Sync service unavailable · try Sync now in a few minutes.";
            default:
                return "Sync didn’t finish · try again. If it keeps happening, send diagnostics.";
        }
    }

    /**
     * Codes treated as temporary: finishSync starts or doubles the retry backoff for them, and
     * headerStatus gives a single quiet failure of this kind a grace cycle.
     */
    static boolean transientSync(int code) { return code == 460 || code == 465 || code == 503; }

    static String headerStatus() {
        // A quiet background refresh over cached channels does not show "Syncing…"; it appears
        // only for visible syncs or when no model is loaded.
        if (refreshing && (!quiet || data == null)) return "● Syncing…";
        if (!refreshing && lastError == 0 && updatedUntil > SystemClock.elapsedRealtime()) return "● Updated";
        if (locked && lastError == 0) return keyNeeded ? "● Unlock your sources" : "● Not signed in";
        // A failed hidden refresh over cached channels is still quietly attempted in the
        // background; give it one visible grace cycle before replacing the normal status.
        if (lastError != 0 && (!transientSync(lastError) || quietTransientFailures != 1 || lastSyncAt <= 0))
            return "● Sync needs attention";
        // Reached with no error, or during the single grace cycle of a quiet transient failure. In
        // that cycle the age of the last good sync is shown, so the first quiet 460 keeps "Synced
        // · N min ago" and the second shows "Sync needs attention".
        if (lastSyncAt == 0) return "● Sync unavailable";
        // Minutes since the last confirmed sync, clamped at zero in case the wall clock moved
        // backwards.
        long age = Math.max(0, (System.currentTimeMillis() - lastSyncAt) / 60000);
        return age == 0 ? "● Synced · just now" : "● Synced · " + age + " min ago";
    }

    static void openSources(MainActivity main) { SourcesPanel.open(main); }

    static String parkingUrl() { return "https://app.example/app/bridge"; }

    /**
     * Builds the JavaScript injected into the bridge page. It clears the signed-out marker unless
     * locked, publishes the low-RAM flag, and appends four asset scripts, skipping any that fail
     * to read. The last expression evaluates to whether the native sources object exists after the
     * scripts ran.
     */
    static String bootstrap(Context context) {
        StringBuilder value = new StringBuilder();
        if (!locked) value.append("localStorage.removeItem('seldalin.native.signedout');\n");
        value.append("window.SeldaLinNativeLowRam=").append(LowRam.on(context)).append(";\n");
        for (String name : new String[]{"native-session.js", "smart-sources.js", "native-sources.js", "native-unlock.js"})
            try (InputStream input = context.getAssets().open(name)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the asset in 8 KB chunks until read returns -1, then decodes the whole
                // buffer as UTF-8, so multi-byte characters split across chunks are not damaged.
                for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
                value.append(out.toString("UTF-8")).append('\n');
            } catch (Exception ignored) { }
        value.append("\n;typeof window.SeldaLinNativeSources==='object';");
        return value.toString();
    }

    /**
     * Reads the adult opt-in, last sync time and lock flag from preferences. When locked, it
     * removes the disk cache and stops. Otherwise, if no model is loaded and a cache file exists,
     * it starts one background cold load. The captured dataEpoch and adult flag tie that load to
     * the state at the time it was started.
     */
    static void attach(MainActivity main) {
        activity = main;
        showAdult = main.getPreferences(MainActivity.MODE_PRIVATE).getBoolean("source_adult_optin", false);
        lastSyncAt = main.getPreferences(MainActivity.MODE_PRIVATE).getLong("sources_last_sync", 0);
        locked = main.getPreferences(MainActivity.MODE_PRIVATE).getBoolean("sources_locked", false);
        if (locked) { PrivateCache.clear(main); return; }
        // cacheLoading keeps repeated attach calls from starting more than one cold load.
        if (data == null && !cacheLoading && coldExists.test(main)) {
            cacheLoading = true;
            int epoch = dataEpoch;
            Context appContext = main.getApplicationContext();
            boolean adult = showAdult;
            Bg.exec.execute(() -> {
                Prepared prepared = new Prepared();
                try {
                    prepared.data = loadCached(appContext, adult, epoch);
                    if (prepared.data != null) {
                        prepared.hosts = hosts(prepared.data);
                        prepared.cached = true;
                        prepared.prepareLookups(adult);
                    }
                }
                // Broader than Exception alone — a cached source list large enough to
                // exhaust the heap must not take the whole process down.
                catch (Exception | OutOfMemoryError ignored) { prepared.data = null; }
                // Applied on the main looper. The result is installed only if nothing invalidated
                // or locked the model in the meantime, and only if data is still empty or is the
                // same object that loadCached returned.
                onMain(() -> {
                    MainActivity current = activity != null ? activity : main;
                    cacheLoading = false;
                    coldModel = null;
                    // Any refresh requested while the cache was loading runs now, with the
                    // strongest force that was asked for.
                    if (epoch == dataEpoch && !locked && prepared.data != null
                        && (data == null || data == prepared.data)) {
                        install(current, prepared);
                    }
                    if (refreshAfterCache) {
                        refreshAfterCache = false;
                        boolean force = pendingForce;
                        pendingForce = false;
                        if (activity != null) refresh(activity, force);
                    }
                });
            });
        }
    }

    /**
     * Returns the live model if there is one, reuses coldModel if another caller already parsed
     * the cache, and otherwise parses the cache file under CACHE_LOCK. A cache that fails to
     * parse, including one that runs out of heap, is deleted. The epoch and lock are checked again
     * after parsing because invalidation does not take this lock.
     */
    static PrivateSources loadCached(Context context, boolean adult, int epoch) {
        synchronized (CACHE_LOCK) {
            PrivateSources current = data;
            if (current != null) return current;
            if (locked || epoch != dataEpoch) return null;
            if (coldModel != null) return coldModel;
            String cached = coldReader.apply(context);
            if (cached == null) return null;
            PrivateSources value;
            try { value = new PrivateSources(new JSONObject(cached), adult); }
            catch (Exception | OutOfMemoryError ignored) { PrivateCache.clear(context); return null; }
            if (epoch != dataEpoch || locked) return null;
            return coldModel = value;
        }
    }

    /**
     * Synchronous variant for callers without an activity. It reads the preference file that
     * Activity.getPreferences uses for MainActivity, so the lock flag matches attach. The parse
     * runs on the calling thread.
     */
    static void load(Context context) {
        if (context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getBoolean("sources_locked", false)) {
            locked = true;
            PrivateCache.clear(context);
            return;
        }
        // Nothing to load when a model already exists or the in-memory lock is set.
        if (data != null || locked) return;
        showAdult = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getBoolean("source_adult_optin", false);
        // Sets data only if no other path installed a model while the cache was being read.
        PrivateSources cached = loadCached(context, showAdult, dataEpoch);
        if (cached != null && data == null) {
            updateHosts(cached);
            data = cached;
        }
    }

    /**
     * A different bridge bumps epoch, so results from the old WebView are dropped, and clears
     * every in-flight flag; a sync is then started through the new bridge. The same bridge
     * reporting ready again keeps current operations and only triggers a refresh, which queues if
     * one is running.
     */
    static void bridgeReady(HiddenWeb host) {
        if (bridge != host) {
            epoch++;
            refreshing = false;
            deleting = false;
            refreshPending = false;
            quiet = false;
            pendingForce = false;
            UnlockPanel.reset();
        }
        bridge = host;
        refresh(activity, false);
        if (foreground && activity != null) UnlockPanel.watch(activity, true);
    }

    /**
     * Called after pairing succeeds. It clears the backoff and the lock, clears only errors that
     * pairing resolves, and writes the unlocked flag with commit, so the flag is on disk before
     * the method returns.
     */
    static void paired() {
        resetRetry();
        locked = false;
        keyNeeded = false;
        if (lastError == 401 || lastError == 461 || lastError == 462) {
            lastError = 0;
            status = "Your sources are open on this TV · syncing…";
        }
        if (activity != null) activity.getPreferences(MainActivity.MODE_PRIVATE)
            .edit().putBoolean("sources_locked", false).commit();
        syncChanged();
    }
    /**
     * keyNeeded makes the next refresh report 461 (unlock needed) instead of 401 (not signed in).
     */
    static void signedIn() { keyNeeded = true;
        if (lastError == 401) lastError = 0; status = "Signed in · unlock your sources on this TV";
    syncChanged(); }

    /**
     * Registers a web message listener for the bridge origin. A message from the main frame of
     * that origin schedules a debounced snapshot reload while the app is in the foreground,
     * unlocked and idle. Exceptions are swallowed, so a WebView without support for the listener
     * is left without notifications.
     */
    static void notifications(WebView view) {
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                WebViewCompat.addWebMessageListener(view, "SeldaLinNativeBridge", Collections.singleton("https://app.example"),
                    (v, message, origin, main, reply) -> {
                        if (!main || !"https://app.example".equals(String.valueOf(origin)) || activity == null
                            || !foreground || locked || refreshing || deleting) return;
                        scheduleReload(activity);
                    });
        } catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Backoff for transient failures: 5 s, then doubling up to 300 s, as in 5000, 10000, 20000 …
     * 160000, 300000. retryAfter is the elapsedRealtime deadline, and 0 means no backoff.
     */
    static int retryDelay;
    static long retryAfter;
    static void resetRetry() {
        retryDelay = 0;
        retryAfter = 0;
        retryBridge.clear();
    }

    /**
     * Counts consecutive quiet transient failures, capped at 2; headerStatus hides only the first
     * one.
     */
    static int quietTransientFailures;

    static void refresh(MainActivity context) { refresh(context, false); }
    /**
     * Gates run in order: scripts loaded, unlocked with a bridge, backoff expired unless forced,
     * cold cache loaded, and no other sync or delete running. A later request while one runs sets
     * refreshPending and merges force. The pull sends the revision and account of the current
     * model, so the bridge can answer "unchanged".
     */
    static void refresh(MainActivity context, boolean force) {
        if (context == null) return;
        if (!scriptsReady) { lastError = 463; status = syncError(463); syncChanged(); return; }
        if (locked || bridge == null) {
            lastError = locked ? (keyNeeded ? 461 : 401) : 460;
            status = syncError(lastError); syncChanged(); return;
        }
        // Automatic backoff only applies to the bridge it was recorded for.
        if (retryAfter != 0 && retryBridge.get() != bridge) resetRetry();
        // A forced refresh ignores the backoff; automatic ones wait for retryAfter.
        if (!force && SystemClock.elapsedRealtime() < retryAfter) return;
        if (cacheLoading) {
            refreshAfterCache = true;
            pendingForce |= force;
            return;
        }
        // Deferred requests are replayed by finishSync once the running operation ends.
        if (refreshing || deleting) { refreshPending = true; pendingForce |= force; syncChanged(); return; }
        attempts = Math.min(10000, attempts + 1);
        PrivateSources previous = data;
        // A non-forced sync over an existing model is quiet: it keeps the current status text and
        // shows no "Syncing…".
        boolean background = !force && previous != null;
        quiet = background;
        refreshing = true;
        lastError = 0;
        if (!background) status = "Syncing encrypted sources…";
        syncChanged();
        // Captured so that the callbacks below ignore results after a bridge change, invalidation
        // or destroy.
        int generation = epoch;
        JSONObject options = new JSONObject();
        try {
            options.put("force", force);
            if (previous != null) {
                options.put("revision", previous.snapshot.optLong("syncRevision", -1));
                options.put("account", previous.snapshot.optString("accountEmail"));
            } else options.put("revision", -1);
        } catch (JSONException ignored) { }
        call("pull", options, (snapshot, error) -> {
            // A 401 reaches this callback only after complete confirmed the revocation and
            // authFailed reset the state, so there is nothing left to do here.
            if (generation != epoch || error == 401) return;
            if (snapshot != null && snapshot.optBoolean("unchanged")) {
                PrivateSources latest = data;
                // "unchanged" is trusted only for a non-forced pull whose revision and account
                // match the model still installed. Any other non-forced "unchanged" clears
                // refreshing and recurses with force; without clearing it, the recursive call
                // would only queue itself as pending. A forced pull that still says "unchanged" is
                // reported as 422.
                if (!force && latest != null && latest == previous
                    && snapshot.optLong("syncRevision", -2) == latest.snapshot.optLong("syncRevision", -1)
                    && snapshot.optString("accountEmail").equals(latest.snapshot.optString("accountEmail"))) {
                    lastError = 0;
                    receipt(context, generation, snapshot.optLong("syncRevision", 0), latest.entries.size());
                } else if (!force) { refreshing = false; quiet = false; refresh(context, true); }
                else { lastError = 422; status = syncError(422)
                    + (data != null ? " Cached channels kept." : ""); finishSync(context); }
                return;
            }
            // A new snapshot is built off the main thread; after install, the sync is confirmed
            // with a receipt, or finishSync runs if installing failed.
            if (snapshot != null) {
                lastError = 0;
                acceptAsync(context, snapshot, () -> {
                    if (lastError == 0 && data != null) {
                        // The "Updated" badge appears only when an earlier model existed, was
                        // replaced, and the revision changed.
                        if (previous != null && data != previous && snapshot.optLong("syncRevision", 0)
                            != previous.snapshot.optLong("syncRevision", -1))
                            updatedUntil = SystemClock.elapsedRealtime() + UPDATED_MS;
                        if (!quiet) { status = "Channels received · confirming sync…"; syncChanged(); }
                        receipt(context, generation, snapshot.optLong("syncRevision", 0), data.entries.size());
                    } else finishSync(context);
                });
                return;
            }
            // A failure without a status is reported as 460, a download that did not finish.
            lastError = error == 0 ? 460 : error;
            status = syncError(lastError) + (data != null ? " Cached channels kept." : "");
            finishSync(context);
        });
    }

    /**
     * Confirms the installed revision and channel count with the bridge. Only a 200 records
     * lastSyncAt, which is persisted, and syncRevision. Any other status becomes 465, which is
     * transient, so finishSync schedules a retry.
     */
    static void receipt(MainActivity context, int generation, long revision, int channels) {
        JSONObject value = PrivateSources.json("revision", revision);
        try { value.put("channel_count", channels); } catch (Exception ignored) { }
        call("syncReceipt", value, (ignored, error) -> {
            if (generation == epoch && error != 401) {
                if (error == 200) {
                    lastSyncAt = System.currentTimeMillis();
                    syncRevision = revision;
                    context.getPreferences(MainActivity.MODE_PRIVATE).edit()
                        .putLong("sources_last_sync", lastSyncAt).apply();
                    status = SourcesPanel.channelCount(data != null ? data.entries.size() : 0) + " · sync confirmed";
                } else { lastError = 465; status = syncError(465); }
                finishSync(context);
            }
        });
    }

    /**
     * Cancels any pending reload before posting a new one, so only the last notification within
     * RELOAD_MS triggers a reload.
     */
    static void scheduleReload(MainActivity context) {
        if (reloadTask != null) context.handler.removeCallbacks(reloadTask);
        reloadTask = () -> { reloadTask = null; reload(context); };
        context.handler.postDelayed(reloadTask, RELOAD_MS);
    }

    /**
     * Lighter than refresh: it fetches the bridge's current snapshot without a revision check or a
     * receipt, and only while the main screen is in the foreground and no other operation runs.
     */
    static void reload(MainActivity context) {
        if (context == null || !foreground || locked || bridge == null || !scriptsReady || refreshing || deleting) return;
        refreshing = true;
        int generation = epoch;
        call("snapshot", null, (snapshot, error) -> {
            if (generation != epoch || error == 401) return;
            // finishSync still runs when the snapshot is missing, so refreshing is cleared and any
            // queued refresh starts.
            if (snapshot != null) acceptAsync(context, snapshot, () -> finishSync(context));
            else finishSync(context);
        });
    }

    /**
     * Ends every sync path. Transient errors start or extend the backoff and any other outcome
     * resets it; busy and the sync flags are released, and one queued refresh is replayed with the
     * merged force.
     */
    static void finishSync(MainActivity context) {
        if (transientSync(lastError)) {
            retryBridge = new WeakReference<>(bridge);
            // The first transient failure waits 5000 ms and each further one doubles the wait,
            // capped at 300000 ms.
            retryDelay = retryDelay == 0 ? 5000 : Math.min(300000, retryDelay * 2);
            retryAfter = SystemClock.elapsedRealtime() + retryDelay;
        } else resetRetry();
        // Counts only failures of quiet syncs. A visible sync or a success resets the count to 0.
        quietTransientFailures = quiet && transientSync(lastError) ? Math.min(2, quietTransientFailures + 1) : 0;
        busyDone();
        refreshing = false;
        quiet = false;
        syncChanged();
        if (refreshPending) {
            refreshPending = false;
            boolean force = pendingForce;
            pendingForce = false;
            refresh(context, force);
        }
    }

    /**
     * error carries a status: 200 success, 0 no result or bridge missing, 401 confirmed
     * revocation, 460 unconfirmed auth failure or network, 503 success without a body, 507 result
     * too large for memory.
     */
    interface Done { void done(JSONObject value, int error); }
    /**
     * The transport runs the script built for its request id and reports a String array whose
     * element 0 is the status text and element 1 the body.
     */
    interface Transport { void call(HiddenWeb target, IntFunction<String> script, WebState.Result<String[]> done); }
    static Transport transport = HiddenWeb::sourceCall;

    /**
     * Single entry point for bridge calls. It builds the script, sends it through the transport,
     * parses the reply and hands status and body to complete(). Calls that remove sources first
     * wipe the local snapshot and set deleting until the reply arrives.
     */
    static void call(String name, Object argument, Done done) {
        // Without a bridge, the callback runs synchronously with status 0 before anything is sent.
        HiddenWeb target = bridge;
        if (target == null) { if (done != null) done.done(null, 0); return; }
        boolean wipes = "removeSource".equals(name) || "removeChannels".equals(name);
        // invalidateSnapshot bumps epoch, so the generation below has to be captured after it, or
        // the call's own reply would be dropped as stale.
        if (wipes) { invalidateSnapshot(activity); deleting = true; }
        int generation = epoch;
        if (LARGE.contains(name)) busyFor(BUSY_MAX_MS);
        transport.call(target, request -> script(request, name, argument), result -> {
            // Replies for an older generation are dropped without calling done.
            if (generation != epoch) return;
            int status = 0;
            boolean oversized = false;
            if (result != null) {
                try {
                    // A status that is not a number leaves 0. The text "507" is turned into the
                    // oversized flag with status 0, so complete takes the out-of-memory path.
                    status = Integer.parseInt(result[0]);
                    oversized = "507".equals(result[0]);
                    if (oversized) status = 0;
                } catch (Exception ignored) { }
            }
            // Large results (pull/build/snapshot) are parsed on a background thread;
            // complete() then runs back on the main looper.
            if (status == 200 && LARGE.contains(name)) {
                String body = result[1];
                // Recorded before parsing so cacheSnapshot can later tell whether this body is too
                // large to write to disk.
                lastWireChars = body.length();
                int resultStatus = status;
                Bg.exec.execute(() -> {
                    JSONObject value = null;
                    boolean heap = false;
                    try { value = new JSONObject(body); }
                    catch (OutOfMemoryError e) { heap = true; }
                    catch (Exception ignored) { }
                    JSONObject parsed = value;
                    boolean heapExhausted = heap;
                    // The generation is checked again on the main looper because the background
                    // parse may outlast an invalidation.
                    onMain(() -> {
                        if (generation == epoch) {
                            complete(name, wipes, parsed, heapExhausted ? 0 : resultStatus, heapExhausted, done);
                        }
                    });
                });
                return;
            }
            // Small results are parsed on the calling thread; running out of heap there is treated
            // like a 507 reply.
            JSONObject value = null;
            try { if (status == 200) value = new JSONObject(result[1]); }
            catch (Exception ignored) { }
            catch (OutOfMemoryError e) { oversized = true; status = 0; }
            complete(name, wipes, value, status, oversized, done);
        });
    }

    /**
     * Extends the busy window but never shortens it, so overlapping large calls keep the later
     * deadline.
     */
    static void busyFor(long millis) { busyUntil = Math.max(busyUntil, SystemClock.elapsedRealtime() + millis); }
    static void busyDone() { busyUntil = 0; }
    static boolean busy() { return SystemClock.elapsedRealtime() < busyUntil; }

    /**
     * Runs the task at once when already on the main looper, otherwise posts it there.
     */
    static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run(); else MAIN.post(task);
    }

    /**
     * Turns a raw reply into the status passed to done, handling three special cases: a result too
     * large for memory, an auth rejection, and a 200 without a body. On a successful large reply
     * busy stays set, because acceptAsync releases it after building the model.
     */
    static void complete(String name, boolean wipes, JSONObject value, int status, boolean oversized, Done done) {
        if (LARGE.contains(name) && (value == null || status != 200)) busyDone();
        // deleting was set in call() for wipe operations and is released here whatever the
        // outcome.
        if (wipes) deleting = false;
        // A result too large for memory wipes the snapshot and cache, shows 507, and reports 507
        // to the caller.
        if (oversized) { invalidateSnapshot(activity); lastError = 507; SourcesAdapter.status = syncError(507); changed(activity); syncChanged();
            if (done != null) done.done(null, 507); return; }
        // A 401 or 403 is not taken as proof of sign-out. The bridge is first asked to confirm
        // revocation. confirmRevocation and erase are excluded, so a rejection of either cannot
        // start another confirmation.
        if ((status == 401 || status == 403) && !"confirmRevocation".equals(name)
            && !"erase".equals(name)) {
            call("confirmRevocation", null, (proof, confirmedStatus) -> {
                // Only an explicit revoked=true proof signs the TV out. A reply saying the session
                // belongs to a different account wipes the local snapshot. Every unconfirmed case
                // is shown as a temporary 460.
                boolean confirmed = confirmedStatus == 200 && proof != null && Boolean.TRUE.equals(proof.opt("revoked"));
                if (confirmed) authFailed();
                else {
                    if (confirmedStatus == 200 && proof != null && Boolean.TRUE.equals(proof.opt("differentAccount")))
                        invalidateSnapshot(activity);
                    lastError = 460;
                    SourcesAdapter.status = syncError(lastError); syncChanged();
                }
                if (done != null) done.done(null, confirmed ? 401 : 460);
            });
            return;
        }
        // A 200 whose body could not be parsed is reported as 503.
        if (status == 200 && value == null) status = 503;
        if (done != null) done.done(value, status);
        // After a source or channel removal, a refresh pulls the updated snapshot, since the local
        // one was wiped in call().
        if (wipes) refresh(activity);
    }

    /**
     * Builds the async script for a bridge method. argument's toString is inserted as raw
     * JavaScript argument text: a JSON object or array, or quoted strings joined with commas. The
     * JSON result is posted in chunks of 32000 characters tagged "S:<request>:<i>:<n>:"; a body of
     * 70000 characters goes out as n = 3 chunks, and an empty value as "{}" in one chunk.
     */
    static String script(int request, String name, Object argument) {
        String method = "window.SeldaLinNativeSources[" + JsCalls.quote(name) + "]("
            + (argument == null ? "" : argument.toString()) + ")";
        // On error, the script maps the error's syncCode or HTTP status to a numeric status and
        // posts a result message with an empty body; codes it does not recognize become 0.
        return "(async()=>{try{const value=await " + method
            + ";const body=JSON.stringify(value||{});for(let i=0,n=Math.max(1,Math.ceil(body.length/32000));i<n;i++)SeldaLinNative.postMessage('S:"
            + request + ":'+i+':'+n+':'+body.slice(i*32000,(i+1)*32000));}catch(e){const codes={offline:460,network:460,key_required:461,decrypt:462,unpack:464,validation:422,server:503,receipt:503,invalid:422};const status=(e.status===401||String(e.message).includes('Pair this device first'))?401:(codes[e.syncCode]||([403,409,413,429,503].includes(e.status)?e.status:0));SeldaLinNative.postMessage(JSON.stringify({type:'result',req:"
            + request + ",status,body:''}));}})();";
    }

    /**
     * Derived view of one model: the filtered rows plus the supported rows grouped by directory
     * id, native id and dedupe key. The data, adult, rules and health fields are the key index()
     * compares to decide whether this view can be reused. prefer caches preferYours answers for as
     * long as this index is current.
     */
    static final class Index {
        final PrivateSources data;
        final boolean adult;
        final String rules;
        final int health;
        final List<PrivateSources.Entry> filtered;
        final Map<Integer, List<PrivateSources.Entry>> byPublic = new HashMap<>();
        final Map<Integer, List<PrivateSources.Entry>> byNative = new HashMap<>();
        final Map<String, List<PrivateSources.Entry>> byKey = new HashMap<>();
        final ConcurrentHashMap<Integer, Boolean> prefer = new ConcurrentHashMap<>();

        /**
         * Walking rows in order keeps each group in filtered order before the stable sorts below
         * reorder it by state.
         */
        Index(PrivateSources data, boolean adult, String rules, int health,
              List<PrivateSources.Entry> rows) {
            this.data = data; this.adult = adult; this.rules = rules; this.health = health;
            // Wrapped as unmodifiable because the same list is shared by every reader of this
            // index.
            filtered = Collections.unmodifiableList(rows);
            for (PrivateSources.Entry row : rows) {
                // Unsupported rows stay in filtered for listing but never appear as alternates in
                // lookups.
                if (!row.supported) continue;
                int publicId = PrivateSources.directoryId(row);
                if (publicId > 0) byPublic.computeIfAbsent(publicId, ignored -> new ArrayList<>()).add(row);
                byNative.computeIfAbsent(row.nativeId, ignored -> new ArrayList<>()).add(row);
                byKey.computeIfAbsent(data.dedupeKey(row), ignored -> new ArrayList<>()).add(row);
            }
            // Orders live rows first, then unknown, then dead. In dedupe groups higher quality
            // comes next, so live 720, live 1080 and dead 1080 sort as live 1080, live 720, dead
            // 1080. List.sort is stable, so rows that tie keep their filtered order.
            Comparator<PrivateSources.Entry> byState = Comparator
                .comparingInt((PrivateSources.Entry row) -> "live".equals(data.state(row)) ? 0
                    : "dead".equals(data.state(row)) ? 2 : 1);
            Comparator<PrivateSources.Entry> best = byState
                .thenComparingInt(row -> -row.raw.optInt("quality"));
            for (List<PrivateSources.Entry> group : byPublic.values()) group.sort(byState);
            for (List<PrivateSources.Entry> group : byNative.values()) group.sort(byState);
            for (List<PrivateSources.Entry> group : byKey.values()) group.sort(best);
        }

        /**
         * Resolves the rows that can play a channel id. A positive id, or a private entry with a
         * directory id, uses the directory group. A private entry without a directory id uses its
         * dedupe-key group. Any other id is looked up by native id. The result is null when
         * nothing matches.
         */
        List<PrivateSources.Entry> lookup(int channelId) {
            int publicId = publicId(channelId);
            if (publicId == 0 && data.entries.containsKey(channelId))
                return byKey.get(data.dedupeKey(data.entries.get(channelId)));
            Map<Integer, List<PrivateSources.Entry>> map = publicId > 0 ? byPublic : byNative;
            return map.get(publicId > 0 ? publicId : channelId);
        }
    }

    /**
     * Latest built index; read without a lock and replaced as a whole.
     */
    static volatile Index index;

    /**
     * Drops the whole local model. It bumps both epoch counters, so every in-flight callback and
     * cold load is ignored, clears the queued health reports, manual source choices, hosts and
     * disk cache, stops probing and guide work, and tells the UI. The lock flag is not changed
     * here.
     */
    static void invalidateSnapshot(Context context) {
        busyDone();
        healthQueue.clear();
        epoch++;
        dataEpoch++;
        sourceChoice.clear();
        refreshing = false;
        refreshPending = false;
        deleting = false;
        quiet = false;
        pendingForce = false;
        updatedUntil = 0;
        coldModel = null;
        PrivateProber.stop();
        PrivateGuide.stop();
        data = null;
        mediaHosts.clear();
        // The disk cache is kept when no context is given.
        if (context != null) PrivateCache.clear(context);
        changed(activity);
    }

    /**
     * Confirmed sign-out. It asks the bridge to erase its state without waiting for the reply,
     * then locks. With an activity, clear persists the lock and invalidates everything; without
     * one, the lock and model reset happen in memory only.
     */
    static void authFailed() {
        MainActivity context = activity;
        call("erase", null, null);
        if (context != null) clear(context);
        else {
            locked = true;
            epoch++;
            dataEpoch++;
            coldModel = null;
            data = null;
            mediaHosts.clear();
        }
        lastError = 401;
        status = syncError(401);
        changed(context);
        syncChanged();
    }

    /**
     * Writes the snapshot to the disk cache and returns whether a copy now exists. When the last
     * wire body exceeded the heap budget, or the write fails, any existing cache is deleted, so a
     * stale copy is not left behind.
     */
    static boolean cacheSnapshot(Context context, JSONObject snapshot) {
        if (context == null) return false;
        if (lastWireChars > PrivateCache.heapBudget()) {
            PrivateCache.clear(context);
            return false;
        }
        try {
            // snapshot.toString() builds the entire text in memory, which is why running out of
            // heap is caught alongside ordinary exceptions.
            PrivateCache.write(context, snapshot.toString());
            return true;
        } catch (Exception | OutOfMemoryError ignored) { PrivateCache.clear(context); }
        return false;
    }

    /**
     * Synchronous main-thread counterpart of acceptAsync followed by install. remote decides
     * whether the snapshot is written to disk and whether the merged health is sent back to the
     * bridge.
     */
    static void accept(MainActivity context, JSONObject snapshot, boolean remote) {
        try {
            // A same-account snapshot keeps the local health and native lookup data.
            JSONArray health = new JSONArray();
            // Account equality is the only test for carrying local state into the new snapshot; a
            // snapshot from another account starts with empty local health and lookup data.
            if (data != null && snapshot.optString("accountEmail")
                .equals(data.snapshot.optString("accountEmail"))) {
                health = PrivateSources.mergeHealth(snapshot, data);
                    if (!snapshot.has("_nativeIds")) snapshot.put("_nativeIds", data.snapshot.optJSONObject("_nativeIds"));
                    if (!snapshot.has("_guideFetched")) snapshot.put("_guideFetched", data.snapshot.optJSONObject("_guideFetched"));
                    if (!snapshot.has("_guideNative")) snapshot.put("_guideNative", data.snapshot.optJSONObject("_guideNative"));
            }
            // Replacing data makes the cached index stale, because index() compares the model by
            // identity.
            data = new PrivateSources(snapshot, showAdult);
            updateHosts(data);
            status = SourcesPanel.channelCount(data.entries.size())
                + (data.skipped.isEmpty() ? "" : " · skipped " + data.skipped);
            // The status notes when the disk copy could not be kept, so the channels stay only in
            // memory.
            if (remote && !cacheSnapshot(context, snapshot)) status += " · offline copy skipped (too large for this TV)";
            changed(context);
            if (foreground) PrivateProber.start(context, null, false);
            PrivateGuide.refresh(context, false);
        // Merged health is restored in batches of 1000.
        if (remote) for (int start = 0; start < health.length(); ) {
            // With 2500 merged entries this sends three batches of 1000, 1000 and 500.
            JSONArray batch = new JSONArray();
            int end = Math.min(health.length(), start + 1000);
            for (int i = start; i < end; i++) batch.put(health.opt(i));
            call("restoreHealth", batch, null);
            start = end;
        }
        } catch (Exception e) { lastError = 422;
            status = syncError(422) + " Previous channels kept."; syncChanged(); }
        catch (OutOfMemoryError e) { lastError = 507; data = null; mediaHosts.clear(); PrivateCache.clear(context);
            status = syncError(507); changed(context); syncChanged(); }
    }

    /**
     * Captures everything it needs from the current model on the main thread, builds the new model
     * under LowRam.heavy and MODEL_LOCK, then installs it on the main looper. busy stays set while
     * the model is being built.
     */
    static void acceptAsync(MainActivity context, JSONObject snapshot, Runnable after) {
        int generation = epoch;
        PrivateSources current = data;
        boolean adult = showAdult;
        // Local health and lookup data are carried over only for the same account; for a different
        // account they stay null and the snapshot is used as it arrived.
        boolean sameAccount = current != null && snapshot.optString("accountEmail")
            .equals(current.snapshot.optString("accountEmail"));
        // The health values are copied into a new list before the background work starts.
        List<JSONObject> local = sameAccount ? new ArrayList<>(current.health.values()) : null;
        // _nativeIds is deep-copied through its string form below, while the two guide objects are
        // put into the new snapshot as the same instances.
        JSONObject nativeIds = sameAccount ? current.snapshot.optJSONObject("_nativeIds") : null;
        JSONObject guideFetched = sameAccount ? current.snapshot.optJSONObject("_guideFetched") : null;
        JSONObject guideNative = sameAccount ? current.snapshot.optJSONObject("_guideNative") : null;
        Context appContext = context.getApplicationContext();
        busyFor(BUSY_MAX_MS);
        LowRam.heavy(() -> {
            Prepared prepared = new Prepared();
            synchronized (MODEL_LOCK) {
                try {
                    if (local != null) {
                        prepared.pendingHealth = PrivateSources.mergeHealth(snapshot, local);
                        if (!snapshot.has("_nativeIds") && nativeIds != null)
                            snapshot.put("_nativeIds", new JSONObject(nativeIds.toString()));
                        if (!snapshot.has("_guideFetched") && guideFetched != null)
                            snapshot.put("_guideFetched", guideFetched);
                        if (!snapshot.has("_guideNative") && guideNative != null)
                            snapshot.put("_guideNative", guideNative);
                    }
                    prepared.data = new PrivateSources(snapshot, adult);
                    prepared.hosts = hosts(prepared.data);
                    // The disk write happens inside the background build, so install only has to
                    // read the cached flag.
                    prepared.cached = cacheSnapshot(appContext, snapshot);
                    prepared.prepareLookups(adult);
                }
                catch (Exception ignored) { prepared.error = 422; prepared.data = null; }
                catch (OutOfMemoryError ignored) { prepared.error = 507; prepared.data = null; prepared.hosts = null; }
            }
            onMain(() -> {
                busyDone();
                // A stale generation skips both install and the after callback, so the refresh
                // that started this build does not continue.
                if (generation != epoch) return;
                install(context, prepared);
                // after runs whether or not install succeeded; refresh's callback then reads
                // lastError to choose between receipt and finishSync.
                if (after != null) after.run();
            });
        });
    }

    /**
     * Installs a prepared model on the main looper. A 507 drops the model and cache, any other
     * failure shows 422 and keeps the previous model, and success swaps in the new model, hosts
     * and, when possible, the prepared index.
     */
    static void install(MainActivity context, Prepared prepared) {
        if (prepared.error == 507) {
            lastError = 507;
            data = null;
            mediaHosts.clear();
            PrivateCache.clear(context);
            status = syncError(507);
            changed(context);
            syncChanged();
        } else if (prepared.error != 0 || prepared.data == null) {
            lastError = 422;
            status = syncError(422) + " Previous channels kept.";
            syncChanged();
        } else {
            // Local health reports still waiting in the queue are applied to the new model, so
            // plays reported before the swap are not lost before they are flushed.
            for (JSONObject item : healthQueue) prepared.data.health.put(item.optString("id"), item);
            healthVersion++;
            data = prepared.data;
            synchronized (mediaHosts) { mediaHosts.clear(); mediaHosts.addAll(prepared.hosts); }
            // The prepared index is reused only if its adult flag, rules and health version still
            // match and no queued report changed health. Only then does the prober get the
            // precomputed probe order; otherwise it gets null.
            boolean reusableIndex = prepared.index != null && prepared.index.adult == showAdult
                && healthQueue.isEmpty() && prepared.index.health == healthVersion
                && Objects.equals(prepared.index.rules, rules());
            if (reusableIndex) index = prepared.index;
            status = SourcesPanel.channelCount(data.entries.size())
                + (data.skipped.isEmpty() ? "" : " · skipped " + data.skipped);
            if (!prepared.cached) status += " · offline copy skipped (too large for this TV)";
            changed(context);
            if (foreground) PrivateProber.start(context, null, false,
                reusableIndex ? prepared.probeRows : null);
            PrivateGuide.refresh(context, false);
            // Merged health goes back to the bridge in batches of at most 1000 entries.
            for (int start = 0; start < prepared.pendingHealth.length(); ) {
                JSONArray batch = new JSONArray();
                int end = Math.min(prepared.pendingHealth.length(), start + 1000);
                for (int i = start; i < end; i++) batch.put(prepared.pendingHealth.opt(i));
                call("restoreHealth", batch, null);
                start = end;
            }
        }
    }

    /**
     * Collects the lower-cased hosts of every entry URL that PrivateHttp can parse. Unlike
     * updateHosts it returns the set, so it can run on a background thread and be installed later.
     */
    static Set<String> hosts(PrivateSources value) {
        Set<String> result = new HashSet<>();
        for (PrivateSources.Entry row : value.entries.values()) {
            URI uri = PrivateHttp.parse(row.url);
            if (uri != null) result.add(uri.getHost().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * Skips notification until the activity has built its home screen; the home, guide and search
     * screens are told after the group list is rebuilt.
     */
    static void changed(MainActivity context) {
        if (context == null || context.home == null) return;
        context.groupsChanged(false);
        context.home.sourcesChanged();
        context.guide.sourcesChanged();
        context.search.sourcesChanged();
    }

    /**
     * Replaces any earlier periodic tick and schedules a new one only while the main screen or
     * player is in the foreground. Each tick does at most one of the following: retries after an
     * expired backoff, runs the forced 15-minute refresh, or polls checkSyncRequest. It then runs
     * the idle tasks and posts itself again.
     */
    static void scheduleSync(MainActivity context) {
        if (periodic != null) context.handler.removeCallbacks(periodic);
        periodic = null;
        if (!foreground && !playerForeground) return;
        periodic = new Runnable() {
            // Kept per runnable, so each call of scheduleSync, such as a foreground change,
            // restarts the 15-minute window.
            private long nextMandatoryForegroundSync = SystemClock.elapsedRealtime() + SYNC_INTERVAL_MS;
            @Override public void run() {
                // Returning here ends the loop, because the tick is posted again only at the end
                // of run.
                if ((!foreground && !playerForeground) || activity != context) return;
                long now = SystemClock.elapsedRealtime();
                // On a known low-RAM device, a tick while only the player is visible skips all
                // sync work and idle tasks and only posts itself again.
                boolean player = LowRam.known() && playerForeground && !foreground;
                if (!player && now >= retryAfter) {
                    // An expired backoff triggers one automatic retry, and retryAfter is cleared
                    // first, so the next tick does not retry again.
                    if (retryAfter != 0 && !locked && !refreshing && !deleting) {
                        retryAfter = 0;
                        refresh(context, false);
                    } else if (now >= nextMandatoryForegroundSync) {
                        nextMandatoryForegroundSync = now + SYNC_INTERVAL_MS;
                        refresh(context, false);
                    } else if (!locked && !refreshing && !deleting && (!light()
                            || lightSync || now - lastSyncCheck >= QUIET_BACKSTOP_MS)) {
                        lightSync = false;
                        lastSyncCheck = now;
                        // In light mode this poll runs only after a sync hint or once
                        // QUIET_BACKSTOP_MS has passed; a requested sync is forced.
                        call("checkSyncRequest", null, (value, error) -> {
                            if ((!foreground && !playerForeground) || activity != context) return;
                            // A reply for a screen that left the foreground or was replaced is
                            // ignored.
                            if (value != null && value.optBoolean("requested")) refresh(context, true);
                            else if (error != 200 && error != 401) {
                                lastError = error == 0 ? 460 : error;
                                status = syncError(lastError);
                                syncChanged();
                            }
                        });
                    }
                }
                // Idle work waits until no sync, delete or lock is active, and only runs while the
                // main screen rather than the player is in front.
                if (!player && !locked && !refreshing && !deleting) {
                    // merge is requested once, never on a known low-RAM device, and only after
                    // three minutes without input.
                    if (!mergeAsked && !LowRam.known() && idleFor(IDLE_MS)) { mergeAsked = true; call("merge", null, null); }
                    if (agent != null && idleFor(AGENT_IDLE_MS)) agent.idle();
                }
                // Ticks every 60 s on a known low-RAM device and every 15 s otherwise.
                context.handler.postDelayed(this, syncTickMs());
            }
        };
        context.handler.postDelayed(periodic, syncTickMs());
    }

    /**
     * Entering the foreground makes this activity current and starts a refresh. Leaving it flushes
     * queued health, asks the bridge to flush, and stops probing and guide work. Either way the
     * tick is rescheduled, and scheduleSync cancels it when nothing is in the foreground.
     */
    static void foreground(MainActivity main, boolean active) {
        foreground = active;
        if (agent != null) agent.foreground(active);
        if (bot != null) bot.visible(foreground || playerForeground);
        UnlockPanel.watch(main, active);
        if (active) {
            activity = main;
            refresh(main);
        } else {
            flushHealth();
            if (bridge != null && !locked) call("flush", null, null);
            PrivateProber.stop();
            PrivateGuide.stop();
        }
        scheduleSync(main);
    }

    /**
     * Rescheduling lets the tick keep running while only the player is visible, or stop once
     * neither screen is.
     */
    static void playbackForeground(boolean active) {
        playerForeground = active;
        if (bot != null) bot.visible(foreground || playerForeground);
        if (activity != null) scheduleSync(activity);
    }

    /**
     * Only the activity that is currently attached can tear the state down, so a late destroy from
     * a replaced activity changes nothing. The epoch bump drops every callback still in flight.
     */
    static void destroy(MainActivity context) {
        if (activity != context) return;
        UnlockPanel.watch(context, false);
        UnlockPanel.reset();
        if (periodic != null) context.handler.removeCallbacks(periodic);
        periodic = null;
        onSyncChanged = null;
        activity = null;
        bridge = null;
        foreground = false;
        playerForeground = false;
        epoch++;
        refreshing = false;
        deleting = false;
        refreshPending = false;
        PrivateProber.stop();
        PrivateGuide.stop(); PrivateProber.onProgress = null;
    }

    /**
     * Records input for idleFor and forwards it to the prober.
     */
    static void input() { lastInputAt = SystemClock.elapsedRealtime(); PrivateProber.input(); }

    /**
     * Idle time is measured only while the main screen, not the player, is in front.
     */
    static boolean idleFor(long interval) {
        return foreground && !playerForeground && SystemClock.elapsedRealtime() - lastInputAt >= interval;
    }

    static long syncTickMs() { return LowRam.known() ? 60000 : 15000; }

    /**
     * Local sign-out: the lock is persisted and the last sync time removed with commit before the
     * model, cache and in-flight state are invalidated.
     */
    static void clear(Context context) {
        UnlockPanel.reset();
        agentNavigating();
        locked = true;
        keyNeeded = false;
        lastSyncAt = 0;
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .edit().putBoolean("sources_locked", true).remove("sources_last_sync").commit();
        invalidateSnapshot(context);
    }

    static void settings(MainActivity context, LinearLayout parent) {
        TextView manage = Ui.button(context, "My sources", 19.0F);
        manage.setOnClickListener(ignored -> SourcesPanel.open(context));
        parent.addView(manage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Lists category rows as id, full label and short label. The first entry covers all private
     * rows and is present only when filtered rows exist; after it comes one entry for each
     * distinct source and group, in filtered order. The result is empty when no model is loaded.
     */
    static List<String[]> categories() {
        List<String[]> result = new ArrayList<>();
        if (data == null) return result;
        Set<String> seen = new HashSet<>();
        if (!filtered().isEmpty()) result.add(new String[]{MY_CATEGORY, "My sources", "Mine"});
        for (PrivateSources.Entry row : filtered()) {
            String id = MY_CATEGORY + row.sourceId + ":" + row.group;
            if (!seen.add(id)) continue;
            JSONObject owner = data.sources.get(row.sourceId);
            // The short label keeps at most five characters of longer group names.
            String clean = Models.clean(row.group, 40);
            // "Sports" has 6 characters and stays whole, giving "▸Sports", while "Documentaries"
            // becomes "Docum…"; an empty group shows "Mine".
            String group = clean.length() <= 6 ? clean : clean.substring(0, 5) + "…";
            result.add(new String[]{id, (owner == null ? "My source" : owner.optString("label", "My source")) + " › " + row.group,
                group.isEmpty() ? "Mine" : "▸" + group});
        }
        return result;
    }

    /**
     * Takes the index on the calling thread, so the background search works on that snapshot even
     * if the model changes before it runs.
     */
    static Bg.Work<List<Models.Channel>> searchRows(String query) {
        Index current = index();
        return () -> rows(current, null, query);
    }

    static List<Models.Channel> rows(String category, String search) { return rows(index(), category, search); }
    /**
     * Returns one channel per dedupe key, the first one met in filtered order. A category of null
     * or the bare prefix matches every row; any other category must equal the row's source and
     * group id exactly.
     */
    private static List<Models.Channel> rows(Index current, String category, String search) {
        List<Models.Channel> result = new ArrayList<>();
        if (current == null) return result;
        Set<String> collapsed = new HashSet<>();
        String needle = search == null ? "" : search.toLowerCase(Locale.ROOT);
        for (PrivateSources.Entry row : current.filtered) {
            if (category != null && !category.equals(MY_CATEGORY)
                && !category.equals(MY_CATEGORY + row.sourceId + ":" + row.group)) continue;
            // The search text is matched, ignoring case, as a substring of the name and original
            // name together.
            if (!needle.isEmpty() && !(row.name + " " + row.originalName)
                .toLowerCase(Locale.ROOT).contains(needle)) continue;
            if (collapsed.add(current.data.dedupeKey(row))) result.add(row.channel);
        }
        return result;
    }

    /**
     * Joins the four rule preferences with NUL separators into one comparable key for Index reuse,
     * or returns null when no activity is attached.
     */
    static String rules() {
        if (activity == null) return null;
        SharedPreferences pref = activity.getPreferences(MainActivity.MODE_PRIVATE);
        return pref.getString("source_rule_country", "") + "\0"
            + pref.getString("source_rule_language", "") + "\0"
            + pref.getString("source_rule_category", "") + "\0"
            + pref.getString("source_rule_quality", "");
    }

    /**
     * Returns an index for the current model. An exact match is reused. When only the health
     * version differs and the call is on the main thread, one background rebuild is started and
     * the existing index keeps being served. Every other mismatch is rebuilt synchronously on the
     * calling thread.
     */
    static Index index() {
        PrivateSources current = data;
        if (current == null) return null;
        boolean adult = showAdult;
        String rules = rules();
        int health = healthVersion;
        Index currentIndex = index;
        if (currentIndex != null && currentIndex.data == current && currentIndex.adult == adult
            && currentIndex.health == health && Objects.equals(currentIndex.rules, rules))
            return currentIndex;
        // The stale index is served only on the main thread, to keep it from blocking; background
        // callers fall through to a synchronous rebuild.
        if (currentIndex != null && currentIndex.data == current && currentIndex.adult == adult
            && Objects.equals(currentIndex.rules, rules) && Looper.myLooper() == Looper.getMainLooper()) {
            // Only health changed: rebuild in the background and keep serving the current index.
            if (!rebuilding) {
                rebuilding = true;
                Bg.exec.execute(() -> {
                    try {
                        index = new Index(current, adult, rules, health, computeFiltered(current, adult));
                    } catch (RuntimeException | OutOfMemoryError e) {
                        Log.w("SeldaLin", "index rebuild: " + e.getClass().getSimpleName());
                    } finally {
                        rebuilding = false;
                    }
                });
            }
            // Returns the background result instead, if it has already been published for the same
            // model.
            Index latest = index;
            if (latest != null && latest.data == current) return latest;
            return currentIndex;
        }
        // Also reached when the model, the adult opt-in or the rules changed, or when no index
        // exists yet.
        return index = new Index(current, adult, rules, health, computeFiltered(current, adult));
    }
    static List<PrivateSources.Entry> filtered() {
        Index value = index();
        // Hands out a copy, so callers may change their list without affecting the shared index.
        return value == null ? new ArrayList<>() : new ArrayList<>(value.filtered);
    }
    /**
     * Starts from the rows visible under the adult setting, then removes rows that fail a rule. A
     * country rule needs an exact country, language and category rules need membership in their
     * lists, and a quality rule of "720" removes rows whose quality is below 720, including rows
     * without a quality. Without an attached activity, no rules apply.
     */
    static List<PrivateSources.Entry> computeFiltered(PrivateSources current, boolean adult) {
        List<PrivateSources.Entry> rows = current.visible(adult);
        if (activity == null) return rows;
        SharedPreferences pref = activity.getPreferences(MainActivity.MODE_PRIVATE);
        String country = pref.getString("source_rule_country", "");
        String language = pref.getString("source_rule_language", "");
        String category = pref.getString("source_rule_category", "");
        String qualityText = pref.getString("source_rule_quality", "");
        int quality = qualityText.isEmpty() ? 0 : Integer.parseInt(qualityText);
        rows.removeIf(row -> (!country.isEmpty() && !country.equals(row.raw.optString("country")))
            || (!language.isEmpty() && !PrivateSources.strings(row.raw.optJSONArray("languages")).contains(language))
            || (!category.isEmpty() && !PrivateSources.strings(row.raw.optJSONArray("categories")).contains(category))
            || quality > row.raw.optInt("quality"));
        return rows;
    }
    /**
     * Maps the entry's health state to a label; any state other than live, dead or blocked shows
     * as not checked.
     */
    static String healthLabel(int id) {
        if (data == null || !data.entries.containsKey(id)) return "";
        String state = data.state(data.entries.get(id));
        return "live".equals(state) ? "● Working" : "dead".equals(state) ? "✕ Offline"
            : "blocked".equals(state) ? "◌ Blocked" : "○ Not checked";
    }
    /**
     * Ranks recent channels by their position in the recent list (0 for the most recent), then
     * favorites at 100, then the rest at 200 when live or 201 otherwise, and keeps the first 12. A
     * channel third in the recent list therefore ranks 2 and comes before any favorite that is not
     * recent.
     */
    static List<Models.Channel> home() {
        List<Models.Channel> rows = rows(MY_CATEGORY, null);
        if (data != null)
        rows.sort(Comparator.comparingInt(value -> {
            PrivateSources.Entry row = data.entries.get(value.id);
            int watched = data.recent.indexOf(row.id);
            if (watched >= 0) return watched;
            return data.favorites.contains(row.id) ? 100
                : 200 + ("live".equals(data.state(row)) ? 0 : 1);
        }));
        return new ArrayList<>(rows.subList(0, Math.min(12, rows.size())));
    }
    /**
     * Favorite channels from the filtered rows, one per dedupe key, in filtered order.
     */
    static List<Models.Channel> favoriteRows() {
        List<Models.Channel> result = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        if (data != null) for (PrivateSources.Entry row : filtered())
            if (data.favorites.contains(row.id) && keys.add(data.dedupeKey(row)))
                result.add(row.channel);
        return result;
    }
    /**
     * Lists each source as id, label cleaned to 80 characters, and a summary, sorted by the
     * source's "order" value. A disabled source shows "Paused"; otherwise the summary counts that
     * source's filtered rows, as in "1 channel" or "3 channels".
     */
    static List<String[]> homeSources() {
        List<String[]> rows = new ArrayList<>();
        if (data == null) return rows;
        List<Map.Entry<String, JSONObject>> list = new ArrayList<>(data.sources.entrySet());
        list.sort(Comparator.comparingInt(value -> value.getValue().optInt("order")));
        Map<String, Integer> counts = new HashMap<>();
        for (PrivateSources.Entry row : filtered()) counts.put(row.sourceId, counts.getOrDefault(row.sourceId, 0) + 1);
        for (Map.Entry<String, JSONObject> entry : list) {
            int count = counts.getOrDefault(entry.getKey(), 0);
            rows.add(new String[]{entry.getKey(), Models.clean(entry.getValue().optString("label",
                "My source"), 80),
                !entry.getValue().optBoolean("enabled", true) ? "Paused" : count + (count == 1 ? " channel" : " channels")});
        }
        return rows;
    }

    /**
     * Builds the playback list for one private entry. It returns null when the entry is hidden,
     * adult without the opt-in, unsupported, or in a disabled source. Backup URLs are added in the
     * order backups returns them, without duplicates. Each gets a "private:<kind>" label, which
     * mediaAllowed and mediaFactory use to tell private streams apart.
     */
    static StreamResolver.Result resolve(int id) {
        if (data == null) return null;
        PrivateSources.Entry start = data.entries.get(id);
        if (start == null) return null;
        if (start.hidden || (start.adult && !showAdult) || !start.supported) return null;
        JSONObject source = data.sources.get(start.sourceId);
        if (source != null && !source.optBoolean("enabled", true)) return null;
        List<String> urls = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (PrivateSources.Entry row : data.backups(start, showAdult)) {
            if (!urls.contains(row.url)) {
                urls.add(row.url);
                labels.add("private:" + row.kind);
            }
        }
        return urls.isEmpty() ? null : new StreamResolver.Result(urls, labels, false);
    }
    /**
     * Positive ids are directory ids already; a private entry maps to its directory id, and
     * anything else maps to 0.
     */
    static int publicId(int id) {
        PrivateSources.Entry entry = data == null ? null : data.entries.get(id);
        if (id > 0) return id;
        return entry == null ? 0 : PrivateSources.directoryId(entry);
    }
    /**
     * Returns a copy of the index lookup group, or an empty list when no model is loaded or
     * nothing matches.
     */
    static List<PrivateSources.Entry> matches(int id) {
        PrivateSources current = data;
        List<PrivateSources.Entry> rows = new ArrayList<>();
        Index currentIndex = current == null ? null : index();
        List<PrivateSources.Entry> all = currentIndex == null ? null : currentIndex.lookup(id);
        if (all != null) rows.addAll(all);
        return rows;
    }
    /**
     * Only channels that have a directory id can have a private alternate.
     */
    static boolean hasAlternate(int id) {
        int directoryId = publicId(id);
        if (directoryId <= 0 || data == null) return false;
        Index currentIndex = index();
        List<PrivateSources.Entry> alternates = currentIndex == null ? null : currentIndex.lookup(id);
        return alternates != null && !alternates.isEmpty();
    }
    /**
     * Manual choice between the user's sources and the free ones, keyed by directory id when there
     * is one, so a choice covers every entry of the same public channel. Cleared by
     * invalidateSnapshot.
     */
    static final Map<Integer, Boolean> sourceChoice = new ConcurrentHashMap<>();
    /**
     * A manual choice takes priority. Otherwise the user's sources are preferred when the best
     * match is live; since groups are sorted live first, that means when any match is live. The
     * answer is cached in the current index until the index is replaced.
     */
    static boolean preferYours(int id) {
        int key = publicId(id) > 0 ? publicId(id) : id;
        Boolean manual = sourceChoice.get(key);
        if (manual != null) return manual;
        PrivateSources current = data;
        if (current == null) return false;
        Index currentIndex = index();
        if (currentIndex == null) return false;
        Boolean cached = currentIndex.prefer.get(id);
        if (cached != null) return cached;
        List<PrivateSources.Entry> matches = currentIndex.lookup(id);
        boolean preferred = matches != null && !matches.isEmpty()
            && "live".equals(currentIndex.data.state(matches.get(0)));
        currentIndex.prefer.put(id, preferred);
        return preferred;
    }
    /**
     * Uses the same key as the reader above, so a choice made on one entry applies to every entry
     * sharing its directory id.
     */
    static void preferYours(int id, boolean yours) { sourceChoice.put(publicId(id) > 0 ? publicId(id) : id, yours); }

    /**
     * Private URLs are deduplicated, and the preference decides which list StreamResolver.ordered
     * receives first.
     */
    static StreamResolver.Result combine(int id, StreamResolver.Result freeSources) {
        List<String> urls = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (PrivateSources.Entry row : matches(id)) {
            if (!urls.contains(row.url)) { urls.add(row.url); labels.add("private:" + row.kind); }
        }
        StreamResolver.Result mine = new StreamResolver.Result(urls, labels, false);
        return preferYours(id) ? StreamResolver.ordered(mine, freeSources)
            : StreamResolver.ordered(freeSources, mine);
    }

    /**
     * Combines the free directory streams with the private matches. A private id must still be in
     * the filtered rows and have matches. A restricted directory channel returns null outright,
     * while a failed fetch continues with private streams only. The epoch is checked again after
     * the network call, and null is returned if the model changed meanwhile.
     */
    static StreamResolver.Result resolveWithFree(int id) {
        int generation = epoch;
        PrivateSources snapshot = data;
        int publicId = publicId(id);
        if (id < 0 && (snapshot == null || !filtered().contains(snapshot.entries.get(id))
            || matches(id).isEmpty())) return null;
        StreamResolver.Result free = null;
        if (publicId > 0) {
            try {
                JSONObject patch = Api.get().patch(publicId);
                if (Models.isRestricted(patch)) return null;
                free = StreamResolver.resolve(patch, publicId);
            } catch (Exception ignored) { }
        }
        if (generation != epoch) return null;
        StreamResolver.Result resolved = combine(id, free);
        return generation == epoch ? resolved : null;
    }

    /** Reuse known programme rails first, then fill from the private model. */
    static List<Models.Channel> mergeRows(List<Models.Channel> free, String category, boolean broad) {
        // Keeps the free channels in their order, swapping in the schedule of a private match
        // where one has a programme on now. It then appends private rows that have no directory id
        // or whose directory channel is not already listed, filtered by category and, unless
        // broad, by health, one per dedupe key.
        List<Models.Channel> rows = new ArrayList<>();
        Set<Integer> matchedPublic = new HashSet<>();
        for (Models.Channel channel : free) {
            Models.Channel shown = channel;
            List<PrivateSources.Entry> matches = matches(shown.id);
            for (PrivateSources.Entry row : matches) {
                // The first private match with a programme on now supplies the schedule.
                if (row.channel.programmeAt(GuideGrid.clock()) != null) {
                    // The free channel keeps its identity, logo and categories; only the now, next
                    // and programme list come from the private row.
                    Models.Channel p = row.channel;
                    shown = new Models.Channel(shown.id, shown.title, shown.logo, shown.country,
                        shown.categories, p.now, p.next, shown.languages, p.programmes, "");
                    break;
                }
            }
            // A free channel listed more than once is added only at its first position.
            if (matchedPublic.add(channel.id)) rows.add(shown);
        }
        Set<String> seen = new HashSet<>();
        for (PrivateSources.Entry row : filtered()) {
            int publicId = PrivateSources.directoryId(row);
            if (publicId > 0 && matchedPublic.contains(publicId)) continue;
            if (!broad && "dead".equals(data.state(row))) continue;
            // An empty category or the bare prefix accepts every row; any other category must be
            // in the row's categories.
            if (category != null && !category.isEmpty() && !MY_CATEGORY.equals(category)
                && !PrivateSources.strings(row.raw.optJSONArray("categories")).contains(category)) continue;
            if (!seen.add(data.dedupeKey(row))) continue;
            rows.add(row.channel);
        }
        return rows;
    }

    static MyGroups vaultGroups() { return locked || data == null ? MyGroups.EMPTY : data.myGroups; }

    /** Group reference: "public:" with the directory id, "private:" with the source entry id. */
    static String groupRef(int id) {
        // Rejects private ids that are empty, longer than 100 characters or contain whitespace, so
        // every returned reference is one token with no spaces.
        if (id > 0) return "public:" + id;
        PrivateSources.Entry entry = data == null ? null : data.entries.get(id);
        return entry == null || entry.id.isEmpty() || entry.id.length() > 100
            || entry.id.matches(".*\\s.*") ? null : "private:" + entry.id;
    }

    /** Private rows of a group in group rank order, leaving out the excluded directory ids. */
    static List<Models.Channel> groupRows(MyGroups.Group group, Collection<Integer> exclude,
                                          boolean broad) {
        // Returns nothing without a model or group, or while locked. Rows that are dead (unless
        // broad), whose directory id is excluded, that are not in the group, or whose dedupe key
        // was already seen are skipped.
        List<Models.Channel> out = new ArrayList<>();
        if (data == null || group == null || locked) return out;
        List<Object[]> ranked = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (PrivateSources.Entry row : filtered()) {
            if (!broad && "dead".equals(data.state(row))) continue;
            int id = PrivateSources.directoryId(row);
            if (id > 0 && exclude != null && exclude.contains(id)) continue;
            List<String> refs = PrivateSources.groupRefs(row);
            String label = PrivateSources.groupText(row);
            if (!group.has(refs, label) || !seen.add(data.dedupeKey(row))) continue;
            ranked.add(new Object[]{group.rank(refs), row.channel});
        }
        // The sort is stable, so rows of equal rank keep their filtered order.
        ranked.sort(Comparator.comparingInt(value -> (int) value[0]));
        for (Object[] value : ranked) out.add((Models.Channel) value[1]);
        return out;
    }
    /**
     * "mytv" starts from the favorites, a "mine:" category from that category's private rows, and
     * any other value from all private rows. Rows are then removed when they are dead (unless
     * broad), outside a non-mine category, or, for "mytv", no longer a favorite.
     */
    static List<Models.Channel> guideRows(String category, boolean broad) {
        boolean mine = category != null && category.startsWith(MY_CATEGORY);
        List<Models.Channel> rows = "mytv".equals(category) ? favoriteRows()
            : rows(mine ? category : MY_CATEGORY, null);
        if (data == null) return rows;
        rows.removeIf(channel -> {
            PrivateSources.Entry row = data.entries.get(channel.id);
            return row == null || (!broad && "dead".equals(data.state(row)))
                || (!mine && category != null && !category.isEmpty() && !"mytv".equals(category)
                && !PrivateSources.strings(row.raw.optJSONArray("categories")).contains(category))
                || ("mytv".equals(category) && !data.favorites.contains(row.id));
        });
        return rows;
    }
    /**
     * Returns the private channel stored under the object's "id" field, or null when there is no
     * model or no such entry.
     */
    static Models.Channel fromJson(JSONObject value) {
        if (data == null) return null;
        return data.entries.containsKey(value.optInt("id"))
            ? data.entries.get(value.optInt("id")).channel : null;
    }
    static boolean favorite(int id) {
        return data != null && data.entries.containsKey(id)
            && data.favorites.contains(data.entries.get(id).id);
    }
    /**
     * Updates the favorites set in place, refreshes the UI, and saves the change through the
     * bridge. The argument text is the quoted entry id and the boolean, passed as two JavaScript
     * arguments.
     */
    static void favorite(Context context, int id, boolean favorite) {
        if (data == null || !data.entries.containsKey(id)) return;
        PrivateSources.Entry row = data.entries.get(id);
        Set<String> values = data.favorites;
        if (favorite) values.add(row.id); else values.remove(row.id);
        changed(activity);
        call("preferences", JsCalls.quote(row.id) + "," + favorite, null);
    }

    /**
     * Moves the entry to the front of the recent list in memory and reports it to the bridge; the
     * recent order drives home()'s ranking.
     */
    static void watched(Context context, int id) {
        if (data == null || !data.entries.containsKey(id)) return;
        PrivateSources.Entry row = data.entries.get(id);
        data.recent.remove(row.id);
        data.recent.add(0, row.id);
        call("watched", JsCalls.quote(row.id), null);
    }

    /** Playback health reports waiting to be sent as a batch. */
    static final List<JSONObject> healthQueue = new ArrayList<>();
    /**
     * elapsedRealtime when the oldest report now in healthQueue was added.
     */
    static long healthSince;

    /**
     * Applies a playback outcome to the model at once and bumps healthVersion, so the next index()
     * rebuild reflects it, then queues the report for the bridge. The batch is flushed at 50
     * reports, or when a new report arrives at least 5 minutes after the oldest one. Reports at t
     * and t+6 min are both sent on the second call.
     */
    static void health(Context context, int id, String reason) {
        if (data == null || !data.entries.containsKey(id)) return;
        PrivateSources.Entry row = data.entries.get(id);
        String state = PrivateProber.classify(reason);
        JSONObject item = PrivateSources.json("id", row.id);
        try { item.put("state", state).put("detail", "live".equals(state) ? "Video played on TV"
            : "TV: " + PrivateProber.safeReason(reason)).put("by", "tv")
            .put("checkedAt", PrivateGuide.iso(System.currentTimeMillis())); } catch (Exception ignored) { }
        data.health.put(row.id, item);
        healthVersion++;
        long now = SystemClock.elapsedRealtime();
        if (healthQueue.isEmpty()) healthSince = now;
        healthQueue.add(item);
        if (healthQueue.size() >= HEALTH_BATCH || now - healthSince >= HEALTH_FLUSH_MS) flushHealth();
    }

    /**
     * The entry is found by stream URL, so the report goes to the first entry whose URL matches,
     * even when several entries share that URL.
     */
    static void streamHealth(Context context, int channel, String url, String reason) {
        if (data == null) return;
        for (PrivateSources.Entry row : data.entries.values())
            if (row.url.equals(url)) { health(context, row.nativeId, reason); return; }
    }

    /**
     * Queued reports wait while no bridge exists and are discarded when locked. The queue is
     * cleared before the call, so reports added during the call start a new batch.
     */
    static void flushHealth() {
        if (healthQueue.isEmpty() || bridge == null) return;
        if (locked) { healthQueue.clear(); return; }
        JSONArray batch = new JSONArray();
        for (JSONObject item : healthQueue) batch.put(item);
        healthQueue.clear();
        call("setHealth", batch, null);
    }

    /**
     * Non-private media must be an HTTPS URL that UrlPolicy accepts; private media is checked
     * against the current host set.
     */
    static boolean mediaAllowed(String url, String mimeType) {
        if (mimeType == null || !mimeType.startsWith("private:"))
            return UrlPolicy.parseHttps(url) != null;
        return PrivateHttp.allowed(url, mediaHosts);
    }
    /**
     * Copies the set under its monitor, because iterating a synchronized set requires holding its
     * lock.
     */
    static Set<String> hostSnapshot() { synchronized (mediaHosts) { return new HashSet<>(mediaHosts); } }
    /**
     * Same host extraction as hosts(), but installs the result directly into mediaHosts under its
     * lock.
     */
    static void updateHosts(PrivateSources value) {
        Set<String> result = new HashSet<>();
        for (PrivateSources.Entry row : value.entries.values()) {
            URI uri = PrivateHttp.parse(row.url);
            if (uri != null) result.add(uri.getHost().toLowerCase(Locale.ROOT));
        }
        synchronized (mediaHosts) { mediaHosts.clear(); mediaHosts.addAll(result); }
    }
    /**
     * Private streams use a PrivateHttp data source built with a copy of the host set taken each
     * time a source is created; other streams keep the normal factory.
     */
    static DataSource.Factory mediaFactory(
        DataSource.Factory normal, String uri, String mimeType) {
        return mimeType != null && mimeType.startsWith("private:")
            ? () -> new PrivateHttp(hostSnapshot()) : normal;
    }

    /**
     * Reports 204 when sign-out in the page succeeds and 0 when it throws, through the same result
     * message shape that call() expects.
     */
    static String logoutScript(int request) {
        return "(async()=>{try{await window.SeldaLinNativeSignOut();SeldaLinNative.postMessage(JSON.stringify({type:'result',req:"
            + request + ",status:204,body:''}));}catch(e){SeldaLinNative.postMessage(JSON.stringify({type:'result',req:"
            + request + ",status:0,body:''}));}})();";
    }

    /**
     * Optional chaining makes the call a no-op when the page does not define the erase function.
     */
    static String eraseScript() { return "window.SeldaLinNativeErase?.()"; }

    /** Removal is sent in chunks of 1000 ids. */
    static void removeChannels(JSONArray ids, Done done) { removeChannels(ids, 0, done); }
    /**
     * Removes ids in chunks of up to 1000, starting the next chunk only after the previous one
     * returned 200; the first failing status is passed to done and stops the chain. 2500 ids go as
     * 0–999, 1000–1999 and 2000–2499, then done gets an empty object and 200, which an empty array
     * gets at once.
     */
    static void removeChannels(JSONArray ids, int start, Done done) {
        if (start >= ids.length()) { done.done(new JSONObject(), 200); return; }
        JSONArray chunk = new JSONArray();
        int end = Math.min(ids.length(), start + 1000);
        for (int i = start; i < end; i++) chunk.put(ids.opt(i));
        call("removeChannels", chunk, (result, status) -> {
            // Each chunk goes through call(), which wipes the local snapshot beforehand and starts
            // a refresh after each reply.
            if (status == 200) removeChannels(ids, start + chunk.length(), done);
            else done.done(result, status);
        });
    }
}
