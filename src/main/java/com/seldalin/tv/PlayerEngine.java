package com.seldalin.tv;

import android.content.Context;
import android.view.SurfaceView;

import java.util.Collections;
import java.util.List;

/** A swappable in-app video engine. It renders into a {@link SurfaceView}
 *  and reports through {@link Listener}; a {@link Factory} creates it. Playback
 *  control is url-addressed. */
interface PlayerEngine {
    void play(String streamUrl, String sniffedDashUrl);
    /**
     * Control is addressed by URL.
     */
    void playPause(String streamUrl);
    /**
     * Optional capabilities. An engine that lacks them reports 0, false, an empty label or no
     * tracks.
     */
    default void seekTo(long posMs) { }
    default long position() { return 0L; }
    default long duration() { return 0L; }
    default boolean isPlaying() { return false; }

    default String qualityLabel() { return ""; }

    /** Audio or subtitle track labels; none by default. */
    default List<String> trackLabels(boolean audio) { return Collections.emptyList(); }
    /**
     * The index refers to the list from trackLabels with the same audio flag.
     */
    default void selectTrack(boolean audio, int index) { }

    /**
     * After release the engine is not used again.
     */
    void release();

    interface Factory {
        PlayerEngine create(Context context, SurfaceView surface, Listener listener);
    }

    interface Listener {
        void onBuffering();
        default void onFirstFrame() {}
        void onPlaying();
        default void onEnded() {}
        void onError(String message);
        default void onSubtitles(CharSequence text) {}

        /** Display dimensions and pixel-aspect ratio. */
        void onVideoSize(int width, int height, float pixelAspectRatio);
    }
}
