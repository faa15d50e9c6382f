/*
 * A Robolectric shadow for SurfaceView, used when a test's @Config lists it, whose holder returns
 * a Surface built on a SurfaceTexture and a fixed 1920x1080 frame, so player code gets a non-null
 * surface and a size.
 */
package com.seldalin.tv;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's display surface: a SurfaceView whose holder hands the player a real Surface. */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {
    /**
     * One holder per view; every getHolder call returns this same one.
     */
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static final class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override public Surface getSurface() {
            return surface;
        }

        @Override public Rect getSurfaceFrame() {
            // A new Rect on each call, so a caller that changes it does not affect later calls.
            return new Rect(0, 0, 1920, 1080);
        }
    }
}
