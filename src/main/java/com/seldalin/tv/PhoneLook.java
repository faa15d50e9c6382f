/*
 * Holds the colour palette and applies system-bar handling. The constructor picks dark or light
 * from the alwaysDark flag or the device night mode, and each colour field takes one of two fixed
 * values. dp turns dips into whole pixels. fitBars tints the decor, lets the window draw behind
 * the bars, and pads one root view by the insets so content stays clear of the bars.
 */
package com.seldalin.tv;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

final class PhoneLook {
    final boolean night;
    final int bg, surface, text, muted, accent, accentInk, stroke;

    PhoneLook(Activity activity) {
        this(activity, false);
    }

    PhoneLook(Activity activity, boolean alwaysDark) {
        // With alwaysDark true, the device night-mode setting is ignored.
        night = alwaysDark ||
                (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        bg = night ? 0xFF07090D : 0xFFF6F7F9;
        surface = night ? 0xFF131822 : 0xFFFFFFFF;
        text = night ? 0xFFF5F7FB : 0xFF10141B;
        muted = night ? 0xFFA9B3C2 : 0xFF4A5462;
        accent = night ? 0xFFC4FF4D : 0xFF3D6B00;
        accentInk = night ? 0xFF0A1400 : 0xFFFFFFFF; // ink on filled accent
        stroke = night ? 0x29FFFFFF : 0x1F10141B;
    }

    /**
     * Rounds to whole pixels, e.g. 40dp at density 2.75 gives 110px. Callers use max(1, ...) where
     * a zero result must be avoided.
     */
    int dp(Activity activity, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics()));
    }

    @SuppressWarnings("deprecation")
    void fitBars(Activity activity, View insetRoot) {
        activity.getWindow().getDecorView().setBackgroundColor(bg); // bar tint = ink
        // Pads the view by the insets and returns them unconsumed. From API 30 the bottom value is
        // the larger of the bar and keyboard insets, e.g. 48 and 800 give 800, so content stays
        // above the keyboard.
        insetRoot.setOnApplyWindowInsetsListener((v, insets) -> {
            int l;
            int t;
            int r;
            int b;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets s = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                l = s.left;
                t = s.top;
                r = s.right;
                b = Math.max(s.bottom, ime.bottom);
            } else {
                l = insets.getSystemWindowInsetLeft();
                t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight();
                b = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(l, t, r, b);
            return insets;
        });
        if (Build.VERSION.SDK_INT >= 30) {
            // The window draws behind the bars, so only the padding listener keeps content clear
            // of them.
            activity.getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = activity.getWindow().getInsetsController();
            if (c != null) {
                c.show(WindowInsets.Type.systemBars());
                // dark look → light icons; light look → dark icons
                int appearance = night ? 0 : (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                // The second argument is the mask, so in dark mode both light-bar flags are
                // cleared rather than left unchanged.
                c.setSystemBarsAppearance(appearance,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // Before API 30, layout flags give the same behind-the-bars layout, and only the
            // status bar gets the light-icon flag.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | (night ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        // Makes the listener run now instead of waiting for the next inset change.
        insetRoot.requestApplyInsets();
    }
}
