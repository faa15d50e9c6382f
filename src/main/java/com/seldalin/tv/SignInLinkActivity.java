package com.seldalin.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/* Handles a sign-in link: on handhelds the link's path is passed to
   PhoneActivity; on TVs the activity only closes. */
public class SignInLinkActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent entry = getIntent();
        // path stays null unless the intent is a VIEW with data and signInLinkPath returns a path
        // for it.
        String path = entry == null || !Intent.ACTION_VIEW.equals(entry.getAction()) || entry.getData() == null
            ? null : PhonePolicy.signInLinkPath(entry.getData().toString());
        // Forwarding happens only on non-TV devices.
        if (path != null && !FormFactor.isTv(this))
            startActivity(new Intent(this, PhoneActivity.class).putExtra("path", path).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Closes in every case, without a transition.
        finish(); overridePendingTransition(0, 0);
    }
}
