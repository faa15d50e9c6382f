/*
 * Shows a video preview of the focused channel inside the home tab's art frame. queue stops any
 * current preview and schedules start 600 ms later; start resolves the channel on a background
 * thread, then adds a SurfaceView and player engine. A one-second lease loop rechecks the
 * conditions and stops playback once they fail. A generation counter, bumped by every stop and
 * start, makes stale resolve results and player callbacks do nothing.
 */
package com.seldalin.tv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Video preview of the focused channel on the home tab. */
final class HomePreview {

    interface Resolver {
        StreamResolver.Result resolve(int channelId) throws Exception;
    }

    /**
     * Non-final static hooks for the engine factory, network check and resolver, so they can be
     * replaced.
     */
    static PlayerEngine.Factory factory =
            (context, surface, listener) -> new ExoEngine(context, surface, listener, true);
    static Predicate<MainActivity> networkGate = HomePreview::networkAllowed;
    static Resolver resolver = SourcesAdapter::resolveWithFree;

    private final MainActivity activity;
    private final FrameLayout art;
    private final BooleanSupplier active;
    private Models.Channel channel;
    SurfaceView surface;
    PlayerEngine engine;
    private int generation;

    HomePreview(MainActivity activity, FrameLayout art, BooleanSupplier active) {
        this.activity = activity;
        this.art = art;
        this.active = active;
    }

    /**
     * Allows previews only on an unmetered network with background data restriction not enabled.
     */
    private static boolean networkAllowed(MainActivity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && !cm.isActiveNetworkMetered()
                && cm.getRestrictBackgroundStatus()
                        != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private boolean allowed() {
        return !LowRam.on(activity) && active.getAsBoolean() && art.hasWindowFocus()
                && activity.current == MainActivity.Tab.HOME && activity.panel == null
                && !activity.isFinishing() && networkGate.test(activity);
    }

    /**
     * The 600 ms delay means quickly moving focus across channels starts nothing; each call
     * cancels the pending start.
     */
    void queue(Models.Channel next) {
        stop();
        channel = next;
        if (channel != null && allowed()) activity.handler.postDelayed(start, 600);
    }

    void stop() {
        // Bumping the generation invalidates an in-flight resolve and any callbacks from the
        // released engine.
        generation++;
        activity.handler.removeCallbacks(start);
        activity.handler.removeCallbacks(timeout);
        activity.handler.removeCallbacks(lease);
        if (engine != null) {
            engine.release();
            engine = null;
        }
        if (surface != null) {
            art.removeView(surface);
            surface = null;
        }
    }

    /**
     * Held as fields so removeCallbacks matches the exact instances that were posted.
     */
    private final Runnable start = this::start;
    private final Runnable timeout = this::stop;
    /**
     * Runs each second while an engine exists, stopping as soon as any condition in allowed fails.
     */
    private final Runnable lease = new Runnable() {
        @Override public void run() {
            if (engine == null) return;
            if (!allowed()) {
                stop();
                return;
            }
            SourcesAdapter.input();
            activity.handler.postDelayed(this, 1_000);
        }
    };

    private void start() {
        if (channel == null || !allowed()) return;
        int gen = ++generation;
        int id = channel.id;
        SourcesAdapter.input();
        // Playback is stopped after 3 seconds unless the first frame clears this timeout.
        activity.handler.postDelayed(timeout, 3_000);
        Bg.run(() -> resolver.resolve(id), (result, failure) -> {
            if (gen != generation || !allowed()) return;
            // Failures, empty URL lists and streams needing the web player show no preview.
            if (failure != null || result == null || result.urls.isEmpty() || result.needsWebPlayer) {
                stop();
                return;
            }
            surface = new SurfaceView(activity);
            surface.setFocusable(false);
            surface.setClickable(false);
            art.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            try {
                engine = factory.create(activity, surface, new PlayerEngine.Listener() {
                    @Override public void onVideoSize(int width, int height, float pixel) {
                        // The negated check also rejects a NaN pixel ratio.
                        if (gen == generation && surface != null && width > 0 && height > 0
                                && !(pixel <= 0f)) {
                            // Fits the video inside the frame: 1920x1080 at ratio 1 in an 800x600
                            // frame gives aspect 1.778, width min(800, 1067) = 800 and height
                            // min(600, 450) = 450, centered.
                            float videoAspect = width * pixel / height;
                            int availableWidth = art.getWidth();
                            int availableHeight = art.getHeight();
                            if (availableWidth <= 0 || availableHeight <= 0) return;
                            int fittedWidth = Math.min(availableWidth,
                                    Math.round(availableHeight * videoAspect));
                            int fittedHeight = Math.min(availableHeight,
                                    Math.round(availableWidth / videoAspect));
                            surface.setLayoutParams(new FrameLayout.LayoutParams(fittedWidth,
                                    fittedHeight, android.view.Gravity.CENTER));
                        }
                    }
                    @Override public void onBuffering() { }
                    @Override public void onPlaying() { }
                    @Override public void onFirstFrame() {
                        if (gen == generation) activity.handler.removeCallbacks(timeout);
                    }
                    @Override public void onError(String message) {
                        if (gen == generation) stop();
                    }
                    @Override public void onEnded() {
                        if (gen == generation) stop();
                    }
                });
                // Plays the first resolved URL with its kind, then starts the lease loop.
                engine.play(result.urls.get(0), result.kinds.get(0));
                lease.run();
            } catch (RuntimeException e) {
                // Engine creation or play failures tear down the surface as well.
                stop();
            }
        });
    }
}
