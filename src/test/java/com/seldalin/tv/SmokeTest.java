package com.seldalin.tv;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class SmokeTest {
    @Test public void opens() throws Exception {
        Host h = new Host(true);
        h.launch();
        h.run(2000);
        MainActivity a = (MainActivity) h.front();
        System.out.println("panel=" + a.panel + " hasWF=" + a.hasWindowFocus() + " focused=" + a.focusedView() + " cur=" + a.getCurrentFocus() + " touch=" + a.getWindow().getDecorView().isInTouchMode());
        h.key(KeyEvent.KEYCODE_BACK);
        h.run(500);
        System.out.println("panel=" + a.panel + " focused=" + a.focusedView());
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        System.out.println("focused=" + a.focusedView() + " " + h.screen().substring(0, 200));
    }
}
