/*
 * Builds the BOT ACCESS screen in code: a card with the main switch, its status line and the
 * keep-while-locked switch, then a notification warning, an intro, bullet rules and about lines.
 * Both switches write through BotAccess, and refresh reads everything back from BotAccess to set
 * the switches, the status text and the warning. While resumed, the activity listens to the bot
 * access preferences, so writes made elsewhere also trigger a refresh. Turning the switch on first
 * requests the notification permission where needed, and finishes in onRequestPermissionsResult.
 */
package com.seldalin.tv;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * BOT ACCESS screen: the on/off switch, the keep-while-locked switch, the rules and the about
 * section.
 */
public class BotAccessActivity extends Activity {

  /**
   * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
   */
  static final int REQ_NOTIFY = 7841;

  private PhoneLook look;
  Switch toggle;
  Switch whileLocked;
  TextView status;
  TextView notifyWarning;

  /**
   * Kept in a field so it stays strongly reachable while registered, since SharedPreferences holds
   * listeners weakly; any key change reruns refresh on the UI thread.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener listener =
      (p, k) -> runOnUiThread(this::refresh);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    look = new PhoneLook(this);
    getWindow().setBackgroundDrawable(new ColorDrawable(look.bg));

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(look.bg);
    scroll.setFillViewport(true);
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    int pad = look.dp(this, 20);
    column.setPadding(pad, look.dp(this, 8), pad, pad);
    // fillViewport stretches the column to at least the visible height.
    scroll.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView back = text("‹  " + getString(R.string.bot_back), 16, look.accent, 600);
    // The 48dp minimum height gives the text-only back link a full-size touch target.
    back.setMinHeight(look.dp(this, 48));
    back.setGravity(Gravity.CENTER_VERTICAL);
    back.setClickable(true);
    back.setFocusable(true);
    back.setOnClickListener(v -> finish());
    column.addView(back, wrap());

    TextView title = text(getString(R.string.bot_title), 28, look.text, 700);
    title.setPadding(0, look.dp(this, 8), 0, look.dp(this, 16));
    column.addView(title, wrap());

    // ON/OFF card.
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(look.dp(this, 16), look.dp(this, 14), look.dp(this, 16), look.dp(this, 14));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(look.surface);
    bg.setCornerRadius(look.dp(this, 16));
    bg.setStroke(look.dp(this, 1), look.stroke);
    card.setBackground(bg);

    toggle = new Switch(this);
    toggle.setText(R.string.bot_switch);
    toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    toggle.setTextColor(look.text);
    toggle.setTypeface(Ui.font(this, 600, false));
    toggle.setMinHeight(look.dp(this, 56));
    toggle.setSwitchPadding(look.dp(this, 16));
    // ColorStateList takes the first matching state set, and the empty set matches everything, so
    // the checked entry must come first.
    int[][] states = {{android.R.attr.state_checked}, {}};
    toggle.setThumbTintList(
        new ColorStateList(
            states, new int[] {look.accent, look.night ? 0xFFD5DAE2 : 0xFF5B6575}));
    toggle.setTrackTintList(
        new ColorStateList(
            states, new int[] {look.accent, look.night ? 0xFF6B7585 : 0xFF9AA3B0}));
    card.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    status = text("", 14, look.muted, 500);
    status.setPadding(0, look.dp(this, 6), 0, 0);
    card.addView(status, wrap());
    column.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Keep-while-locked switch, below a separator in the same card.
    View separator = new View(this);
    separator.setBackgroundColor(look.stroke);
    LinearLayout.LayoutParams sepLp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, look.dp(this, 1)));
    sepLp.topMargin = look.dp(this, 14);
    card.addView(separator, sepLp);

    whileLocked = new Switch(this);
    whileLocked.setText(R.string.bot_while_locked_switch);
    whileLocked.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    whileLocked.setTextColor(look.text);
    whileLocked.setTypeface(Ui.font(this, 600, false));
    whileLocked.setMinHeight(look.dp(this, 56));
    whileLocked.setSwitchPadding(look.dp(this, 16));
    whileLocked.setThumbTintList(
        new ColorStateList(
            states, new int[] {look.accent, look.night ? 0xFFD5DAE2 : 0xFF5B6575}));
    whileLocked.setTrackTintList(
        new ColorStateList(
            states, new int[] {look.accent, look.night ? 0xFF6B7585 : 0xFF9AA3B0}));
    card.addView(whileLocked, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView whileLockedHelp = text(getString(R.string.bot_while_locked_help), 14, look.muted, 500);
    whileLockedHelp.setLineSpacing(look.dp(this, 3), 1f);
    whileLockedHelp.setPadding(0, look.dp(this, 2), 0, 0);
    card.addView(whileLockedHelp, wrap());

    // Starts visible; refresh hides it whenever notificationsVisible reports true.
    notifyWarning = text(getString(R.string.bot_notifications_off), 14, 0xFFFFC24D, 500);
    notifyWarning.setPadding(0, look.dp(this, 12), 0, 0);
    column.addView(notifyWarning, wrap());

    TextView intro = text(getString(R.string.bot_intro), 16, look.text, 500);
    intro.setPadding(0, look.dp(this, 20), 0, look.dp(this, 12));
    intro.setLineSpacing(look.dp(this, 3), 1f);
    column.addView(intro, wrap());

    for (String rule : getString(R.string.bot_rules).split("\n")) {
      // Strips a leading bullet and its surrounding spaces so the BulletSpan draws the only
      // marker; for example "  • Keep it " becomes "Keep it", and blank lines are skipped.
      String clean = rule.replaceFirst("^\\s*•\\s*", "").trim();
      if (clean.isEmpty()) continue;
      android.text.SpannableString span = new android.text.SpannableString(clean);
      // The span covers the whole line, so wrapped lines indent under the first, with a 10dp gap
      // in the muted color.
      span.setSpan(
          new android.text.style.BulletSpan(look.dp(this, 10), look.muted),
          0,
          clean.length(),
          0);
      TextView bullet = text("", 15, look.muted, 500);
      bullet.setText(span);
      bullet.setLineSpacing(look.dp(this, 3), 1f);
      bullet.setPadding(look.dp(this, 4), 0, 0, look.dp(this, 8));
      column.addView(bullet, wrap());
    }

    TextView aboutTitle = text(getString(R.string.about_title), 20, look.text, 700);
    aboutTitle.setPadding(0, look.dp(this, 22), 0, look.dp(this, 8));
    column.addView(aboutTitle, wrap());
    for (String line :
        new String[] {
          getString(R.string.about_version, "3.5.14", 27),
          getString(R.string.about_storage),
          getString(R.string.about_storage_limit),
          getString(R.string.about_telegram)
        }) {
      TextView about = text(line, 15, look.muted, 500);
      about.setLineSpacing(look.dp(this, 3), 1f);
      about.setPadding(0, 0, 0, look.dp(this, 10));
      column.addView(about, wrap());
    }

    setContentView(scroll);
    // Called after setContentView, so scroll is already the window's content view.
    look.fitBars(this, scroll);

    toggle.setOnCheckedChangeListener(
        (b, on) -> {
          // Ignore the programmatic refresh() writes — only act on user input.
          if (on == BotAccess.isOn(this)) return;
          // Example: the user flips the toggle on while the stored switch is off and the
          // permission is missing. The request is sent, and refresh, still seeing the switch off,
          // moves the toggle back until the grant arrives.
          if (on && Build.VERSION.SDK_INT >= 33
              && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                  != PackageManager.PERMISSION_GRANTED) {
            // Ask for the notification permission first; the switch turns on once it is granted.
            requestPermissions(
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
            refresh();
            return;
          }
          // setOn may still store false when notifications are hidden, so refresh follows to show
          // what was actually stored.
          BotAccess.setOn(this, on);
          refresh();
        });

    whileLocked.setOnCheckedChangeListener(
        (b, on) -> {
          // Same guard as the main switch: setChecked calls made by refresh arrive with the stored
          // value and return without writing.
          if (on == BotAccess.keepWhileLocked(this)) return;
          BotAccess.setKeepWhileLocked(this, on);
          refresh();
        });
  }

  private LinearLayout.LayoutParams wrap() {
    // Full width and content height; used for every text row.
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private TextView text(String s, int sp, int color, int weight) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    // Only sizes of 24sp and up pass true, which among these views is just the 28sp title.
    t.setTypeface(Ui.font(this, weight, sp >= 24));
    return t;
  }

  /** The status line shown under the switch for a state. */
  static int statusText(BotAccessPolicy.State s) {
    switch (s) {
      case RUNNING: return R.string.bot_status_on;
      case PAUSED_PHONE_LOCKED: return R.string.bot_status_paused_locked;
      case PAUSED_LOW_BATTERY: return R.string.bot_status_paused_battery;
      case STOPPED_VAULT_LOCKED: return R.string.bot_status_stopped_locked;
      case STOPPED_SIGNED_OUT: return R.string.bot_status_stopped_signed_out;
      default: return R.string.bot_status_off;
    }
  }

