/*
 * The foreground service behind the BOT ACCESS switch. It gathers BotAccessPolicy's inputs (the
 * switch, keep-while-locked, the device lock, the battery with the policy's hysteresis, and the
 * vault and sign-out state its host page reports), publishes the decided state through BotAccess,
 * shows the matching notification with a "Turn off" action, keeps the host page loaded only while
 * the state polls, backs off by the policy after page failures, and stops itself in the states
 * that stop it.
 */
package com.seldalin.tv;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateFormat;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

/** Runs BOT ACCESS: a thin shell around {@link BotAccessPolicy}. */
public class BotAccessService extends Service {
  static final String CHANNEL = "bot_access";
  static final String ACTION_TURN_OFF = "com.seldalin.tv.action.BOT_TURN_OFF";
  static final String EXTRA_VISIBLE = "com.seldalin.tv.extra.VISIBLE";
  static final int NOTE_ID = 0x807;
  /** The account service's page that polls the bot mailbox; it is not part of this app. */
  static final String HOST_URL = PhonePolicy.START_URL + "bot/host";
  static final String HOST_NAME = "SeldaLinBotHost";
  private static final String ORIGIN = "https://videohub.example";

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable retry = this::retryNow;
  private BroadcastReceiver receiver;
  private WebView page;
  private BotAccessPolicy.State state;
  private boolean vaultLocked, signedOut, lowBattery, retryPending;
  private int failures;

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.bot_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(getString(R.string.bot_channel_desc));
      channel.setShowBadge(false);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) battery(intent);
        evaluate();
      }
    };
    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    // The battery broadcast is sticky: its last value comes back at once.
    Intent sticky = registerReceiver(receiver, filter);
    if (sticky != null) battery(sticky);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_TURN_OFF.equals(intent.getAction())) {
      // Stores off, stops this service and publishes OFF.
      BotAccess.setOn(this, false);
      return START_NOT_STICKY;
    }
    if (intent != null && intent.getBooleanExtra(EXTRA_VISIBLE, false)) {
      // The user is looking at the app: try the page again now.
      failures = 0;
      handler.removeCallbacks(retry);
      retryPending = false;
    }
    BotAccessPolicy.State next = decide();
    // Every start must post the note, or Android stops a service started in the foreground.
    startForeground(NOTE_ID, note(next));
    apply(next);
    return START_STICKY;
  }

  BotAccessPolicy.State decide() {
    BotAccessPolicy.Inputs in = new BotAccessPolicy.Inputs();
    in.switchOn = BotAccess.isOn(this);
    in.keepWhileLocked = BotAccess.keepWhileLocked(this);
    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    // An app screen on top means the phone is in use, so it counts as unlocked.
    in.deviceLocked = !BotAccess.appVisible && keyguard != null && keyguard.isDeviceLocked();
    in.lowBattery = lowBattery;
    in.vaultLocked = vaultLocked;
    in.signedOut = signedOut;
    return BotAccessPolicy.decide(in);
  }

  private void evaluate() {
    if (state != null) apply(decide());
  }

  private void apply(BotAccessPolicy.State next) {
    boolean changed = next != state;
    state = next;
    if (changed) BotAccess.publish(this, next);
    if (next.stopsService()) {
      unload();
      if (next == BotAccessPolicy.State.OFF) {
        stopForeground(STOP_FOREGROUND_REMOVE);
      } else {
        // The note stays behind, no longer ongoing, to say why it stopped.
        stopForeground(STOP_FOREGROUND_DETACH);
        getSystemService(NotificationManager.class).notify(NOTE_ID, note(next));
      }
      stopSelf();
      return;
    }
    if (changed) getSystemService(NotificationManager.class).notify(NOTE_ID, note(next));
    if (!next.polls()) unload();
    else if (page == null && !retryPending) load();
  }

  private void battery(Intent intent) {
    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    int pct = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    lowBattery = BotAccessPolicy.lowBattery(pct, charging, lowBattery);
  }

  // ------------------------------------------------------------------ host page

  private void load() {
    page = new WebView(this);
    page.getSettings().setJavaScriptEnabled(true);
    page.getSettings().setDomStorageEnabled(true);
    page.getSettings().setUserAgentString(
        page.getSettings().getUserAgentString() + " " + PhonePolicy.UA_SUFFIX);
    page.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return BotAccessPolicy.pageMayRequest(request.getUrl().toString())
            ? null : WebActivity.blockedResponse();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !BotAccessPolicy.pageMayRequest(request.getUrl().toString());
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) handler.post(BotAccessService.this::failed);
      }

      @Override
      public void onReceivedHttpError(
          WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame()) handler.post(BotAccessService.this::failed);
      }

      @Override
      public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail d) {
        handler.post(BotAccessService.this::failed);
        return true;
      }
    });
    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        WebViewCompat.addWebMessageListener(page, HOST_NAME, Collections.singleton(ORIGIN),
            (view, message, source, mainFrame, reply) -> {
              String data = message.getData();
              if (mainFrame) handler.post(() -> host(data));
            });
      }
    } catch (RuntimeException | LinkageError ignored) {
      // Without the listener the page can still poll; its reports just don't reach the service.
    }
    page.loadUrl(HOST_URL);
  }

  private void unload() {
    handler.removeCallbacks(retry);
    retryPending = false;
    if (page == null) return;
    page.destroy();
    page = null;
  }

  /** The page failed: drop it and try again after the policy's backoff. */
  void failed() {
    if (page == null) return;
    unload();
    retryPending = true;
    handler.postDelayed(retry, BotAccessPolicy.backoffMs(failures++));
  }

  private void retryNow() {
    retryPending = false;
    evaluate();
  }

  /** One message from the host page. */
  void host(String json) {
    switch (BotAccessPolicy.parseHost(json)) {
      case STATE_UNLOCKED: vaultLocked = false; break;
      case STATE_LOCKED: vaultLocked = true; break;
      case SIGNED_OUT: signedOut = true; break;
      case POLLED: failures = 0; break;
      case SERVED:
        BotAccess.served(this, System.currentTimeMillis());
        if (state != null && !state.stopsService())
          getSystemService(NotificationManager.class).notify(NOTE_ID, note(state));
        return;
      default: return;
    }
    evaluate();
  }

  // ------------------------------------------------------------------ notification

  Notification note(BotAccessPolicy.State s) {
    boolean stopped = s.stopsService() && s != BotAccessPolicy.State.OFF;
    int title, text;
    switch (s) {
      case PAUSED_PHONE_LOCKED: title = R.string.bot_note_paused; text = R.string.bot_note_paused_locked; break;
      case PAUSED_LOW_BATTERY: title = R.string.bot_note_paused; text = R.string.bot_note_paused_battery; break;
      case STOPPED_VAULT_LOCKED: title = R.string.bot_note_stopped; text = R.string.bot_note_stopped_locked; break;
      case STOPPED_SIGNED_OUT: title = R.string.bot_note_stopped; text = R.string.bot_note_stopped_signed_out; break;
      default:
        title = R.string.bot_note_on;
        text = BotAccess.keepWhileLocked(this) ? R.string.bot_note_on_text_locked : R.string.bot_note_on_text;
    }
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    b.setSmallIcon(R.drawable.logo_mark)
        .setContentTitle(getString(title))
        .setContentText(getString(text))
        .setOngoing(!stopped)
        .setOnlyAlertOnce(true)
        .setContentIntent(PendingIntent.getActivity(this, 0,
            new Intent(this, BotAccessActivity.class), PendingIntent.FLAG_IMMUTABLE));
    long servedAt = BotAccess.servedAt(this);
    if (s == BotAccessPolicy.State.RUNNING && servedAt > 0)
      b.setSubText(getString(R.string.bot_note_served,
          DateFormat.getTimeFormat(this).format(new java.util.Date(servedAt))));
    if (!stopped)
      b.addAction(new Notification.Action.Builder(null, getString(R.string.bot_note_turn_off),
          PendingIntent.getService(this, 1,
              new Intent(this, BotAccessService.class).setAction(ACTION_TURN_OFF),
              PendingIntent.FLAG_IMMUTABLE)).build());
    return b.build();
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    if (page != null) page.destroy();
    page = null;
    try {
      unregisterReceiver(receiver);
    } catch (RuntimeException ignored) {
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
