/*
 * Checks the connection log and bot access. The first two tests feed ConnLog through MainActivity
 * events and direct add() calls, then check newest-first order, paging in Settings, the 50-line
 * cap, joining multi-line entries and recovery from unreadable stored data. The last two run
 * BotAccessService, first from the phone's Settings switch and then built directly. After each
 * change of lock, battery or page message they read BotAccess.lastState. Every test uses the
 * shared host from HostTest.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The connection log from real events, paged in Settings; bot access on a
 *  phone, its service, notification and stopping. */
public class ConnLogBotTest extends HostTest {
    @Test
    public void connectionEventsAreLoggedAndPagedNewestFirst() throws Exception {
        MainActivity a = home();
        // Eleven memory warnings, one screen-off and the launch entry give at least 13 lines. The
        // bound of 20 leaves room for other events logged during startup.
        for (int i = 0; i < 11; i++) a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Gives the screen-off broadcast time to be delivered and logged.
        host.run(200);
        List<String> lines = ConnLog.lines(a);
        assertTrue(lines.size() >= 13 && lines.size() < 20);
        assertTrue(lines.get(0).endsWith("TV screen off"));
        // The oldest entry, the launch, comes last.
        assertTrue(lines.get(lines.size() - 1).endsWith("SeldaLin 3.5.14 opened"));

        a.showTab(MainActivity.Tab.SETTINGS, true);
        host.tap("Connection log");
        // The tap leaves the log page open as the activity's panel.
        Ui.Dialog page = (Ui.Dialog) a.panel;
        assertTrue(page.body.getText().toString().startsWith(ConnLog.lines(a).get(0)));
        // The first page splits into ten pieces and starts with the newest line. The Older page
        // then holds the remaining lines.size() - 10, for example 3 when 13 are logged.
        assertEquals(9, page.body.getText().toString().split("\n").length - 1);
        host.tap("Older");
        String older = ((Ui.Dialog) a.panel).body.getText().toString();
        assertEquals(lines.size() - 10, older.split("\n").length);
        assertTrue(older.endsWith("opened"));
    }

    @Test
    public void theLogKeepsFiftyLinesOnOneLineEachAcrossRestarts() throws Exception {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // Each entry carries a newline and indent. Sixty of them overflow the cap by ten.
        for (int i = 0; i < 60; i++) ConnLog.add(c, "event " + i + "\n  from the page");
        List<String> lines = ConnLog.lines(c);
        // The oldest ten, events 0 to 9, are dropped, so index 49 holds event 10.
        assertEquals(50, lines.size());
        // The newline and indent collapse to one space: "event 59\n  from the page" is stored as
        // "event 59 from the page".
        assertTrue(lines.get(0).endsWith("event 59 from the page"));
        assertTrue(lines.get(49).endsWith("event 10 from the page"));
        // Writes a value that is not JSON under "lines". size() reads it as empty instead of
        // throwing.
        c.getSharedPreferences("seldalin_connlog", 0).edit().putString("lines", "{broken").commit();
        assertEquals(0, ConnLog.size(c));
    }

    @Test
    public void theSwitchRunsTheServiceUntilTurnedOff() throws Exception {
        phone().launch();
        host.tap("Change");
        host.tap("Bot access");
        host.run(200);
        assertEquals(BotAccessPolicy.State.RUNNING, BotAccess.lastState(host.app));
        // The host's entry for BotAccessService gives the running instance.
        BotAccessService service = (BotAccessService) host.services.get(BotAccessService.class).get();
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.bot_note_on), note.extras.getString(Notification.EXTRA_TITLE));
        // The page field is private, so reflection is used to check that the service's WebView
        // loaded HOST_URL.
        java.lang.reflect.Field page = BotAccessService.class.getDeclaredField("page");
        page.setAccessible(true);
        assertEquals(BotAccessService.HOST_URL, shadowOf((android.webkit.WebView) page.get(service)).getLastLoadedUrl());

        // The note's "Turn off" action.
        note.actions[0].actionIntent.send();
        // Lets the pending intent reach the service and the stop take effect.
        host.run(200);
        assertFalse(BotAccess.isOn(host.app));
        // A stopped service no longer appears in host.services.
        assertFalse(host.services.containsKey(BotAccessService.class));
        // The Settings switch shows Off again after the notification turned bot access off.
        assertTrue(text(host.front().getWindow().getDecorView(), "Off").isShown());
    }

    @Test
    public void theServiceTakesTheStateOfLockBatteryAndThePage() throws Exception {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // Notifications are enabled and permission granted so the service can post its
        // notification.
        shadowOf(c.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        shadowOf((android.app.Application) c).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Turns bot access on in preferences directly, without the UI.
        BotAccess.prefs(c).edit().putBoolean(BotAccess.KEY_ON, true).commit();
        // The device is locked before the service starts, so its first state is
        // PAUSED_PHONE_LOCKED.
        shadowOf(c.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        // startCommand(0, 1) means no flags and start id 1.
        ServiceController<BotAccessService> ctl = Robolectric.buildService(BotAccessService.class).create().startCommand(0, 1);
        BotAccessService s = ctl.get();
        assertEquals(BotAccessPolicy.State.PAUSED_PHONE_LOCKED, BotAccess.lastState(c));

        shadowOf(c.getSystemService(KeyguardManager.class)).setIsDeviceLocked(false);
        // Level 10 of scale 100 is 10 %. Idling the main looper delivers the sticky broadcast to
        // the service.
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BotAccessPolicy.State.PAUSED_LOW_BATTERY, BotAccess.lastState(c));
        // At 18 % the pause holds, because resuming needs 20 %. The threshold for resuming is
        // higher than the one for pausing.
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 18).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("held until 20 %", BotAccessPolicy.State.PAUSED_LOW_BATTERY, BotAccess.lastState(c));
        // At 60 % the service runs again.
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BotAccessPolicy.State.RUNNING, BotAccess.lastState(c));

        // A signed_out message from the page stops the service for good, and it stops itself.
        s.host("{\"type\":\"signed_out\"}");
        assertEquals(BotAccessPolicy.State.STOPPED_SIGNED_OUT, BotAccess.lastState(c));
        assertTrue(shadowOf(s).isStoppedBySelf());
        // The notification with NOTE_ID stays after the stop and shows the signed-out text. Its
        // ongoing flag is cleared.
        Notification left = shadowOf(c.getSystemService(NotificationManager.class)).getNotification(BotAccessService.NOTE_ID);
        assertEquals(c.getString(R.string.bot_note_stopped_signed_out), left.extras.getString(Notification.EXTRA_TEXT));
        assertFalse((left.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
