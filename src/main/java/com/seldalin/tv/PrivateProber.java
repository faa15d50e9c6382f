/*
 * Checks channel health in the background by playing each queued channel, one at a time, in an
 * invisible 1x1 surface. All state is static and shared. start builds the queue and next takes one
 * entry and launches an engine. The engine's listener or a timeout calls finish, which reports the
 * result and calls next again. A generation counter, bumped by every release, makes callbacks from
 * replaced engines do nothing. input defers probing while the user is interacting, and stop clears
 * everything. The factory and the two predicates are fields so they can be swapped.
 */
package com.seldalin.tv;

import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

final class PrivateProber {
    /**
     * Automatic runs stop queueing once queued plus already-finished probes reach 300; manual runs
     * ignore this. TIMEOUT caps one probe at 10 s, IDLE is the 5 s quiet period after input, and
     * HEALTH_TTL is 24 h.
     */
    static final int SESSION_BUDGET = 300;
    static final long TIMEOUT = 10_000, IDLE = 5_000, HEALTH_TTL = 86_400_000L;
    static MainActivity owner;
    static final ArrayDeque<Integer> queue = new ArrayDeque<>();
    static PlayerEngine engine;
    static SurfaceView surface;
    static int generation, current, completed, total, sessionCount;
    static boolean active, forced;
    static String source;
    static long idleUntil;
    static Runnable wake, timeout;
    static String progress = "Not testing";
    static Runnable onProgress;
    static PlayerEngine.Factory factory = (c, v, l) -> new ExoEngine(c, v, l, true);
    static Predicate<MainActivity> networkGate = PrivateProber::networkAllowed;
    static Predicate<MainActivity> memoryTight = PrivateProber::lowMemory;

