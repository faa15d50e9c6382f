package com.seldalin.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The low-resource device policy: a stored on / off / auto setting, automatic
 * detection for devices under 2 GiB or Fire TV Sticks, and a serial queue for
 * heavy background work. No method performs network I/O.
 */
final class LowRam {
    /** Automatic profile threshold, exactly 2048 MiB. */
    static final long LIMIT_BYTES = 2048L * 1024L * 1024L;
    /** Non-essential work is held back for this long after playback starts. */
    static final long DEFER_AFTER_PLAY_MS = 30_000L;

    static final String PREF = "low_resource_mode";

    /**
     * Cached decision. It is null until on() resolves it, and set() clears it.
     */
    private static volatile Boolean on;
    /** Time of the most recent playback start. */
    static volatile long playStartedAt;

    private LowRam() {}

    /** The stored setting: on | off | auto. */
    static String setting(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("seldalin_device", Context.MODE_PRIVATE)
                .getString(PREF, "auto");
    }

    /** Persist the setting and resolve the policy again. */
    static void set(Context context, String value) {
        // commit() writes synchronously on the calling thread.
        context.getApplicationContext()
                .getSharedPreferences("seldalin_device", Context.MODE_PRIVATE).edit()
                .putString(PREF, value).commit();
        // Clearing the cache makes on() read the new setting.
        on = null;
        on(context);
    }

    /** Fire TV Stick model prefixes. */
    static boolean fireTvStick(String model) {
        return model != null && (model.startsWith("AFTMM")
                || model.startsWith("AFTSS"));
    }

    /** The automatic profile, independent of a user's override. */
    static boolean detected(Context context) {
        boolean ruleTwo = fireTvStick(Build.MODEL);
        try {
            ActivityManager manager = (ActivityManager) context.getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(info);
                // The Fire TV Stick rule applies regardless of memory. totalMem > 0 ignores an
                // unfilled value. Exactly 2048 MiB is not low. If a probe throws, only the model
                // rule remains.
                ruleTwo |= manager.isLowRamDevice() || (info.totalMem > 0
                        && info.totalMem < LIMIT_BYTES);
            }
        } catch (RuntimeException ignored) {}
        return ruleTwo;
    }

    /**
     * Resolve the effective policy once per process. The configured value is read
     * first; only Auto probes the device.
     */
    static boolean on(Context context) {
        // A forced value beats both the stored setting and the cache, and is never cached.
        Boolean decided = forced;
        if (decided != null) return decided;
        decided = LowRam.on;
        if (decided != null) return decided;
        // If reading preferences throws, this behaves as "auto".
        String value = "auto";
        try {
            value = setting(context);
        } catch (RuntimeException ignored) {}
        // Any stored value other than "on" or "off" acts as auto.
        decided = "on".equals(value) || (!"off".equals(value) && detected(context));
        LowRam.on = decided;
        return decided;
    }

    /** Start the post-play window. */
    static void playing() {
        playStartedAt = SystemClock.elapsedRealtime();
    }

    static boolean holdNonEssential() {
        // Zero means playback never started. Elapsed realtime is unaffected by wall-clock changes.
        return known() && playStartedAt > 0L
                && SystemClock.elapsedRealtime() - playStartedAt < DEFER_AFTER_PLAY_MS;
    }

    /**
     * Runs heavy work: on the test executor if set, on the single serial queue
     * when the low-resource policy is on, otherwise on the shared executor.
     */
    static void heavy(Runnable task) {
        Executor override = serialForTests;
        if (override != null) {
            override.execute(task);
            return;
        }
        // Before on() has resolved the policy, known() is false and work goes to Bg.exec.
        if (Bg.exec instanceof ExecutorService && known()) {
            SERIAL.execute(task);
            return;
        }
        Bg.exec.execute(task);
    }

    /**
     * Low-RAM devices get at most 12 MiB or a tenth of the heap; others at most
     * 48 MiB or a sixth of the heap.
     */
    static int artworkCacheBytes(long maxMemory, boolean lowRam) {
        // A 64 MiB low-RAM heap gives min(12 MiB, 6.4 MiB) = 6.4 MiB. A 512 MiB heap otherwise
        // gives 48 MiB. The result never exceeds 48 MiB, so the int cast cannot overflow.
        return (int) Math.min(lowRam ? 12L << 20 : 48L << 20, maxMemory / (lowRam ? 10 : 6));
    }

    /** True only once the policy has been resolved (or forced) as on in this process. */
    static boolean known() {
        Boolean decided = forced;
        // Never triggers resolution itself.
        return decided != null ? decided : on != null && on;
    }

    // One daemon named thread for heavy work.
    private static final Executor SERIAL = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "seldalin-heavy");
        thread.setDaemon(true);
        return thread;
    });

    // Package-private overrides; null in normal operation.
    static volatile Boolean forced;
    static volatile Executor serialForTests;
}
