/*
 * Decides whether the device should get the TV interface, checking the current UI mode first and
 * then system features.
 */
package com.seldalin.tv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/** TV vs phone detection: UI mode, Leanback feature, and touch fallback. */
final class FormFactor {
    private FormFactor() {}

    static boolean isTv(final Context context) {
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;
        PackageManager packageManager = context.getPackageManager();
        // Any one of the Leanback feature, the Fire TV feature string or the absence of a
        // touchscreen counts as TV.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature("amazon.hardware.fire_tv")
                || !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

}