    static boolean networkAllowed(MainActivity a) {
        ConnectivityManager c = (ConnectivityManager) a.getSystemService(MainActivity.CONNECTIVITY_SERVICE);
        // A missing service, a metered network or active data saver all block testing.
        return c != null && !c.isActiveNetworkMetered() && c.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
    static boolean lowMemory(MainActivity a) {
        Runtime r = Runtime.getRuntime();
        // Memory counts as tight when used heap exceeds 70% of the maximum (for example, above
        // about 179 MB of 256 MB), or when the system reports low memory.
        if (r.totalMemory() - r.freeMemory() > r.maxMemory() * 7 / 10) return true;
        ActivityManager m = (ActivityManager) a.getSystemService(MainActivity.ACTIVITY_SERVICE);
        if (m == null) return false;
        ActivityManager.MemoryInfo i = new ActivityManager.MemoryInfo();
        m.getMemoryInfo(i); return i.lowMemory;
    }
    static List<PrivateSources.Entry> orderedRows(PrivateSources sources, boolean adult) {
        List<PrivateSources.Entry> rows = sources.visible(adult);
        // Favorites sort first, then recent entries, then the rest. Within a tier, the smallest
        // checked time comes first.
        Comparator<PrivateSources.Entry> byTier = Comparator
                .comparingInt(e -> sources.favorites.contains(e.id) ? 0 : sources.recent.contains(e.id) ? 1 : 2);
        rows.sort(byTier.thenComparingLong(sources::checked));
        return rows;
    }
    static void start(MainActivity a, String sourceId, boolean manual) { start(a, sourceId, manual, null); }
    static void start(MainActivity a, String sourceId, boolean manual, List<PrivateSources.Entry> priority) {
        // Returns silently if a run is already active, the adapter is not in the foreground, there
        // is no data, or an automatic run is held back.
        if (active || !SourcesAdapter.foreground || SourcesAdapter.data == null
                || (!manual && LowRam.holdNonEssential())) return;
        if (!networkGate.test(a)) { progress = "Testing paused · metered/data-saver network"; return; }
        owner = a; source = sourceId; forced = manual; completed = 0; queue.clear();
        PrivateSources data = SourcesAdapter.data;
        for (PrivateSources.Entry e : priority != null ? priority
                : orderedRows(data, SourcesAdapter.showAdult)) {
            if (e.supported && (sourceId == null || e.sourceId.equals(sourceId))
                    && eligible(data.checked(e), System.currentTimeMillis(), manual)) {
                if (!manual && queue.size() + sessionCount >= SESSION_BUDGET) break;
                queue.add(e.nativeId);
            }
        }
        total = queue.size();
        if (total == 0) { progress = "All eligible channels checked"; return; }
        // The first probe starts no sooner than IDLE from now, and an input window already later
        // than that is kept.
        active = true; idleUntil = Math.max(idleUntil, SystemClock.uptimeMillis() + IDLE); next();
    }
    static void next() {
        if (!active || owner == null || !SourcesAdapter.foreground) return;
        // release drops the previous probe's engine, surface and pending callbacks before anything
        // else. A remaining idle wait reposts next.
        release(); long wait = idleUntil - SystemClock.uptimeMillis();
        if (wait > 0) { wake = PrivateProber::next; owner.handler.postDelayed(wake, wait); return; }
        Integer id = queue.poll();
        if (id == null) {
            active = false; progress = "Finished · " + completed + " / " + total + " checked";
            SourcesAdapter.flushHealth(); notifyProgress(); return;
        }
        if (memoryTight.test(owner)) {
            // Under memory pressure the entry goes back to the head of the queue and the run stops
            // rather than waiting.
            queue.addFirst(id); active = false; progress = "Testing paused · low memory";
            SourcesAdapter.flushHealth(); notifyProgress(); return;
        }
        PrivateSources.Entry e = SourcesAdapter.data == null ? null : SourcesAdapter.data.entries.get(id);
        // An id whose entry has disappeared is skipped.
        if (e == null) { next(); return; }
        // gen is captured by the listener and the timeout. Any later release makes it stale, so
        // late or duplicate callbacks are ignored.
        current = id; int gen = ++generation;
        progress = "Testing " + (completed + 1) + " / " + total + " · " + e.name; notifyProgress();
        surface = new SurfaceView(owner); surface.setAlpha(0); surface.setFocusable(false);
        owner.root.addView(surface, new FrameLayout.LayoutParams(1, 1));
        try {
            engine = factory.create(owner, surface, new PlayerEngine.Listener() {
                @Override public void onFirstFrame() { finish(gen, "live"); }
                @Override public void onError(String r) { finish(gen, r); }
                @Override public void onEnded() { finish(gen, "ended"); }
                @Override public void onVideoSize(int w, int h, float p) {} @Override public void onBuffering() {}
                @Override public void onPlaying() {}
            });
            timeout = () -> finish(gen, "timeout"); owner.handler.postDelayed(timeout, TIMEOUT);
            engine.play(e.url, "private:" + e.kind);
        } catch (RuntimeException error) { finish(gen, "decoder"); }
    }
    static void finish(int gen, String reason) {
        if (!active || gen != generation) return;
        // current is read before release because release leads to it being replaced by the next
        // probe.
        int finishedId = current; release(); completed++; sessionCount++;
        SourcesAdapter.health(owner, finishedId, reason); notifyProgress(); next();
    }
    static void input() {
        idleUntil = SystemClock.uptimeMillis() + IDLE;
        // An interrupted probe goes back to the head of the queue. next then waits out the new
        // idle period before retrying it.
        if (active && engine != null) { queue.addFirst(current); release(); next(); }
    }
    static void release() {
        generation++;
        if (owner != null) { if (wake != null) owner.handler.removeCallbacks(wake); if (timeout != null) owner.handler.removeCallbacks(timeout); }
        wake = null; timeout = null;
        if (engine != null) { engine.release(); engine = null; }
        if (surface != null) { if (surface.getParent() instanceof ViewGroup) ((ViewGroup) surface.getParent()).removeView(surface); surface = null; }
    }
    static void stop() { if (active) SourcesAdapter.flushHealth(); active = false; release(); queue.clear(); progress = "Paused"; notifyProgress(); owner = null; }
    static void notifyProgress() { if (onProgress != null) onProgress.run(); }
    static String safeReason(String r) {
        // The whole string must match, so "http404" passes. Anything else, including "dns",
        // becomes "network".
        if (r == null) return "network"; if (r.matches("http[0-9]{3}|timeout|live|decoder|ended")) return r;
        return "network";
    }
    static String classify(String reason) {
        if ("live".equals(reason)) return "live";
        // Any other reason is "blocked", including null, timeout and codes such as http403. Only
        // dns, 404, 410 and 5xx count as dead.
        return "dns".equals(reason) || (reason != null && reason.matches("http(?:404|410|5[0-9]{2})")) ? "dead" : "blocked";
    }
    static boolean eligible(long checked, long now, boolean manual) {
        // A check 25 hours old is eligible again. A value of 0 or less means never checked.
        return manual || checked <= 0 || now - checked >= HEALTH_TTL;
    }
}
