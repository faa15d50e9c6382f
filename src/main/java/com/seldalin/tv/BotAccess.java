/*
 * Stores the BOT ACCESS switch, the keep-while-locked option, the service's last published state
 * and the last serve time in one private preferences file, and starts or stops BotAccessService to
 * match. Writes to the switch go through setOn. setOn only stores true when notifications are
 * visible, and then sends a start intent; otherwise it stops the service and publishes OFF. The
 * activity calls ensure on resume and reads lastState to render its status. publish and served are
 * the writers for the state and serve-time keys.
 */
package com.seldalin.tv;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Thin SharedPreferences facade for the BOT ACCESS switch.
 *
 * <p>Policy lives in {@link BotAccessPolicy}; prefs and {@link BotAccessService} are stateful
 * shells around it.
 */
final class BotAccess {
  static final String PREFS = "bot_access";

  /** The user's master on/off. */
  static final String KEY_ON = "on";
  /** What the service last decided. */
  static final String KEY_STATE = "state";
  /** {@code true} lets the service keep running while the phone is locked. */
  static final String KEY_WHILE_LOCKED = "keep_while_locked";
  /** When a request was last served. */
  static final String KEY_SERVED_AT = "served_at";

  /** True while {@link BotAccessActivity} is resumed. */
  static volatile boolean appVisible;

  private BotAccess() {}

  static SharedPreferences prefs(Context context) {
    // Uses the application context so every caller, activity or service, reads and writes the same
    // preferences file.
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean isOn(Context context) {
    return prefs(context).getBoolean(KEY_ON, false);
  }

  /** Whether notifications (including the bot access channel) can be shown. */
  static boolean notificationsVisible(Context context) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // A missing NotificationManager, or notifications disabled for the whole app, counts as
    // hidden.
    if (nm == null || !nm.areNotificationsEnabled()) return false;
    // From API 33 posting needs the runtime POST_NOTIFICATIONS grant, so an ungranted permission
    // also counts as hidden.
    if (Build.VERSION.SDK_INT >= 33
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch = nm.getNotificationChannel("bot_access");
      // A channel that doesn't exist yet is treated as visible; only a channel the user set to no
      // importance blocks it.
      if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    }
    return true;
  }

  /**
   * Change the switch. Refuses (writes off) when notifications aren't visible, because the
   * service runs with a persistent foreground notification.
   */
  static void setOn(Context context, boolean on) {
    // Example: on = true with notifications blocked gives effective = false, so false is stored
    // and the service is stopped with OFF published.
    boolean effective = on && notificationsVisible(context);
    prefs(context).edit().putBoolean(KEY_ON, effective).apply();
    if (effective) start(context); else stop(context);
  }

  /** Whether the service may keep running while the device is locked (off by default). */
  static boolean keepWhileLocked(Context context) {
    return prefs(context).getBoolean(KEY_WHILE_LOCKED, false);
  }

  static void setKeepWhileLocked(Context context, boolean value) {
    prefs(context).edit().putBoolean(KEY_WHILE_LOCKED, value).apply();
    // Sends another start intent only when the switch is on, so a running service receives it
    // after the change; when off, nothing is started.
    if (isOn(context)) start(context);
  }

  /** Turns the switch off if notifications are hidden, otherwise (re)starts the service if on. */
  static void ensure(Context context) {
    if (!notificationsVisible(context)) {
      // Going through setOn stores false, stops the service and publishes OFF.
      setOn(context, false);
    } else if (isOn(context)) {
      // Passes true so the start intent carries the visible extra, as the activity calls ensure
      // from onResume.
      start(context, true);
    }
  }

  static BotAccessPolicy.State lastState(Context context) {
    // The switch overrides the stored state: when off, OFF is returned whatever the service last
    // published.
    if (!isOn(context)) return BotAccessPolicy.State.OFF;
    try {
      // A missing state key reads as RUNNING; a stored name that matches no enum constant throws
      // and falls back to OFF.
      return BotAccessPolicy.State.valueOf(
          prefs(context).getString(KEY_STATE, BotAccessPolicy.State.RUNNING.name()));
    } catch (IllegalArgumentException e) {
      return BotAccessPolicy.State.OFF;
    }
  }

  static void publish(Context context, BotAccessPolicy.State state) {
    prefs(context).edit().putString(KEY_STATE, state.name()).apply();
  }

  static void served(Context context, long atMs) {
    prefs(context).edit().putLong(KEY_SERVED_AT, atMs).apply();
  }

  static long servedAt(Context context) {
    return prefs(context).getLong(KEY_SERVED_AT, 0);
  }

  private static void start(Context context) {
    start(context, false);
  }

  /**
   * @param appVisible whether to tell the service that the app is on screen
   */
  private static void start(Context context, boolean appVisible) {
    Intent intent = new Intent(context, BotAccessService.class);
    if (appVisible) intent.putExtra("com.seldalin.tv.extra.VISIBLE", true);
    try {
      // From API 26 a service that posts a foreground notification is started with
      // startForegroundService; older releases use startService.
      if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
      else context.startService(intent);
    } catch (RuntimeException e) {
      // The system may refuse the start, e.g. under background-start restrictions.
      Log.w("SeldaLin", "bot access: service start refused", e);
    }
  }

  private static void stop(Context context) {
    context.stopService(new Intent(context, BotAccessService.class));
    // Publishes OFF so the stored state matches the stop request and preference listeners are told
    // of the change.
    publish(context, BotAccessPolicy.State.OFF);
  }
}
