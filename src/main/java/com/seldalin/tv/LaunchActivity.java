package com.seldalin.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Very short launcher that routes to the phone or TV entry point by device family. */
public class LaunchActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A launcher intent into a task that already has a root just closes this trampoline, so no
        // second MainActivity is stacked.
        if (resumesExistingTask(getIntent(), isTaskRoot())) {
            finish();
            // Called after finish() to suppress the exit animation.
            overridePendingTransition(0, 0);
            return;
        }
        // On non-TV devices, a true result from openPhone ends here. Otherwise this falls through
        // to MainActivity.
        if (!FormFactor.isTv(this) && SourcesAdapter.openPhone(this)) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * True for a launcher (MAIN / CATEGORY_LAUNCHER) intent that arrives while
     * this activity is not the task root, i.e. an existing task is being resumed.
     */
    static boolean resumesExistingTask(Intent intent, boolean taskRoot) {
        return !taskRoot && intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }
}
