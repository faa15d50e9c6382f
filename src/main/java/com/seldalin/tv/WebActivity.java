/*
 * Runs a full-screen WebView shell that loads an app page, limits where it may navigate and which
 * sub-resources it may fetch, and stacks a native video overlay and an offline screen above it.
 * Remote keys are classified by KeyRouter and then either handed to the page through JavaScript or
 * handled natively. Back first asks the page and falls back to history or finishing. When a
 * subclass enables native playback, main-frame pages from trusted origins send play, stop and
 * hello messages over a web message listener, and playback state goes back to the page as
 * evaluated JavaScript events. Subclasses change behaviour through the protected hook methods.
 */
package com.seldalin.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Root view stacking: the player overlay and error screen are added first, then createWebView
 * inserts the WebView at index 0, so the page sits beneath both and they cover it when shown.
 */
public class WebActivity extends Activity {
    static final String EXTRA_PATH = "path";
    static final String EXTRA_MODE = "mode";
    static final int MODE_PAGE = 0;
    /**
     * In MODE_PAIR, pairingDone finishes the activity with RESULT_OK once the page reaches /tv.
     */
    static final int MODE_PAIR = 1;
    static final int MODE_TV = 2;

    static final String TAG = "SeldaLin";
    private static final int BACKGROUND = 0xff07090d;
    /**
     * If the page's back handler has not answered within 3 s, handleBack's timer runs backFallback
     * instead.
     */
    static final long BACK_JS_TIMEOUT_MS = 3000L;
    static final String BRIDGE_NAME = "SeldaLinNative";
    /**
     * Origin allow-list handed to the web message listener; handleBridgeMessage checks each
     * message again with UrlPolicy.isTrustedOrigin.
     */
    static final Set<String> BRIDGE_ORIGINS = new HashSet<>(Arrays.asList(
            "https://brightbox.example",
            "https://www.brightbox.example"
    ));
    /**
     * Static and non-final, so a factory assigned here is used by every activity that creates its
     * engine afterwards; the engine itself is built lazily in startPlayback.
     */
    static PlayerEngine.Factory engineFactory = ExoEngine.FACTORY;

    protected String initialUrl(String path) {
        return UrlPolicy.appUrl(path);
    }

    /**
     * Governs main-frame navigation, the retry target and whether a finished page may dismiss the
     * offline screen.
     */
    protected boolean allowsPage(String url) {
        return UrlPolicy.isAllowedWebNavigation(url);
    }

    /**
     * Returned directly from shouldOverrideUrlLoading for child-frame requests, so true cancels
     * every child-frame navigation.
     */
    protected boolean blocksChildFrames() {
        return true;
    }

    protected boolean immersiveShell() {
        return true;
    }

    /**
     * Returning null lets the WebView load the request normally; anything rejected gets an empty
     * 403. The ternary binds loosest, so main-frame requests face only the web-navigation check,
     * while sub-resources must pass the whole chain. Inside the parentheses && binds tighter than
     * ||, so the "adult" exclusion applies to static files only. Examples: "/static/app/main.js"
     * passes, "/static/a/../b.js" fails on "/../", and "/static/Adult.png" fails the lower-cased
     * check.
     */
    protected WebResourceResponse interceptRequest(WebResourceRequest request) {
        final String url = request.getUrl().toString();
        final String path = request.getUrl().getEncodedPath();
        final boolean allowed = request.isForMainFrame()
                ? UrlPolicy.isAllowedWebNavigation(url)
                : UrlPolicy.isAllowedNavigation(url)
                && path != null
                && !path.contains("/../")
                && !path.contains("/./")
                && (
                path.matches("/static/[A-Za-z0-9_./-]+\\.(?:js|css|png|jpg|jpeg|webp|svg|ico|woff|woff2|ttf)")
                        && !path.toLowerCase(java.util.Locale.ROOT).contains("adult")
                        || path.matches("/v1/pairing/v2/(?:start|status|reveal|collect|activate|cancel|qr/[A-Za-z0-9_-]{24}[.]svg)")
                        || path.matches("/v1/account/(?:recover|vault|me|devices/current)")
        );
        return allowed ? null : blockedResponse();
    }

