/*
 * Robolectric tests that drive the app through the inherited host: each test opens a screen with
 * tv(), phone() or home(), then feeds it keys, intents, remote commands or network callbacks.
 * Between steps it lets queued work run with host.run, host.settle or host.until, and then checks
 * the front activity, the current tab, dialogs, toasts and the network pill. Where a step posts
 * its effect instead of applying it at once, the asserts wait for one of those calls first.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch by device, rail and Back chain, deep links, autoplay, remote keys and
 *  the connection guard. */
public class ShellTest extends HostTest {
    @Test
    public void launchOpensTheTvOrThePhoneScreenAndOnlyClosesIntoAnExistingTask() throws Exception {
        // The same launch ends on a different activity by device type, so the host is closed
        // between the two launches to start the second one fresh.
        tv().launch();
        assertEquals(MainActivity.class, host.front().getClass());
        host.close();
        phone().launch();
        assertEquals(PhoneActivity.class, host.front().getClass());

        // Built by hand so the activity can be marked as not the task root before create(); the
        // asserts right after create() show it finishes during creation without starting another
        // screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(host.app, LaunchActivity.class));
        ActivityController<LaunchActivity> again = Robolectric.buildActivity(LaunchActivity.class, launcher);
        shadowOf(again.get()).setIsTaskRoot(false);
        again.create();
        assertTrue(again.get().isFinishing());
        assertNull(shadowOf(again.get()).getNextStartedActivity());
    }

    @Test
    public void backGoesFromContentToTheRailToHomeThenAsksToExit() throws Exception {
        // Back chain from the Search tab: content focus, then the rail's own Search tab, then the
        // Home tab, then the exit dialog.
        MainActivity a = home();
        host.key(KeyEvent.KEYCODE_SEARCH);
        assertEquals(MainActivity.Tab.SEARCH, a.current);
        assertTrue(a.contentHasFocus());
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(a.tabViews[MainActivity.Tab.SEARCH.ordinal()], a.focusedView());
        assertTrue(MainActivity.isInside(a.focusedView(), a.tabBar));
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(MainActivity.Tab.HOME, a.current);
        host.key(KeyEvent.KEYCODE_BACK);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Declining leaves the activity running; run(50) lets the dismissal take effect before the
        // check, and a fourth Back followed by the positive button finishes it.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run(50);
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());
        host.key(KeyEvent.KEYCODE_BACK);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aDeepLinkOpensItsTabAndCategoryAndABadNameIsIgnored() throws Exception {
        MainActivity a = home();
        // The tab extra "CHANNELS" lands on the GUIDE tab with the category selected and the grid
        // in NOW_NEXT mode; the unknown name "NOPE" changes nothing and reaches the same
        // MainActivity instance.
        host.app.startActivity(new Intent(host.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_TAB, "CHANNELS").putExtra(MainActivity.EXTRA_CATEGORY, "news"));
        host.settle();
        assertEquals(MainActivity.Tab.GUIDE, a.current);
        assertEquals("news", a.guide.category);
        assertEquals(GuideGrid.NOW_NEXT, a.guide.grid.mode);
        host.app.startActivity(new Intent(host.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_TAB, "NOPE"));
        host.settle();
        assertEquals(MainActivity.Tab.GUIDE, a.current);
        assertSame(a, host.front());
    }

    /**
     * Local wrapper, since assertSame is not among the static imports.
     */
    private static void assertSame(Object a, Object b) { org.junit.Assert.assertSame(a, b); }

