/*
 * Runs the TV side of an account unlock. It probes whether the server takes unlock requests and
 * keeps the result in shared preferences. It then either signs the TV in from a phone and asks to
 * unlock, or, once paired, keeps watching in rounds for unlock requests from other devices and
 * answers them. Every server and vault call goes through page(), which runs a script on the hidden
 * page, and both NET and VAULT route there. The flows, rounds and announce flags are static and
 * shared. reset() bumps generation so that page replies and clock timers started before it are
 * dropped. The screens are built in code: AskScreen, AnswerScreen and Message, each with a
 * countdown bar that repaints once a second while its panel is shown.
 */
package com.seldalin.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class UnlockPanel {
  /**
   * Key in the "MainActivity" preferences for the learned server state; server() reads 0 until
   * something is stored, and 2 is the value every check here treats as taking unlock requests.
   */
  static final String PREF = "unlock_server";
  /**
   * ARGB colours for the choice and danger buttons, digit boxes, pane backgrounds, hairlines and
   * fact text.
   */
  static final int CHOICE = 0xff141b26, CHOICE_EDGE = 0xff3a4558, CHOICE_ON = 0xff1e2a12, DIGIT = 0xff141a24,
      DIGIT_EDGE = 0xff303a4b, PANE_LEFT = 0xff0a0e15, PANE_RIGHT = 0xff06080c, RULE = 0xff222b38, SAY = 0xffdbe2ee,
      FACT_LABEL = 0xffb6c0d0, HINT = 0xffc9d2e0, DANGER = 0xff4a1a1d, DANGER_EDGE = 0xff8a3a40, DANGER_TEXT = 0xffffd9d4,
      DANGER_ON = 0xff8a2a30, DANGER_ON_EDGE = 0xffffe3de;
  /** How often a watching round runs once the server takes unlock requests. */
  static final long ROUND_MS = 4000L, ROUND_LOW_RAM_MS = 12000L;
  /**
   * Asks the server once and reports an int status, which learn() folds into the stored state.
   */
  interface Probe { void ask(IntConsumer reported); }
  /**
   * Replaceable so the probe can be swapped; by default it is httpProbe.
   */
  static Probe probe = UnlockPanel::httpProbe;
  /**
   * True once the hidden page bridge exists; watch() answers requests only while this holds.
   */
  static BooleanSupplier ready = () -> SourcesAdapter.bridge != null;
  /**
   * Sends an HTTP call through the hidden page, so it replies with status 0 when no page is
   * available.
   */
  static UnlockFlow.Net NET = (method, path, body, reply) ->
      page(UnlockFlow.httpCall(method, path, body), reply);
  /**
   * Filled in by the static block below.
   */
  static UnlockFlow.Vault VAULT;
  /** Bumped by reset() so replies and timers from before it are dropped. */
  private static int generation;
  /**
   * Ask flow in progress; a new ask or stopAsking() cancels it before replacing or clearing it.
   */
  private static UnlockFlow.Ask asking;
  /**
   * Phone sign-in flow in progress, cancelled the same way as asking.
   */
  private static PairingFlow pairing;
  /**
   * Created lazily by a watch round and kept until reset().
   */
  private static UnlockFlow.Answer answering;
  /**
   * The live watch runnable; any earlier runnable sees round != this and stops rescheduling.
   */
  private static Runnable round;
  /**
   * hinted forces the next round to check, probing blocks overlapping probes, announced records
   * that ready() was sent.
   */
  private static boolean hinted, probing, announced;
  /** Elapsed-realtime stamps; probedAt is 0 until the first probe. */
  private static long probedAt, lastCheck;

  static {
    // Diagnostics from UnlockFlow go to the Android warning log.
    UnlockFlow.DIAG = s -> Log.w("Glowbox", s);
    // Each vault operation becomes one call on the hidden page, with its reply passed straight
    // through.
    VAULT = new UnlockFlow.Vault() {
      @Override public void context(UnlockFlow.Reply reply) { page("context()", reply); }
      @Override public void adopt(String name, String json, UnlockFlow.Reply reply) {
        page(UnlockFlow.adoptCall(name, json), reply);
      }
      @Override public void keys(UnlockFlow.Reply reply) { page("keys()", reply); }
      @Override public void share(UnlockFlow.Reply reply) { page("share()", reply); }
    };
    // Starts five minutes in the past so the first light-mode round checks at once, because now -
    // (-300000) >= 300000 for any elapsedRealtime value.
    lastCheck = -300000L;
  }

  /**
   * No instances.
   */
  private UnlockPanel() {}

  /**
   * Screen for asking to unlock, with an overline, a title, a body, six digit boxes, a countdown
   * bar and a cancel button.
   */
  static final class AskScreen {
    final FrameLayout view;
    final TextView over, title, body;
    final TextView[] digits = new TextView[6];
    final Timer timer;
    final TextView expires, cancel;
    AskScreen(MainActivity a) {
      view = new FrameLayout(a);
      // The tag lets other code recognise the shown panel by its screen object.
      view.setTag(this);
      view.setBackground(Ui.windowBackground(a));
      // Clickable so touches stop at this overlay; not focusable so focus lands on cancel.
      view.setClickable(true); view.setFocusable(false);
      LinearLayout col = new LinearLayout(a);
      col.setOrientation(LinearLayout.VERTICAL);
      view.addView(col, new FrameLayout.LayoutParams(Ui.dp(a, 520), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      over = Ui.overline(a, a.getString(R.string.unlock_over), 0xffc4ff4d);
      col.addView(over);
      title = Ui.display(a, 34f, 0xfff5f7fb);
      title.setText(R.string.unlock_ask_title);
      title.setLineSpacing(0, 0.85950404f);
      LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tl.topMargin = Ui.dp(a, 8);
      col.addView(title, tl);
      body = Ui.text(a, 16f, 0xffa9b3c2, false);
      body.setLineSpacing(0, 1.07438f);
      LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      bl.topMargin = Ui.dp(a, 10);
      col.addView(body, bl);
      LinearLayout digitRow = new LinearLayout(a);
      digitRow.setOrientation(LinearLayout.HORIZONTAL);
      // Six equal-weight boxes with 8dp gaps, a wider 22dp gap after the third so they read as two
      // groups of three, and no margin after the last.
      for (int i = 0; i < 6; i++) {
        TextView d = Ui.text(a, 40f, 0xfff5f7fb, true);
        d.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        d.setGravity(Gravity.CENTER);
        d.setBackground(box(a, DIGIT, DIGIT_EDGE, 0.75f, 8f));
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, Ui.dp(a, 72), 1f);
        dl.setMarginEnd(Ui.dp(a, i == 2 ? 22 : i == 5 ? 0 : 8));
        digitRow.addView(d, dl);
        digits[i] = d;
      }
      LinearLayout.LayoutParams drl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      drl.topMargin = Ui.dp(a, 20);
      col.addView(digitRow, drl);
      timer = new Timer(a);
      LinearLayout.LayoutParams timerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 4));
      timerLp.topMargin = Ui.dp(a, 18); timerLp.bottomMargin = Ui.dp(a, 7);
      col.addView(timer.view, timerLp);
      expires = Ui.text(a, 15f, 0xffffffff, true);
      col.addView(expires);
      cancel = Ui.button(a, a.getString(R.string.unlock_ask_cancel));
      LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      cl.topMargin = Ui.dp(a, 18);
      col.addView(cancel, cl);
      final TextView f = cancel;
      // Posted so focus is requested after the view is attached and laid out.
      cancel.post(() -> f.requestFocus());
    }
    /**
     * Renders an Ask's state: a null number shows grey dashes, otherwise one digit per box, so a
     * non-null number needs at least six characters.
     */
    void show(UnlockFlow.Ask a) {
      Context c = view.getContext();
      String n = a.number;
      for (int i = 0; i < 6; i++) {
        digits[i].setText(n == null ? "–" : String.valueOf(n.charAt(i)));
        digits[i].setTextColor(n == null ? 0xff7c8696 : 0xfff5f7fb);
      }
      ((View) digits[0].getParent()).setContentDescription(
          n == null ? c.getString(R.string.unlock_ask_waiting_number) : UnlockFlow.spaced(n));
      // State 3: the unlock is being opened.
      if (a.state == 3) {
        // State 3 swaps in the opening text and hides cancel, keeping the digits shown above.
        title.setText(R.string.unlock_ask_opening_title);
        body.setText(R.string.unlock_ask_opening_body);
        cancel.setVisibility(View.INVISIBLE);
        return;
      }
      StringBuilder who = new StringBuilder();
      // Joins the asked names with commas, e.g. ["x","y"] gives "x, y"; an empty list falls back
      // to the "any" wording.
      for (String name : a.asked) who.append(who.length() == 0 ? "" : ", ").append(name);
      String names = who.length() == 0 ? c.getString(R.string.unlock_ask_who_any)
          : c.getString(R.string.unlock_ask_who, who);
      body.setText(names + " " + c.getString(n == null ? R.string.unlock_ask_body_waiting
          : R.string.unlock_ask_body_number));
    }
    void paint(UnlockFlow.Ask a, long now) {
      // An expiresAt of 0 means no expiry known yet, shown as the full ten minutes; 150000 ms left
      // shows "2:30" and a bar at 0.25.
      long left = a.expiresAt == 0 ? 600000L : Math.max(0, a.expiresAt - now);
      expires.setText(view.getContext().getString(R.string.unlock_expires, left(left)));
      timer.set(left / 600000f);
    }
    /**
     * Paints now, then repaints every second until the panel changes or the ask is no longer
     * active, at which point the runnable stops reposting itself.
     */
    void tick(MainActivity a, UnlockFlow.Ask current) {
      long now = SystemClock.elapsedRealtime();
      paint(current, now);
      a.handler.postDelayed(new Runnable() {
        @Override public void run() {
          if (a.panel != view || !current.active()) return;
          paint(current, SystemClock.elapsedRealtime());
          a.handler.postDelayed(this, 1000);
        }
      }, 1000);
    }
  }

  /**
   * Thin rounded track whose fill is scaled horizontally to show the time left.
   */
  static final class Timer {
    final FrameLayout view;
    final View fill;
    Timer(Context c) {
      view = new FrameLayout(c);
      view.setBackground(Ui.round(RULE, Ui.dpf(c, 2)));
      fill = new View(c);
      fill.setBackground(Ui.round(0xffc4ff4d, Ui.dpf(c, 2)));
      view.addView(fill, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // Pivot at the left edge so a shrinking fill keeps its left end fixed.
      fill.setPivotX(0f);
    }
    void set(float fraction) {
      // Clamped to 0..1 so an overrun or negative fraction never overdraws the track.
      fill.setScaleX(Math.max(0f, Math.min(1f, fraction)));
    }
  }

  /**
   * Drops in-flight replies and timers, cancels ask and sign-in, and clears the announce and probe
   * state, so the next refreshServer() probes at once.
   */
  static void reset() {
    generation++;
    stopAsking();
    if (answering != null) answering.reset();
    answering = null;
    announced = false;
    probing = false;
    probedAt = 0;
  }

  static int server(Context c) {
    // Returns 0 when nothing has been stored yet.
    return c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt(PREF, 0);
  }

  /** Stores what a probe tells about the server and returns the result. */
  private static int learn(Context c, int reported) {
    // Combines the stored value with the reported status through UnlockFlow.detect and writes only
    // on change; commit() writes synchronously before returning.
    int was = server(c);
    int now = UnlockFlow.detect(was, reported);
    if (now != was)
      c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
          .edit().putInt(PREF, now).commit();
    return now;
  }

  private static void httpProbe(IntConsumer reported) {
    // Runs the status request in the background; a null status or any error is reported as 0.
    Bg.run(() -> Api.get().status("/v1/account/unlock/requests"),
        (status, err) -> reported.accept(status == null || err != null ? 0 : status));
  }

  /** Probes the server again, at most once a minute, unless it is already known to take
   * unlock requests or a probe is running. */
  static void refreshServer(Context c) {
    // Skips when the server is already known to be 2 or a probe is in flight, and throttles to one
    // probe a minute, e.g. probedAt 100000 and now 130000 gives 30000 < 60000, so it skips.
    long now = SystemClock.elapsedRealtime();
    if (server(c) == 2 || probing) return;
    if (probedAt != 0 && now - probedAt < 60000L) return;
    // Set before asking so a second call during the probe returns early.
    probing = true;
    probedAt = now;
    // The callback keeps only the application context, not the one passed in.
    Context app = c.getApplicationContext();
    probe.ask(reported -> {
      // Cleared before learning so a later refresh is not blocked by this probe.
      probing = false;
      learn(app, reported);
    });
  }

  /** Runs a call on the hidden page. Without a page the reply is 0; replies from before
   * a reset() are dropped. */
  static void page(String call, UnlockFlow.Reply then) {
    // With no bridge the reply comes at once as status 0 with an empty JSON object.
    HiddenWeb web = SourcesAdapter.bridge;
    if (web == null) { then.done(0, new JSONObject()); return; }
    // Captures the generation so a reply arriving after reset() is silently dropped.
    int gen = generation;
    SourcesAdapter.transport.call(web, i -> UnlockFlow.pageScript(i, call), page -> {
      if (gen != generation) return;
      int status = 0;
      JSONObject json = new JSONObject();
      // The page reply is a pair of strings, status text then JSON text; a null reply leaves
      // status 0.
      if (page != null) {
        try {
          // Status is kept only if both parts parse: ["200",""] gives 200 with empty JSON, while
          // ["200","{x"] falls to status 0 with empty JSON.
          int parsed = Integer.parseInt(page[0]);
          if (page[1] != null && !page[1].isEmpty()) json = new JSONObject(page[1]);
          status = parsed;
        } catch (Exception e) {
          json = new JSONObject();
        }
      }
      then.done(status, json);
    });
  }

  /**
   * Clock for the flows, reading elapsedRealtime and posting delayed work on the activity handler.
   */
  private static UnlockFlow.Clock clock(MainActivity a) {
    return new UnlockFlow.Clock() {
      @Override public long now() { return SystemClock.elapsedRealtime(); }
      @Override public void later(long delayMs, Runnable then) {
        // A delayed callback scheduled before a reset() is skipped when it fires.
        int gen = generation;
        a.handler.postDelayed(() -> { if (gen == generation) then.run(); }, delayMs);
      }
    };
  }

  static Message message(MainActivity a, String overline, String heading, String detail,
                         String button, Runnable onClick) {
    // Builds a Message screen without showing it, so callers can compare its view with the current
    // panel.
    return new Message(a, overline, heading, detail, button, onClick);
  }

  private static void showMessage(MainActivity a, String title, String body,
                                  String button, Runnable onClick) {
    // Shows a notice under the unlock overline.
    a.showPanel(message(a, a.getString(R.string.unlock_over), title, body, button, onClick).view);
  }

  /** Returns false when the caller should fall back to legacy pairing. */
  static boolean pair(MainActivity a) {
    // Returns true when this code takes over: a server in state 2 goes straight to begin(), and a
    // state that allows legacy pairing triggers a fresh probe and returns false.
    int was = server(a);
    if (was == 2) { begin(a); return true; }
    if (UnlockFlow.legacyPairingAllowed(was)) {
      // Forget the last probe so the next one runs now.
      probedAt = 0;
      refreshServer(a);
      return false;
    }
    // Checking screen shown while the probe runs; its identity is compared when the result
    // arrives.
    View view = message(a, a.getString(R.string.unlock_over),
        a.getString(R.string.unlock_checking_title), a.getString(R.string.unlock_checking_body),
        null, null).view;
    a.showPanel(view);
    probe.ask(reported -> {
      // The result is stored even when the user has since left the checking screen.
      int now = learn(a.getApplicationContext(), reported);
      // A different panel means the user moved on, so nothing more is shown.
      if (a.panel != view) return;
      if (now == 2) { begin(a); return; }
      // The probe now allows legacy pairing, so the checking panel is closed before the legacy
      // flow opens.
      if (UnlockFlow.legacyPairingAllowed(now)) { a.closePanel(); a.openLegacyPairing(); return; }
      // Any other result offers a retry that runs pair() again from the start.
      showMessage(a, a.getString(R.string.unlock_offline_title),
          "Could not reach Glowbox. Check the TV’s internet connection, then ask again.",
          a.getString(R.string.retry), () -> pair(a));
    });
    return true;
  }

  private static void begin(MainActivity a) {
    // The plain entry, without the step-two labels used after sign-in.
    begin(a, false);
  }

  /**
   * Reads the vault context and routes on it: 200 and unlocked opens the TV, 200 otherwise asks
   * under the returned name, 401 starts phone sign-in, and anything else, including 0 when there
   * is no page, shows the offline notice.
   */
  private static void begin(MainActivity a, boolean finishing) {
    View view = message(a, a.getString(R.string.unlock_over),
        a.getString(R.string.unlock_checking_title), a.getString(R.string.unlock_checking_body),
        null, null).view;
    a.showPanel(view);
    VAULT.context((status, json) -> {
      // Drops the reply if the user left the checking screen meanwhile.
      if (a.panel != view) return;
      if (status == 200 && json.optBoolean("unlocked")) {
        opened(a);
      } else if (status == 200) {
        ask(a, json.optString("name"), finishing);
      } else if (status == 401) {
        pairSignedOut(a);
      } else {
        showMessage(a, a.getString(R.string.unlock_offline_title),
            "Could not reach Glowbox. Check the TV’s internet connection, then ask again.",
            a.getString(R.string.retry), () -> pair(a));
      }
    });
  }

  /** Signs the TV in from a phone first; the number shown proves it is this TV. */
  private static void pairSignedOut(MainActivity a) {
    // Cancels any earlier sign-in so only one flow updates the screen.
    if (pairing != null) pairing.cancel();
    AskScreen page = new AskScreen(a);
    page.over.setText(R.string.unlock_step1_over);
    // One-element holder so the listener lambda can refer to the flow it is passed to.
    PairingFlow[] latest = new PairingFlow[1];
    pairing = latest[0] = new PairingFlow(NET, clock(a), VAULT, () -> {
      // Updates from a superseded flow, or after the panel changed, are ignored.
      if (pairing != latest[0] || a.panel != page.view) return;
      // Success goes on to unlocking with the step-two labels; a stopped flow shows its message
      // with a retry.
      if (latest[0].done) {
        pairing = null;
        signedInLocked(a);
        return;
      }
      if (latest[0].stopped) {
        pairing = null;
        showMessage(a, a.getString(R.string.unlock_failed_title), latest[0].message,
            a.getString(R.string.retry), () -> pair(a));
        return;
      }
      // Before a session exists the TV shows a code to enter on the phone; once one exists it
      // shows the number to pick there.
      page.title.setText(latest[0].session == null
          ? "Sign in on your phone" : "Match this number");
      page.body.setText(latest[0].session == null
          ? "Open glowbox.example/link on your signed-in phone and enter this code. "
              + "Then match the new number shown here."
          : "Pick this number on your phone to sign in as "
              + latest[0].email + ". If none match, choose “This isn’t me”.");
      String n = latest[0].number;
      for (int i = 0; i < 6; i++)
        page.digits[i].setText(n == null ? "–" : String.valueOf(n.charAt(i)));
    });
    // Cancel stops this flow and closes the panel.
    page.cancel.setOnClickListener(v -> {
      latest[0].cancel();
      pairing = null;
      a.closePanel();
    });
    a.showPanel(page.view);
    RemoteReceiver.wake();
    a.panelBack = () -> { latest[0].cancel(); pairing = null; return false; };
    // Self-reposting countdown, run once right away and then every second, until the panel changes
    // or the flow stops; an expiresAt of 0 shows the full ten minutes.
    new Runnable() { @Override public void run() {
      if (a.panel != page.view || latest[0].stopped) return;
      long left = latest[0].expiresAt == 0 ? 600000L
          : Math.max(0, latest[0].expiresAt - SystemClock.elapsedRealtime());
      page.expires.setText(a.getString(R.string.unlock_expires, left(left)));
      page.timer.set(left / 600000f);
      a.handler.postDelayed(this, 1000);
    } }.run();
    // Started last so the first update finds this screen already shown and the listener's panel
    // check passes.
    latest[0].start();
  }

  /** After sign-in, refreshes what the account changes and goes on to unlock. */
  static void signedInLocked(MainActivity a) {
    // Refreshes everything tied to the account after sign-in, then re-enters begin() in finishing
    // mode so the ask screen shows the step-two labels.
    SourcesAdapter.clear(a);
    SourcesAdapter.signedIn();
    RemoteReceiver.wake();
    a.refreshAccount();
    a.refreshFavorites();
    begin(a, true);
  }

  private static void ask(MainActivity a, String family, boolean finishing) {
    // Cancels an earlier ask so only the newest flow drives the screen.
    if (asking != null) asking.cancel();
    AskScreen page = new AskScreen(a);
    if (finishing) {
      page.over.setText(R.string.unlock_step2_over);
      page.title.setText(R.string.unlock_step2_title);
    }
    UnlockFlow.Ask[] latest = new UnlockFlow.Ask[1];
    asking = latest[0] = new UnlockFlow.Ask(NET, clock(a), VAULT, family, () -> {
      // Updates from a replaced ask are ignored.
      if (asking != latest[0]) return;
      // State 4 opened the TV; state 5 ended without it.
      if (latest[0].state == 4) {
        asking = null;
        // Opening is handled even when another panel is up, since it closes whichever panel is
        // shown.
        opened(a);
      } else if (latest[0].state == 5) {
        asking = null;
        // An ask that got as far as opening is checked once more before failure is reported.
        if (latest[0].reachedOpening) {
          recheck(a, page.view, latest[0].message);
        } else if (a.panel == page.view) {
          showMessage(a, a.getString(R.string.unlock_failed_title), latest[0].message,
              a.getString(R.string.unlock_ask_again), () -> pair(a));
        }
      } else {
        page.show(latest[0]);
      }
    });
    // Cancel stops both flows and closes the panel.
    page.cancel.setOnClickListener(v -> { stopAsking(); a.closePanel(); });
    a.showPanel(page.view);
    a.panelBack = () -> { stopAsking(); return false; };
    // Paints once and starts the countdown before the flow begins, so the first state is visible
    // at once.
    page.show(latest[0]);
    page.tick(a, latest[0]);
    latest[0].start();
  }

  /** Asks once more whether the TV opened before reporting the failure. */
  private static void recheck(MainActivity a, View page, String fallback) {
    // An unlocked context still counts as success; otherwise the fallback message shows only if
    // the ask screen is still up.
    VAULT.context((status, json) -> {
      if (status == 200 && json.optBoolean("unlocked")) opened(a);
      else if (a.panel == page)
        showMessage(a, a.getString(R.string.unlock_failed_title), fallback,
          a.getString(R.string.unlock_ask_again), () -> pair(a));
    });
  }

  private static void stopAsking() {
    // Clears both the sign-in and the ask, so one call stops whichever is active.
    if (pairing != null) pairing.cancel();
    pairing = null;
    if (asking != null) asking.cancel();
    asking = null;
  }

  private static void opened(MainActivity a) {
    // Marks the TV paired, reloads the page and account data, closes the panel and confirms with a
    // toast.
    SourcesAdapter.clear(a);
    SourcesAdapter.paired();
    a.web.refresh();
    a.refreshAccount();
    a.refreshFavorites();
    a.closePanel();
    Toast.makeText(a, R.string.signed_in, Toast.LENGTH_LONG).show();
  }

  /** Runs the next round now and lets it check right away. */
  static void nudge() {
    // The flag survives when no round exists, so the next round started by watch() checks right
    // away.
    hinted = true;
    Runnable current = round;
    MainActivity a = round != null ? SourcesAdapter.activity : null;
    // Removes the pending run and posts it now, so the round does not also fire at its old time.
    if (a != null) { a.handler.removeCallbacks(current); a.handler.post(current); }
  }

  static void watch(MainActivity a, boolean connected) {
    // A null activity just forgets the round; any scheduled run then sees round != this and stops.
    if (a == null) { round = null; return; }
    if (round != null) a.handler.removeCallbacks(round);
    round = null;
    // Disconnected leaves no round running.
    if (!connected) return;
    round = new Runnable() { @Override public void run() {
      if (round != this) return;
      // Unpaired rounds only re-probe, throttled inside refreshServer().
      boolean paired = server(a) == 2;
      if (!paired) refreshServer(a);
      else if (ready.getAsBoolean() && !SourcesAdapter.locked && SourcesAdapter.data != null) {
        // Tell the page once that it is ready; a failed call lets a later round try again.
        if (!announced) { announced = true;
          page("ready()", (s, j) -> { if (s == 0) announced = false; });
        }
        // The answerer is made once and reused by later rounds.
        if (answering == null) answering = answerer(a);
        long now = SystemClock.elapsedRealtime();
        // In light mode a check runs only when hinted, mid-request, or five minutes since the last
        // one, e.g. lastCheck 100000 and now 250000 gives 150000, so it skips unless hinted.
        if (!SourcesAdapter.light() || hinted || answering.active()
            || now - lastCheck >= 300000L) {
          hinted = false;
          lastCheck = now;
          answering.check();
        }
      }
      // The delay uses paired as read at the start of the round: 4 s, or 12 s on low RAM, once
      // paired, and one minute otherwise.
      a.handler.postDelayed(this, paired ? (LowRam.known() ? ROUND_LOW_RAM_MS : ROUND_MS) : 60_000);
    } };
    // Probes now and runs the first round after 1.5 s.
    refreshServer(a);
    a.handler.postDelayed(round, 1500);
  }

  /** Answers unlock requests from other devices on this TV. */
  private static UnlockFlow.Answer answerer(MainActivity a) {
    return new UnlockFlow.Answer(NET, clock(a), VAULT, new UnlockFlow.Answer.Listener() {
      @Override public void prompt(UnlockFlow.Prompt p) {
        // A null prompt means nothing asks any more, so only an answer screen is taken down.
        if (p == null) {
          // Nothing asks any more: take down a prompt screen that is still up.
          if (a.panel != null && a.panel.getTag() instanceof AnswerScreen) a.closePanel();
          return;
        }
        // Any other panel, such as an ask screen, is left alone and the prompt is put off.
        if (a.panel != null) { later(); return; }
        AnswerScreen page = new AnswerScreen(a, p, answering);
        a.showPanel(page.view);
        a.panelBack = () -> { later(); return false; }; // Back never denies on someone's behalf.
        // Focus starts on the not-me button rather than a number.
        page.notMe.post(page.notMe::requestFocus);
        page.tick(a);
      }
      @Override public void result(String text, boolean unlocked) {
        // A result replaces only an answer screen; with any other panel it is dropped.
        if (a.panel == null || !(a.panel.getTag() instanceof AnswerScreen)) return;
        showMessage(a, a.getString(unlocked ? R.string.unlock_allowed_title
            : R.string.unlock_failed_title), text, null, null);
      }
    });
  }

  /** Puts the current prompt off without answering it. */
  private static void later() {
    // Nothing happens when no answerer exists yet.
    if (answering != null) answering.later();
  }

  /**
   * Two-pane prompt: facts about the asking device on the left, three numbers and a not-me button
   * on the right; the prompt needs at least three choices.
   */
  static final class AnswerScreen {
    private final UnlockFlow.Prompt prompt;
    final LinearLayout view;
    final TextView[] choices = new TextView[3];
    final TextView expires, notMe;
    final Timer timer;

    AnswerScreen(MainActivity a, UnlockFlow.Prompt p, UnlockFlow.Answer flow) {
      prompt = p;
      view = new LinearLayout(a);
      view.setTag(this);
      view.setOrientation(LinearLayout.HORIZONTAL);
      view.setBackgroundColor(PANE_RIGHT);
      view.setClickable(true); view.setFocusable(false);
      LinearLayout left = new LinearLayout(a);
      left.setOrientation(LinearLayout.VERTICAL);
      left.setBackgroundColor(PANE_LEFT);
      left.setPadding(Ui.dp(a, 58), Ui.dp(a, 38), Ui.dp(a, 43), Ui.dp(a, 22));
      TextView over = Ui.overline(a, a.getString(R.string.unlock_answer_over), 0xffc4ff4d);
      over.setTextSize(12);
      left.addView(over);
      TextView title = Ui.display(a, 36f, 0xfff5f7fb);
      title.setText(R.string.unlock_answer_title);
      title.setLineSpacing(0, 0.85950404f);
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tp.topMargin = Ui.dp(a, 11); tp.bottomMargin = Ui.dp(a, 20);
      left.addView(title, tp);
      left.addView(rule(a));
      // An empty device name shows the unknown-device text instead.
      String asks = p.device.isEmpty() ? a.getString(R.string.unlock_answer_unknown_device)
          : p.device;
      // The "calls itself" note appears only when a claimed name is given.
      left.addView(fact(a, a.getString(R.string.unlock_fact_device), asks, p.claimedName.isEmpty()
          ? null : a.getString(R.string.unlock_fact_calls_itself, p.claimedName)));
      left.addView(rule(a));
      left.addView(fact(a, a.getString(R.string.unlock_fact_near),
          p.place.isEmpty() ? a.getString(R.string.unlock_fact_near_unknown) : p.place,
          a.getString(R.string.unlock_fact_near_note)));
      left.addView(rule(a));
      left.addView(fact(a, a.getString(R.string.unlock_fact_when), a.getString(R.string.unlock_fact_just_now), null));
      // Weights 1.05 and 0.95 make the left pane slightly wider.
      view.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.05f));
      View edge = new View(a);
      edge.setBackgroundColor(0xff1d2531);
      // Hairline divider kept at least 1 px on low-density screens.
      view.addView(edge, new LinearLayout.LayoutParams(Math.max(1, Ui.dp(a, 0.5f)), ViewGroup.LayoutParams.MATCH_PARENT));

      LinearLayout side = new LinearLayout(a);
      side.setOrientation(LinearLayout.VERTICAL);
      side.setPadding(Ui.dp(a, 40), Ui.dp(a, 38), Ui.dp(a, 55), Ui.dp(a, 22));
      TextView ask = Ui.text(a, 18f, SAY, false);
      SpannableStringBuilder sb = new SpannableStringBuilder(a.getString(R.string.unlock_answer_pick));
      Typeface bold = Ui.font(a, 700, false);
      // Bold white styling over the pick prompt as built so far, before the rest of the text is
      // appended.
      sb.setSpan(new MetricAffectingSpan() {
        @Override public void updateMeasureState(TextPaint paint) { paint.setTypeface(bold); }
        @Override public void updateDrawState(TextPaint paint) { paint.setTypeface(bold); paint.setColor(0xffffffff); }
      }, 0, sb.length(), 0);
      sb.append(" ").append(a.getString(R.string.unlock_answer_else));
      ask.setText(sb);
      ask.setLineSpacing(0, 1.12f);
      LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ap.bottomMargin = Ui.dp(a, 9); ap.setMarginStart(Ui.dp(a, 3));
      side.addView(ask, ap);

      for (int i = 0; i < 3; i++) {
        // Each choice shows the spaced number and sends the raw value when picked.
        final String raw = p.choices.get(i);
        TextView choice = stop(a, UnlockFlow.spaced(raw), 30f, 50f, CHOICE, CHOICE_EDGE,
            CHOICE_ON, 0xffc4ff4d, 0xfff5f7fb);
        choice.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        choice.setLetterSpacing(0.08f);
        choice.setContentDescription(a.getString(R.string.unlock_answer_choice, UnlockFlow.spaced(raw)));
        // Freezes first so a second press cannot send another answer.
        choice.setOnClickListener(v -> { freeze(); flow.pick(raw); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 56));
        lp.bottomMargin = Ui.dp(a, 2);
        side.addView(choice, lp);
        choices[i] = choice;
      }
      notMe = stop(a, a.getString(R.string.unlock_answer_not_me), 17f, 46f,
          DANGER, DANGER_EDGE, DANGER_ON, DANGER_ON_EDGE, DANGER_TEXT);
      // Not-me freezes the buttons in the same way before reporting the denial.
      notMe.setOnClickListener(v -> { freeze(); flow.notMe(); });
      LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 52));
      np.topMargin = Ui.dp(a, 4);
      notMe.setPadding(Ui.dp(a, 17), 0, Ui.dp(a, 17), 0);
      side.addView(notMe, np);
      timer = new Timer(a);
      LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 4));
      tl.topMargin = Ui.dp(a, 11); tl.bottomMargin = Ui.dp(a, 6); tl.setMarginStart(Ui.dp(a, 3)); tl.setMarginEnd(Ui.dp(a, 3));
      side.addView(timer.view, tl);
      expires = Ui.text(a, 15f, 0xffffffff, true);
      LinearLayout.LayoutParams el = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      el.setMarginStart(Ui.dp(a, 3));
      side.addView(expires, el);
      TextView hint = Ui.text(a, 15f, HINT, false);
      hint.setText(R.string.unlock_answer_hint);
      side.addView(hint, el);
      view.addView(side, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.95f));

      // Explicit focus chain: up and down step through the choices to not-me and stay put at
      // either end, and left and right point to the view itself, so D-pad focus never leaves the
      // column.
      View[] order = { choices[0], choices[1], choices[2], notMe };
      for (int i = 0; i < order.length; i++) order[i].setId(View.generateViewId());
      for (int i = 0; i < order.length; i++) {
        order[i].setNextFocusUpId(order[Math.max(0, i - 1)].getId());
        order[i].setNextFocusDownId(order[Math.min(order.length - 1, i + 1)].getId());
        order[i].setNextFocusLeftId(order[i].getId());
        order[i].setNextFocusRightId(order[i].getId());
      }
      // Without a handler it paints with 0 as the current time.
      paint(a.handler == null ? 0 : SystemClock.elapsedRealtime());
    }
    void paint(long now) {
      // Unlike AskScreen, an expiresAt of 0 is not special here and shows as already expired.
      long left = Math.max(0, prompt.expiresAt - now);
      expires.setText(expires.getContext().getString(R.string.unlock_expires, left(left)));
      timer.set(left / 600000f);
    }
    /** Takes no further answer once one is picked. */
    private void freeze() {
      // Disables every button so later presses do nothing.
      for (TextView c : choices) c.setEnabled(false);
      notMe.setEnabled(false);
    }
    /**
     * Repaints every second until another panel replaces this one.
     */
    void tick(MainActivity a) {
      a.handler.postDelayed(new Runnable() {
        @Override public void run() {
          if (a.panel != view) return;
          paint(SystemClock.elapsedRealtime());
          a.handler.postDelayed(this, 1000);
        }
      }, 1000);
    }
  }

  /**
   * Rounded box whose stroke is at least one pixel, so thin strokes never vanish.
   */
  private static GradientDrawable box(Context c, int color, int edge, float stroke, float radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(Ui.dpf(c, radius));
    d.setStroke(Math.max(1, Math.round(Ui.dpf(c, stroke))), edge);
    return d;
  }

  /** A focusable button that shows a glow around its focused face. */
  private static TextView stop(Context c, String text, float size, float height, int fill, int edge,
                               int fillOn, int edgeOn, int color) {
    // Focused state: a faint ring with alpha 0x47 (about 28%) of the focus edge colour, with the
    // focused face inset 3dp inside it.
    TextView v = Ui.text(c, size, color, true);
    v.setText(text);
    v.setSingleLine(true);
    v.setGravity(Gravity.CENTER);
    StateListDrawable states = new StateListDrawable();
    LayerDrawable focused = new LayerDrawable(new Drawable[] {
        box(c, 0, (edgeOn & 0xffffff) | 0x47000000, 3f, 12f), box(c, fillOn, edgeOn, 1.5f, 9f) });
    int inset = Ui.dp(c, 3);
    focused.setLayerInset(1, inset, inset, inset, inset);
    // The unfocused face uses the same 3dp inset so the button does not shift when focus moves.
    InsetDrawable normal = new InsetDrawable(box(c, fill, edge, 1.5f, 9f), inset);
    states.addState(new int[] { android.R.attr.state_focused }, focused);
    // The empty state set matches every state, so it must come after the focused entry.
    states.addState(new int[0], normal);
    v.setBackground(states);
    v.setFocusable(true);
    v.setClickable(true);
    // Adds 6dp for the 3dp insets on top and bottom, so the face keeps the requested height.
    v.setMinHeight(Ui.dp(c, 6f + height));
    Ui.lift(v, 1.02f);
    return v;
  }

  /**
   * Fact row: a fixed 95dp label, a bold value of up to two lines, and an optional note under it.
   */
  private static LinearLayout fact(Context c, String name, String value, String note) {
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(0, Ui.dp(c, 13), 0, Ui.dp(c, 13));
    TextView label = Ui.text(c, 15f, FACT_LABEL, true);
    label.setText(name);
    row.addView(label, new LinearLayout.LayoutParams(Ui.dp(c, 95), ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout stack = new LinearLayout(c);
    stack.setOrientation(LinearLayout.VERTICAL);
    TextView main = Ui.text(c, 21f, 0xfff5f7fb, true);
    main.setTypeface(Ui.font(c, 700, false));
    main.setText(value);
    main.setMaxLines(2);
    main.setEllipsize(TextUtils.TruncateAt.END);
    stack.addView(main);
    // A null or empty note adds no second line.
    if (note != null && !note.isEmpty()) {
      TextView small = Ui.text(c, 15f, FACT_LABEL, false);
      small.setText(note);
      small.setMaxLines(2);
      small.setEllipsize(TextUtils.TruncateAt.END);
      small.setPadding(0, Ui.dp(c, 3), 0, 0);
      stack.addView(small);
    }
    LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    sl.setMarginStart(Ui.dp(c, 12));
    row.addView(stack, sl);
    return row;
  }

  private static View rule(Context c) {
    View v = new View(c);
    v.setBackgroundColor(RULE);
    // Hairline at least one pixel tall.
    v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(c, 0.5f))));
    return v;
  }

  private static String left(long millis) {
    // Formats as m:ss with a zero-padded second, e.g. 65000 gives "1:05" and 600000 gives "10:00";
    // negatives show "0:00".
    long s = Math.max(0, millis / 1000);
    return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
  }

  /** A full-screen notice with an optional action button and a way back. */
  static final class Message {
    /**
     * With a button, a primary action and Back are shown; without one, only an OK that closes, so
     * onClick must be non-null whenever button is.
     */
    final FrameLayout view;
    final TextView title, body, primary, close;
    Message(MainActivity a, String overline, String heading, String detail,
            String button, Runnable onClick) {
      view = new FrameLayout(a);
      view.setTag(this);
      view.setBackground(Ui.windowBackground(a));
      view.setClickable(true);
      view.setFocusable(false);
      LinearLayout col = new LinearLayout(a);
      col.setOrientation(LinearLayout.VERTICAL);
      view.addView(col, new FrameLayout.LayoutParams(Ui.dp(a, 520), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      col.addView(Ui.overline(a, overline, 0xffc4ff4d));
      title = Ui.display(a, 34f, 0xfff5f7fb);
      title.setText(heading);
      title.setLineSpacing(0, 0.85950404f);
      LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tl.topMargin = Ui.dp(a, 8);
      col.addView(title, tl);
      body = Ui.text(a, 16f, 0xffa9b3c2, false);
      body.setText(detail);
      body.setLineSpacing(0, 1.07438f);
      LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      bl.topMargin = Ui.dp(a, 10);
      col.addView(body, bl);
      LinearLayout row = new LinearLayout(a);
      row.setOrientation(LinearLayout.HORIZONTAL);
      primary = button == null ? null : Ui.button(a, button);
      if (primary != null) {
        primary.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pl.setMarginEnd(Ui.dp(a, 10));
        row.addView(primary, pl);
      }
      // The close button always just closes the panel.
      close = Ui.button(a, a.getString(button == null ? R.string.unlock_ok : R.string.back));
      close.setOnClickListener(view -> a.closePanel());
      row.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rl.topMargin = Ui.dp(a, 20);
      col.addView(row, rl);
      (primary == null ? close : primary).post((primary == null ? close : primary)::requestFocus);
    }
  }

}