    /**
     * Status 403 with an empty body; static because it needs no activity state.
     */
    static WebResourceResponse blockedResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    protected String uaSuffix() { return AppConfig.webUaSuffix(); }
    protected boolean nativePlayerAllowed() { return false; }
    protected void onShellBuilt(FrameLayout root) {}
    protected void onWebViewRecreated() {}
    /**
     * Ignores the dead URL by default, so a renderer crash restarts at the entry page.
     */
    protected String urlAfterRendererGone(String deadUrl) { return startUrl; }

    /**
     * All delayed work (back timeout, OSD hide, tuning timeout, error close) runs on the main
     * thread through this handler; onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Overlay visibility and tuning state; every overlay decision in this class reads it rather
     * than the player view's visibility.
     */
    private final OverlayState overlay = new OverlayState();
    /**
     * True while a back request waits for the page's answer; a second back during that wait is
     * ignored.
     */
    private boolean backPending;
    /**
     * Tags each back request so a timer or callback from an earlier request finds a different
     * value and does nothing.
     */
    private int backSeq;
    /**
     * Set in onStop when the overlay was open, so onStart can close it and notify the page.
     */
    private boolean overlayOpenAtStop;

    /**
     * Non-final package field; passToWebView sends both the down and the up event through it.
     */
    KeySink webKeys = event -> {
        if (this.webView != null) this.webView.dispatchKeyEvent(event);
    };

    /**
     * Current play request plus its position in the URL list; null whenever no overlay is playing.
     */
    private PlaybackSession session;
    private PlayerEngine engine;
    private PictureMode picture = PictureMode.FIT;
    /**
     * Last size reported by the engine, kept so applyPicture can recompute after a layout change
     * or a picture-mode change.
     */
    private int videoWidth, videoHeight;
    private float videoPixelRatio = 1f;

    private FrameLayout root;
    /** Set in {@link #onCreate(Bundle)} before the WebView is created. */
    JsEvaluator js;
    int mode;
    /**
     * Fallback target for retry, renderer recovery and blocked pages that have no history to go
     * back to.
     */
    String startUrl;
    WebView webView;
    FrameLayout playerView;
    private SurfaceView surface;
    private LinearLayout osd;
    private TextView osdTitle;
    TextView osdStatus;

    private final Runnable hideOsd = () -> { if (osd != null) osd.setVisibility(View.GONE); };
    /**
     * Re-checks expiry against OverlayState with the current uptime instead of closing
     * unconditionally.
     */
    private final Runnable tuningTimeout = () -> {
        if (overlay.tuningExpired(SystemClock.uptimeMillis())) closeOverlay(true);
    };
    private final Runnable closeAfterError = () -> closeOverlay(true);

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setBackgroundDrawable(new ColorDrawable(BACKGROUND));
        // With no intent the mode is MODE_PAGE and initialUrl receives a null path.
        mode = getIntent() != null ? getIntent().getIntExtra(EXTRA_MODE, MODE_PAGE) : MODE_PAGE;
        startUrl = initialUrl(getIntent() == null
                ? null
                : getIntent().getStringExtra(EXTRA_PATH));

        root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        buildPlayerView();
        buildErrorView();
        setContentView(root);
        // Evaluates against whichever webView is current at call time, so it keeps working after
        // recreation and does nothing while webView is null.
        js = (script, cb) -> { if (webView != null) webView.evaluateJavascript(script, cb); };