    @Test
    public void aFreshStartPlaysTheLastChannelUnlessItCrashedLastTime() throws Exception {
        // host may be null here, before any launch, so the state falls back to Robolectric's
        // application; it is written first so the launch reads it.
        AppState state = new AppState(host == null ? org.robolectric.RuntimeEnvironment.getApplication() : host.app);
        state.setStartWithLastChannel(true);
        state.rememberChannel(Models.Channel.fromJson(new JSONObject("{\"id\":101,\"title\":\"Lime News\"}")));
        tv().launch();
        assertEquals(PlayerActivity.class, host.front().getClass());
        // The guard is up while autoplay runs; the test waits up to 15 s for playback to clear it.
        assertTrue(state.autoplayGuard());
        host.until(() -> !state.autoplayGuard(), 15_000);
        assertFalse("cleared once it played", state.autoplayGuard());
        host.close();

        // A guard still set at launch reads as a previous autoplay that never finished: the launch
        // stays on MainActivity, shows the skipped toast and clears the guard.
        state.setAutoplayGuard(true);
        tv().launch();
        assertEquals(MainActivity.class, host.front().getClass());
        assertEquals(host.app.getString(R.string.autoplay_skipped), ShadowToast.getTextOfLatestToast());
        assertFalse(state.autoplayGuard());
    }

    @Test
    public void remoteCommandsReachTheFrontScreen() throws Exception {
        MainActivity a = home();
        RemoteControl.apply(new JSONObject("{\"action\":\"guide\"}"));
        host.settle();
        assertEquals(MainActivity.Tab.GUIDE, a.current);
        // A volume of 50 becomes half the music stream's maximum, rounded; with a maximum of 15
        // that is round(7.5) = 8.
        RemoteControl.apply(new JSONObject("{\"action\":\"volume\",\"value\":50}"));
        AudioManager audio = a.getSystemService(AudioManager.class);
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * .5f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The player opens asynchronously, so the test waits for it to reach the front before
        // reading the tuned id.
        RemoteControl.apply(new JSONObject("{\"action\":\"tune\",\"value\":\"105\"}"));
        host.until(() -> host.front() instanceof PlayerActivity, 10_000);
        PlayerActivity p = (PlayerActivity) host.front();
        assertEquals(105, p.live.current().id);
        RemoteControl.apply(new JSONObject("{\"action\":\"open\",\"value\":\"home\"}"));
        host.settle();
        assertEquals(MainActivity.class, host.front().getClass());
        assertEquals(MainActivity.Tab.HOME, a.current);
    }

    @Test
    public void losingTheNetworkShowsOfflineLogsItAndTheGuideRetriesWhenItIsBack() throws Exception {
        MainActivity a = home();
        // The timeline endpoint answers 503, so after 1.5 s the guide shows its offline message.
        standin.StandIn.start().fail("/v1/public/timeline", 503);
        a.showTab(MainActivity.Tab.GUIDE, true);
        host.run(1500);
        assertTrue(text(a.guide.view(), a.getString(R.string.offline_message)).isShown());

        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        android.net.Network network = cm.getActiveNetwork();
        // The lost network is announced by hand: the active network info is cleared and every
        // registered callback gets onLost.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        host.run(100);
        assertEquals(View.VISIBLE, a.netPill.getVisibility());
        assertEquals("\u25cf Offline", a.netPill.getText().toString());
        // ConnLog lists its newest line first, so get(0) is the latest event.
        assertTrue(ConnLog.lines(a).get(0).endsWith("Network lost"));

        // The injected failure is removed before onAvailable so the guide's retry succeeds and
        // fills its rows.
        standin.StandIn.start().reset();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(network);
        host.run(1500);
        assertTrue(ConnLog.lines(a).get(0).endsWith("Network back: reconnecting"));
        assertFalse(a.guide.grid.rows.isEmpty());
        assertNotNull(a.guide.grid.rows.get(0).title);

        // Lost again while off the main screen, and still lost on return: the page's failed polls
        // count afresh and show Offline.
        host.stack.peek().controller.pause();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        host.run(100);
        for (int i = 0; i < ConnectionWatchdog.FAILS_SHOWN; i++) a.connection.fail("timeout");
        host.stack.peek().controller.resume();
        host.run(100);
        // On resume the pill stays hidden even though FAILS_SHOWN failures came in while paused;
        // it takes FAILS_SHOWN fresh failures after resume to show Offline.
        assertEquals(View.GONE, a.netPill.getVisibility());
        for (int i = 0; i < ConnectionWatchdog.FAILS_SHOWN; i++) a.connection.fail("timeout");
        assertEquals(View.VISIBLE, a.netPill.getVisibility());
        assertEquals("\u25cf Offline", a.netPill.getText().toString());
    }
}