  /** The short line for a state; paused and stopped states share one text each. */
  static int stripText(BotAccessPolicy.State s) {
    switch (s) {
      case RUNNING: return R.string.bot_strip_on;
      case PAUSED_PHONE_LOCKED:
      case PAUSED_LOW_BATTERY: return R.string.bot_strip_paused;
      case STOPPED_VAULT_LOCKED:
      case STOPPED_SIGNED_OUT: return R.string.bot_strip_stopped;
      default: return R.string.bot_strip_off;
    }
  }

  void refresh() {
    boolean on = BotAccess.isOn(this);
    // Compared first; the listener call that setChecked triggers sees on equal to the stored value
    // and returns without writing.
    if (toggle.isChecked() != on) toggle.setChecked(on);
    boolean lock = BotAccess.keepWhileLocked(this);
    if (whileLocked.isChecked() != lock) whileLocked.setChecked(lock);

    // lastState reports OFF whenever the switch is off, so a state stored before turning off is
    // never shown.
    BotAccessPolicy.State s = BotAccess.lastState(this);
    status.setText(statusText(s));
    // Only RUNNING is drawn in the accent color; paused, stopped and off states are muted.
    status.setTextColor(s == BotAccessPolicy.State.RUNNING ? look.accent : look.muted);

    boolean notifOff = !BotAccess.notificationsVisible(this);
    notifyWarning.setVisibility(notifOff ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
    super.onRequestPermissionsResult(code, perms, results);
    // Turns on only for this request code with a granted first result; a denial or an empty result
    // array leaves the switch off, and refresh resets the toggle either way.
    if (code == REQ_NOTIFY && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      BotAccess.setOn(this, true);
    }
    refresh();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Cleared again in onPause, so the flag is true only between resume and pause.
    BotAccess.appVisible = true;
    // Registered before ensure, so preference writes made by ensure also arrive through the
    // listener.
    BotAccess.prefs(this).registerOnSharedPreferenceChangeListener(listener);
    // Switches off if notifications were hidden while the screen was away; otherwise, if the
    // switch is on, it restarts the service with the visible extra.
    BotAccess.ensure(this);
    refresh();
  }

  @Override
  protected void onPause() {
    BotAccess.appVisible = false;
    // Unregistered here so writes made while the screen is paused don't refresh a hidden activity.
    BotAccess.prefs(this).unregisterOnSharedPreferenceChangeListener(listener);
    super.onPause();
  }
}
