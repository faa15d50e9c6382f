package com.seldalin.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * When to look for an update and what to do with the answer: checks on
 * start, on return to the app and from Settings, offers a newer version in
 * {@link UpdatePanel}, and routes the installer's answer back to it.
 */
final class UpdateFlow {
    /** Between automatic checks on return to the app. */
    static final long CHECK_EVERY_MS = 6 * 3_600_000L;
    /** Low-resource mode checks at most this often, and only at start. */
    static final long LOW_RESOURCE_EVERY_MS = 24 * 3_600_000L;

    /** The panel that handed a file to the installer and waits for its answer. */
    static UpdatePanel waiting;
    /** The panel on screen, if any. */
    static UpdatePanel shown;
    /** {resultCode, installer status} that arrived while no panel was there to show it. */
    static int[] lastAnswer;
    private static boolean checking;

    private UpdateFlow() {}

    static String installedName(Context context) {
        return AppConfig.VERSION_NAME;
    }

    /** A fresh start: report a finished update, then check. */
    static void onOpen(MainActivity a) {
        int attempted = a.state.updateAttemptCode();
        if (attempted != 0 && AppConfig.VERSION_CODE >= attempted) {
            a.state.clearUpdateAttempt();
            Toast.makeText(a, a.getString(R.string.update_done, AppConfig.VERSION_NAME),
                    Toast.LENGTH_LONG).show();
        }
        long since = System.currentTimeMillis() - a.state.updateCheckedAt();
        if (!LowRam.on(a) || since >= LOW_RESOURCE_EVERY_MS) check(a, true);
    }

    /** Back in the app: maybe installs were just allowed; else check when due. */
    static void onResume(MainActivity a) {
        if (shown != null && a.panel == shown.view) {
            shown.permissionMaybeChanged();
            return;
        }
        if (!LowRam.on(a) && System.currentTimeMillis() - a.state.updateCheckedAt() >= CHECK_EVERY_MS)
            check(a, true);
    }

    /** The Settings row. */
    static void checkNow(MainActivity a) {
        Toast.makeText(a, R.string.update_checking, Toast.LENGTH_SHORT).show();
        check(a, false);
    }

    /**
     * An automatic check stays silent unless there is something to offer,
     * and leaves a version put off with "Later" alone unless it is required.
     */
    static void check(MainActivity a, boolean auto) {
        if (checking) return;
        checking = true;
        Bg.run(UpdateManifest::fetch, (m, error) -> {
            checking = false;
            if (a.isFinishing() || a.isDestroyed()) return;
            if (error != null || m == null) {
                if (!auto) Toast.makeText(a, R.string.update_check_failed, Toast.LENGTH_LONG).show();
                return;
            }
            a.state.setUpdateCheckedAt(System.currentTimeMillis());
            if (m.versionCode <= AppConfig.VERSION_CODE) {
                if (!auto) Toast.makeText(a, a.getString(R.string.update_up_to_date,
                        AppConfig.VERSION_NAME), Toast.LENGTH_LONG).show();
                return;
            }
            boolean required = m.required();
            if (auto && !required && lastAnswer == null
                    && (a.state.updateLaterCode() == m.versionCode || a.panel != null)) return;
            show(a, m, required);
        });
    }

    private static void show(MainActivity a, UpdateManifest m, boolean required) {
        if (shown != null && a.panel == shown.view) return;
        int attempts = a.state.updateAttemptCode() == m.versionCode ? a.state.updateAttemptCount() : 0;
        shown = new UpdatePanel(a, m, required, attempts);
        a.showPanel(shown.view);
    }

    /** The installer's answer to REQ_INSTALL. */
    static void onInstallResult(MainActivity a, int code, Intent data) {
        int status = data == null ? 0 : data.getIntExtra(Intent.EXTRA_INSTALL_RESULT, 0);
        UpdatePanel panel = waiting != null ? waiting : shown;
        waiting = null;
        boolean onScreen = panel != null && a.panel == panel.view;
        if (code == Activity.RESULT_OK) {
            if (onScreen) {
                shown = null;
                a.closePanel();
            }
            return;
        }
        if (onScreen) {
            panel.installAnswered(code, status);
        } else {
            lastAnswer = new int[]{code, status};
            check(a, true);
        }
    }
}