        createWebView();
        // Runs after the WebView exists, so hooks can reach both root and webView.
        onShellBuilt(root);
        webView.loadUrl(startUrl);
        // Posted so the focus request runs after onCreate returns and the view is attached.
        webView.post(this::focusPage);
    }

    private void createWebView() {
        WebView wv = new WebView(this);
        wv.setBackgroundColor(BACKGROUND);
        wv.setFocusable(true);
        wv.setFocusableInTouchMode(true);

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Insecure sub-resources on secure pages are never loaded.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        // Append the app's suffix to the standard UA.
        s.setUserAgentString(s.getUserAgentString() + " " + uaSuffix());

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are refused for this view only; first-party cookies are kept and
        // flushed in onPause and onStop.
        cm.setAcceptThirdPartyCookies(wv, false);

        wv.setWebViewClient(new ShellClient());
        wv.setWebChromeClient(new ShellChrome());
        root.addView(wv, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView = wv;
        // Re-evaluated on every creation, including after a renderer crash.
        nativeBridge = registerBridge(wv);
    }

    /**
     * Register the native bridge listener.
     * Re-registered on the recreated view after a renderer crash.
     */
    private boolean registerBridge(WebView wv) {
        // Returns whether a listener is attached; the base class never attaches one because
        // nativePlayerAllowed is false.
        if (!nativePlayerAllowed()) {
            return false;
        } else try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                return false;
            } else {
                // String.valueOf turns a null sourceUri into "null", which then goes to
                // UrlPolicy.isTrustedOrigin like any other origin.
                WebViewCompat.addWebMessageListener(wv, BRIDGE_NAME, BRIDGE_ORIGINS,
                        (view, message, sourceUri, isMainFrame, reply) ->
                                handleBridgeMessage(message.getData(), String.valueOf(sourceUri),
                                        isMainFrame, reply::postMessage));
                return true;
            }
        } catch (RuntimeException | LinkageError e) {
            // Without the listener the page runs without the native player.
            Log.w(TAG, "WebMessageListener unavailable; running without native player", e);
            return false;
        }
    }

    /**
     * Recover from renderer death: drop the dead view, rebuild it and
     * reload the last known location.
     */
    private void recreateWebView() {
        final WebView dead = webView;
        // With no dead view the shell reloads startUrl; otherwise the hook decides where to
        // resume.
        final String lastUrl = dead == null ? startUrl : urlAfterRendererGone(dead.getUrl());
        // Cleared first so JS calls and key forwarding during teardown find no view and do
        // nothing.
        webView = null;
        // Passes false, so the overlay closes without evaluating a closed event.
        if (overlay.visible()) closeOverlay(false);
        if (dead != null) {
            root.removeView(dead);
            dead.destroy();
        }
        createWebView();
        // Hook runs after the new view is in place but before it starts loading.
        onWebViewRecreated();
        webView.loadUrl(lastUrl);
        webView.requestFocus();
    }

    // ===== Web-screen behaviour (navigation + overlay routing) =====

    /**
     * In pairing mode, reaching /tv completes pairing and finishes with
     * RESULT_OK.
     */
    boolean pairingDone(String url) {
        if (mode != MODE_PAIR || url == null) return false;
        final android.net.Uri u = android.net.Uri.parse(url);
        final String p = u.getPath() == null ? "" : u.getPath();
        if (!UrlPolicy.isAllowedNavigation(url) || !p.equals("/tv")) return false;
        setResult(RESULT_OK);
        finish();
        return true;
    }

    /** Toast copy for blocked external links. */
    static int blockedMessage(String url) {
        // Host comparison is case-insensitive, but "checkout" is matched case-sensitively anywhere
        // in the full URL; a match on either picks the store message.
        final String host = android.net.Uri.parse(url).getHost();
        final String h = host == null ? "" : host.toLowerCase(java.util.Locale.ROOT);
        return (h.equals("pay.brightbox.example") || url.contains("checkout"))
                ? R.string.plan_text_store : R.string.outside_link;
    }

    private View errorView;
    Button retryButton;
    private String failedUrl;

    private void buildErrorView() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(BACKGROUND);
        box.setVisibility(View.GONE);
        // Clickable so touches stop at the error screen instead of reaching the page beneath; not
        // focusable, so focus goes to the retry button.
        box.setClickable(true);
        box.setFocusable(false);

        final TextView msg = text(22, 0xffffffff);
        msg.setText(R.string.offline_message);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(dp(48), 0, dp(48), dp(24));
        box.addView(msg);

        retryButton = new Button(this);
        retryButton.setText(R.string.retry);
        retryButton.setFocusable(true);
        retryButton.setOnClickListener(v -> retry());
        box.addView(retryButton);

        errorView = box;
        root.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void showOffline(String url) {
        failedUrl = url;
        errorView.setVisibility(View.VISIBLE);
        // Brought to front because the player overlay may be above it.
        errorView.bringToFront();
        // Works even when the device is in touch mode, so the remote lands on Retry.
        retryButton.requestFocusFromTouch();
    }

    void hideOffline() {
        errorView.setVisibility(View.GONE);
        failedUrl = null;
        // Focus returns to the page only when the overlay is not holding it.
        if (webView != null && !overlay.visible()) webView.requestFocus();
    }

    boolean isOfflineVisible() {
        return errorView.getVisibility() == View.VISIBLE;
    }

    private void retry() {
        // Computed before hideOffline, which clears failedUrl; a failed URL that is no longer
        // allowed is replaced by startUrl.
        final String target = failedUrl != null && allowsPage(failedUrl) ? failedUrl : startUrl;
        hideOffline();
        webView.loadUrl(target);
        webView.requestFocus();
    }

    // ===== Key routing decisions live in KeyRouter =====

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // PASS keys get normal dispatch; every other routed key is consumed, its up events are
        // swallowed and repeats are dropped unless the action is repeatable.
        final KeyRouter.Action a = KeyRouter.route(event.getKeyCode(), overlay.visible());
        if (a.kind == KeyRouter.Kind.PASS) return super.dispatchKeyEvent(event);
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (event.getRepeatCount() > 0 && !a.repeatable) return true;
        // Copied because sendRemote may replay the event later, after the JavaScript result
        // arrives.
        final KeyEvent copy = new KeyEvent(event);
        switch (a.kind) {
            case REMOTE:
                // While the overlay is open, remote keys tune through the page instead of falling
                // back to the WebView.
                if (overlay.visible()) sendTuningRemote(a.command, a.value);
                else sendRemote(copy, a.command, a.value);
                break;
            case BACK: handleBack(); break;
            case OVERLAY_CLOSE: closeOverlay(true); break;
            // Closes the overlay and then sends the guide command with no channel.
            case OVERLAY_CLOSE_THEN_GUIDE:
                closeOverlay(true);
                sendRemote(copy, a.command, null);
                break;
            case OVERLAY_OSD: showOsd(false); break;
            case OVERLAY_PLAY_PAUSE:
                // The engine may already be null after an error released it.
                if (engine != null) engine.playPause(a.command);
                showOsd(false);
                break;
            case OVERLAY_PICTURE: cyclePicture(); break;
            default: break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (overlay.visible()) closeOverlay(true);
        else handleBack();
    }

    /**
     * Only a result other than true replays the key to the WebView as a down and up pair.
     */
    void sendRemote(KeyEvent event, String command, Integer channel) {
        js.eval(JsCalls.remote(command, channel), result -> {
            if (!JsCalls.isTrue(result)) passToWebView(event);
        });
    }

    private void passToWebView(KeyEvent event) {
        if (webView == null || isFinishing()) return;
        webKeys.dispatch(event);
        webKeys.dispatch(KeyEvent.changeAction(event, KeyEvent.ACTION_UP));
    }

    /** JS says false / JS error / timeout → back or finish, exactly once. */
    void handleBack() {
        // On the offline screen back finishes at once without asking the page.
        if (isOfflineVisible()) {
            finish();
            return;
        }
        if (backPending) return;
        backPending = true;
        // Timer and callback both check seq and backPending, and whichever runs first clears
        // backPending. Example: the page answers false after 1 s, so the callback clears
        // backPending and falls back; the timer fires at 3 s, finds backPending false and skips.
        final int seq = ++backSeq;
        handler.postDelayed(() -> {
            if (seq == backSeq && backPending) {
                backPending = false;
                backFallback();
            }
        }, BACK_JS_TIMEOUT_MS);
        // Yields true only when the page's back handler returns a truthy value; a missing handler
        // or a thrown error yields false.
        js.eval("(function(){try{return !!(window.SeldaLinApp&&window.SeldaLinApp.back())}catch(e){return false}})()",
                result -> {
                    if (seq != backSeq || !backPending) return;
                    backPending = false;
                    if (JsCalls.isTrue(result)) return;
                    // The activity may be finishing by the time the callback arrives.
                    if (isFinishing() || isDestroyed()) return;
                    backFallback();
                });
    }

    private void backFallback() {
        if (isFinishing() || isDestroyed()) return;
        // History is tried before leaving the activity.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else finish();
    }

    // ===== Bridge protocol (hostile-input boundary) =====

    /** Reply channel; concrete callers pass a
     * {@link JavaScriptReplyProxy} method reference. */
    interface Reply { void post(String json); }
    boolean nativeBridge;

    void handleBridgeMessage(String json, String origin, boolean mainFrame, Reply reply) {
        // Checked again here because the listener delivers messages without consulting the hook.
        if (!nativePlayerAllowed()) return;
        // Only main-frame messages from a trusted origin are processed.
        if (!mainFrame || !UrlPolicy.isTrustedOrigin(origin)) return;
        // A null type becomes "null" and falls to default, as do unknown types.
        switch (String.valueOf(StreamRequest.typeOf(json))) {
            case "play": {
                // A null result means the message failed validation; it is logged and dropped.
                final StreamRequest req = StreamRequest.parse(json);
                if (req == null) {
                    Log.w(TAG, "rejected invalid play message");
                    return;
                }
                startPlayback(req);
                break;
            }
            // Stop from the page closes without sending a closed event back to it.
            case "stop": closeOverlay(false); break;
            case "hello":
                reply.post(JsCalls.helloReply(27, nativePlayerAllowed()));
                break;
            default: break;
        }
    }

    // ===== Native playback overlay =====

    private void buildPlayerView() {
        playerView = new FrameLayout(this);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setVisibility(View.GONE);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);

        surface = new SurfaceView(this);
        playerView.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Picture mode is restored from stored state each time the view is built.
        picture = new AppState(this).pictureMode();
        playerView.addOnLayoutChangeListener((v, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only size changes reapply the picture; pure moves are ignored.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) applyPicture();
        });

        osd = new LinearLayout(this);
        osd.setOrientation(LinearLayout.VERTICAL);
        osd.setBackgroundColor(0xb3080a0f);
        osd.setPadding(dp(20), dp(12), dp(20), dp(12));
        osdTitle = text(24, 0xffffffff);
        osdTitle.setTypeface(Typeface.DEFAULT_BOLD);
        osdTitle.setMaxLines(1);
        osdStatus = text(18, 0xff4ce8ff);
        osd.addView(osdTitle);
        osd.addView(osdStatus);
        final FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        lp.setMargins(dp(48), dp(27), dp(48), 0);
        playerView.addView(osd, lp);
        root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    boolean isOverlayVisible() { return overlay.visible(); }

    private void startPlayback(StreamRequest req) {
        // Clears timers left by a previous overlay so an old error close or tuning timeout cannot
        // shut the new stream.
        handler.removeCallbacks(tuningTimeout);
        handler.removeCallbacks(closeAfterError);
        overlay.onPlay();
        session = new PlaybackSession(req);
        // The engine is reused across plays and rebuilt only after releaseEngine has nulled it.
        if (engine == null) engine = engineFactory.create(this, surface, new EngineListener());
        playerView.setVisibility(View.VISIBLE);
        playerView.bringToFront();
        playerView.requestFocus();
        // A positive number prefixes the title: number 5 and title "News" give "5  News".
        osdTitle.setText(req.number > 0 ? req.number + "  " + req.title : req.title);
        setStatus(getString(R.string.loading));
        // Sticky until onPlaying or onError replaces it.
        showOsd(true);
        engine.play(session.currentUrl(), req.kind);
    }

    private void sendTuningRemote(String command, Integer channel) {
        // Marks tuning so engine callbacks leave the tuning status on screen.
        overlay.startTuning(SystemClock.uptimeMillis());
        setStatus(getString(R.string.tuning));
        showOsd(true);
        handler.removeCallbacks(tuningTimeout);
        // Closes the overlay after 15 s if tuning has not ended.
        handler.postDelayed(tuningTimeout, 15000L);
        js.eval(JsCalls.remote(command, channel), result -> {
            // If the page declines the command while the overlay is still tuning, tuning is
            // cancelled and the OSD hides after its normal delay.
            if (!JsCalls.isTrue(result) && overlay.visible() && overlay.tuning()) {
                overlay.cancelTuning();
                handler.removeCallbacks(tuningTimeout);
                setStatus(null);
                showOsd(false);
            }
        });
    }

    void closeOverlay(boolean emitClosed) {
        // Does nothing while hidden, so repeated calls have no effect.
        if (!overlay.visible()) return;
        handler.removeCallbacks(tuningTimeout);
        handler.removeCallbacks(closeAfterError);
        handler.removeCallbacks(hideOsd);
        releaseEngine();
        overlay.onClosed();
        // Read before session is cleared; 0 when no session exists.
        final int id = session == null ? 0 : session.request.id;
        session = null;
        playerView.setKeepScreenOn(false);
        playerView.setVisibility(View.GONE);
        if (emitClosed) js.eval(JsCalls.stateEvent("closed", id, ""), null);
        if (webView != null) webView.requestFocus();
    }

    private void emit(String type, String detail) {
        // Events go out only during a session and only when OverlayState allows that type.
        if (session == null || !overlay.shouldEmit(type)) return;
        js.eval(JsCalls.stateEvent(type, session.request.id, detail), null);
    }

    private void releaseEngine() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
        // The screen may sleep again once playback stops.
        if (playerView != null) playerView.setKeepScreenOn(false);
    }

    private void setStatus(String status) {
        osdStatus.setText(status == null ? "" : status);
        // Null hides the status line instead of showing empty text.
        osdStatus.setVisibility(status == null ? View.GONE : View.VISIBLE);
    }

    private void showOsd(boolean sticky) {
        handler.removeCallbacks(hideOsd);
        osd.setVisibility(View.VISIBLE);
        // Non-sticky displays hide after 4 s; a sticky one stays until the next showOsd.
        if (!sticky) handler.postDelayed(hideOsd, 4000L);
    }

    private void fitSurface(int width, int height, float pixelRatio) {
        videoWidth = width;
        videoHeight = height;
        videoPixelRatio = pixelRatio;
        applyPicture();
    }

    void applyPicture() {
        if (surface == null || playerView == null) return;
        final int[] size = picture.surfaceSize(videoWidth, videoHeight, videoPixelRatio,
                playerView.getWidth(), playerView.getHeight());
        // A null size leaves the surface as it is.
        if (size == null) return;
        final ViewGroup.LayoutParams current = surface.getLayoutParams();
        // Skips identical sizes to avoid a needless layout pass.
        if (current != null && current.width == size[0] && current.height == size[1]) return;
        surface.setLayoutParams(new FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER));
    }

    void cyclePicture() {
        picture = picture.next();
        // Stored, so the next buildPlayerView starts in this mode.
        new AppState(this).setPictureMode(picture);
        applyPicture();
        setStatus("Picture: " + picture.label);
        showOsd(false);
    }

    // Read-only accessors; the fields themselves stay private.
    PictureMode pictureMode() { return picture; }
    SurfaceView surfaceView() { return surface; }

    /**
     * Each callback except onVideoSize returns early without a session, so late events after
     * closeOverlay are ignored.
     */
    private final class EngineListener implements PlayerEngine.Listener {
        @Override public void onBuffering() {
            if (session == null) return;
            emit("buffering", "");
            // While tuning, the tuning status stays instead of loading.
            if (!overlay.tuning()) setStatus(getString(R.string.loading));
        }

        @Override public void onPlaying() {
            if (session == null) return;
            playerView.setKeepScreenOn(true);
            emit("playing", "");
            if (!overlay.tuning()) {
                setStatus(null);
                showOsd(false);
            }
        }

        @Override public void onError(String message) {
            if (session == null) return;
            Log.w(TAG, "player error on url #" + session.index() + ": " + message);
            // When advance reports another URL, the same request retries on it; the page gets an
            // error only after the last URL fails.
            if (session.advance()) {
                setStatus(getString(R.string.trying_backup));
                showOsd(true);
                engine.play(session.currentUrl(), session.request.kind);
                return;
            }
            emit("error", getString(R.string.cant_play));
            setStatus(getString(R.string.cant_play));
            showOsd(true);
            // The engine is released now; the overlay closes 2 s later and reports closed to the
            // page.
            releaseEngine();
            handler.postDelayed(closeAfterError, 2000L);
        }

        @Override public void onVideoSize(int width, int height, float pixelRatio) {
            fitSurface(width, height, pixelRatio);
        }
    }

    /** JS gateway. */
    interface JsEvaluator { void eval(String script, ValueCallback<String> cb); }

    /** Sink for synthetic key events. */
    interface KeySink { void dispatch(KeyEvent event); }

    /** Navigation policy, error screen, renderer recovery. */
    private final class ShellClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Child-frame navigations never reach the pairing or allow checks.
            if (!request.isForMainFrame()) return blocksChildFrames();
            final String url = request.getUrl().toString();
            if (pairingDone(url)) return true;
            if (allowsPage(url)) return false; // WebView keeps the navigation
            // Blocked external links are cancelled and explained with a toast.
            Toast.makeText(WebActivity.this, blockedMessage(url), Toast.LENGTH_LONG).show();
            return true;
        }

        /** Re-checks the navigation policy when a page starts loading. */
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (pairingDone(url)) {
                view.stopLoading();
                return;
            }
            // about:blank and null URLs are let through.
            if (url == null || allowsPage(url) || "about:blank".equals(url)) return;
            view.stopLoading();
            Toast.makeText(WebActivity.this, blockedMessage(url), Toast.LENGTH_LONG).show();
            // Leaves the blocked page through history, or reloads the entry page when there is
            // none.
            if (view.canGoBack()) view.goBack();
            else view.loadUrl(startUrl);
        }

        @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            return interceptRequest(request);
        }

        @Override public void onPageFinished(WebView view, String url) {
            // Hides the offline screen only when a different, allowed page finishes; the URL that
            // failed does not count.
            if (!isOfflineVisible() || url == null || url.equals(failedUrl) || !allowsPage(url)) return;
            hideOffline();
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                              WebResourceError error) {
            // Sub-resource failures do not show the offline screen.
            if (request.isForMainFrame()) showOffline(request.getUrl().toString());
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.w(TAG, "WebView renderer gone; recreating");
            // Only the current view triggers recreation; a stale view's report is ignored.
            if (view == webView) recreateWebView();
            return true; // ALWAYS handled — returning false kills the process
        }
    }

    private static final class ShellChrome extends WebChromeClient {
        @Override public Bitmap getDefaultVideoPoster() {
            // Replaces the default video poster with a 1×1 transparent bitmap.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    private void immersive() {
        if (!immersiveShell()) return;
        // Below API 30 the legacy system UI flags are used; later versions use the insets
        // controller.
        if (Build.VERSION.SDK_INT < 30) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    private void focusPage() {
        // Focus stays put while the overlay or offline screen owns it, or when the page already
        // has it.
        if (webView == null || overlay.visible() || isOfflineVisible() || webView.hasFocus()) return;
        webView.requestFocus();
    }

    @Override protected void onStart() {
        super.onStart();
        // Completes the close deferred by onStop and reports it to the page.
        if (overlayOpenAtStop) {
            overlayOpenAtStop = false;
            closeOverlay(true);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Reapplied on each resume and window focus gain, since system bars may return while the
        // app is away.
        immersive();
        if (webView != null) webView.onResume();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            immersive();
            focusPage();
        }
    }

    @Override protected void onPause() {
        // Persists cookies before the app may be stopped.
        CookieManager.getInstance().flush();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override protected void onStop() {
        CookieManager.getInstance().flush();
        if (overlay.visible()) {
            // The overlay is closed, and the close reported to the page, on the next onStart.
            overlayOpenAtStop = true;
        }
        // The engine is released even though the overlay stays visible until onStart.
        releaseEngine();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // A null token removes every pending callback and message, so no delayed task runs on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        releaseEngine();
        if (webView != null) {
            // Detached before destroy.
            root.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private TextView text(int sp, int color) {
        final TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    private int dp(int value) {
        // Example: 48 dp at density 2.0 rounds to 96 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
