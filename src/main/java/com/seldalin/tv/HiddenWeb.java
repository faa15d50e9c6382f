/*
 * Drives an invisible 1x1 WebView that loads a parking page and, once that page finishes, installs
 * scripts and runs queued work. Account, preference and source operations are sent as JavaScript.
 * Replies return through a web message listener, either as JSON "result" messages or as "S:"
 * chunked bodies, and are matched to waiting callbacks by request id in the pending map. Timers on
 * the main-looper handler settle calls that get no reply. A render-process crash, a refresh or
 * destroy clears the pending callbacks, the chunk assemblers and the ready queue together.
 */
package com.seldalin.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.json.JSONObject;

/** Headless WebView: auth, preferences, and source calls. */
final class HiddenWeb implements WebState {

    /**
     * Only a finished load of exactly this URL marks the WebView ready.
     */
    static final String PARK_URL = SourcesAdapter.parkingUrl();
    static final String ACCOUNT_URL = "https://tv.example/account";
    /**
     * Status used when a chunked body cannot be assembled; report treats it as neither a network
     * failure nor a success.
     */
    static final String RESOURCE_FAILURE = "507";

    interface NetListener {
        void ok();

        void fail(String what);
    }

    /**
     * Global listener for network health, read once per report; when null, nothing is reported.
     */
    static NetListener net;

    private static final long TIMEOUT_MS = 15_000;
    /**
     * Runs all timeouts on the main looper, where WebView callbacks also arrive, so the shared
     * maps below are touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView web;
    /**
     * True only if the message listener registered; without it, every async call settles with null
     * at once.
     */
    private final boolean bridge;
    private final RemoteReceiver receiver;
    /**
     * Tasks held until the parking page finishes; they run after the bootstrap script reports
     * back.
     */
    private final List<Runnable> queue = new ArrayList<>();
    /**
     * Request id to callback; the first of reply, timeout, render crash or refresh to remove an
     * entry is the one that settles it.
     */
    private final Map<Integer, Result<String[]>> pending = new HashMap<>();
    private final Map<Integer, SourceChunks> sourceChunks = new HashMap<>();
    /**
     * Starts at 1, so a JSON reply missing "req" (read as 0) never matches a real request.
     */
    private int nextReq = 1;
    /**
     * Generation counters: only the most recent favorites or groups read delivers its value, and
     * older ones deliver null.
     */
    private int favoritesRead;
    private int groupsRead;
    private boolean ready;
    private boolean dead;
    private boolean destroyed;
    private Runnable onAccountPage;

    HiddenWeb(Context context, ViewGroup anchor) {
        web = new WebView(context);
        web.setFocusable(false);
        web.setFocusableInTouchMode(false);
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Alpha 0 with 1x1 layout keeps the view attached and rendering but unseen.
        web.setAlpha(0f);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setUserAgentString(
                settings.getUserAgentString() + " " + AppConfig.webUaSuffix());
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Disallowed URLs get an empty 403 response instead of a network fetch; returning
                // null lets the WebView load normally.
                return UrlPolicy.isAllowedNavigation(request.getUrl().toString()) ? null
                        : new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels any navigation the policy rejects.
                return !UrlPolicy.isAllowedNavigation(request.getUrl().toString());
            }

            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                // Marks the renderer dead so later async calls fail fast, and settles every
                // orphaned callback with null; returning true keeps the app process alive.
                dead = true;
                ready = false;
                List<Result<String[]>> orphaned = new ArrayList<>(pending.values());
                pending.clear();
                sourceChunks.clear();
                queue.clear();
                for (Result<String[]> result : orphaned) result.done(null);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url != null && url.startsWith(ACCOUNT_URL)
                        && onAccountPage != null) {
                    Runnable ready = onAccountPage;
                    onAccountPage = null;
                    ready.run();
                    return;
                }
                // Finished loads of any other page are ignored.
                if (!PARK_URL.equals(url)) return;
                ready = true;
                // Snapshot and clear before the bootstrap callback runs them; since ready is
                // already true, tasks issued in between run directly and may run before these.
                List<Runnable> all = new ArrayList<>(queue);
                queue.clear();
                // The net guard is injected before the bootstrap; the bootstrap result must be
                // "true" and the bridge present for bridged scripts to be enabled.
                web.evaluateJavascript(WebScripts.netGuard(), null);
                web.evaluateJavascript(SourcesAdapter.bootstrap(context), installed -> {
                    // Takes the Chrome major version from the user agent, e.g. "Chrome/120.0"
                    // gives 120, or 0 when absent.
                    java.util.regex.Matcher chrome = java.util.regex.Pattern
                            .compile("Chrome/(\\d+)")
                            .matcher(web.getSettings().getUserAgentString());
                    SourcesAdapter.bridgeScripts(bridge && "true".equals(installed),
                            chrome.find() ? Integer.parseInt(chrome.group(1)) : 0);
                    CookieManager.getInstance().flush();
                    for (Runnable run : all) run.run();
                    SourcesAdapter.bridgeReady(HiddenWeb.this);
                    SourcesAdapter.agentReady();
                });
            }
        });
        // Attached at 1x1 so the WebView has a window to run in.
        anchor.addView(web, new ViewGroup.LayoutParams(1, 1));
        // Registered before the first page load so the listener object is injected into the
        // parking page.
        bridge = registerBridge();
        SourcesAdapter.notifications(web);
        SourcesAdapter.agentAttach(context, web);
        // Remote receiver requests go through async with a label; paths containing "wait=" get 45
        // seconds, others the normal 15.
        receiver = new RemoteReceiver(handler, (registration, path, done) -> async(label(path),
                reqId -> registration ? WebScripts.remoteRegister(reqId) : WebScripts.fetch(reqId, "GET", path, null),
                done, path.contains("wait=") ? 45_000 : TIMEOUT_MS));
        web.loadUrl(PARK_URL);
        receiver.start();
    }

    /**
     * Missing, empty or null status, "0" and "460" count as network failure; RESOURCE_FAILURE
     * reports nothing; any other status, e.g. "404", counts as reaching the network.
     */
    private static void report(String what, String[] result) {
        NetListener listener = net;
        if (listener == null) return;
        boolean networkError = result == null || result.length == 0 || result[0] == null
                || "0".equals(result[0]) || "460".equals(result[0]);
        if (networkError) listener.fail(what);
        else if (!RESOURCE_FAILURE.equals(result[0])) listener.ok();
    }

    /**
     * The receiver prefix is checked before the broader remote prefix, so
     * "/v1/account/remote/receiver/x" yields "remote sign-in", not "phone remote".
     */
    static String label(String path) {
        if (path == null) return "request";
        if (path.startsWith("/v1/account/remote/receiver")) return "remote sign-in";
        if (path.startsWith("/v1/account/remote/")) return "phone remote";
        if (path.startsWith("/v1/account/me")) return "account check";
        return "request";
    }

    /**
     * Exposes the listener only to the one origin, and the callback also drops messages from
     * sub-frames or any other source; library or platform errors are logged and treated as no
     * bridge.
     */
    private boolean registerBridge() {
        try {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false;
        WebViewCompat.addWebMessageListener(web, "SeldaLinNative",
                Collections.singleton("https://tv.example"), (view, message, source, main, reply) -> {
                    if (main && "https://tv.example".equals(String.valueOf(source))) {
                        onMessage(message.getData());
                    }
                });
        return true;
        } catch (RuntimeException | LinkageError error) {
            Log.w("SeldaLin", "hidden bridge unavailable", error);
            return false;
        }
    }

    /**
     * Chunk format is "S:<req>:<part>:<parts>:<data>"; for "S:7:0:3:abc" the colons sit at 3, 5
     * and 7, giving request 7, part 0 of 3, data from offset 8.
     */
    private void onMessage(String raw) {
        try {
            if (raw != null && raw.startsWith("S:")) {
                int id = raw.indexOf(':', 2);
                int index = raw.indexOf(':', id + 1);
                int count = raw.indexOf(':', index + 1);
                // Rejects an empty request id, empty numbers, and headers whose third colon lies
                // past position 32.
                if (id < 3 || index <= id || count <= index || count > 32) return;
                int request = Integer.parseInt(raw.substring(2, id));
                int part = Integer.parseInt(raw.substring(id + 1, index));
                int parts = Integer.parseInt(raw.substring(index + 1, count));
                // Chunks for requests already settled or timed out are dropped, and an assembler
                // is only created by part 0.
                if (!pending.containsKey(request)) return;
                SourceChunks assembler = sourceChunks.get(request);
                if (assembler == null) {
                    if (part != 0) return;
                    assembler = new SourceChunks(parts);
                    sourceChunks.put(request, assembler);
                }
                // Stops when the chunk is rejected or parts remain outstanding.
                if (!assembler.append(part, parts, raw, count + 1)) return;
                if (!assembler.complete()) return;
                SourceChunks complete = assembler;
                // Joining runs off the main thread; running out of memory there yields null, which
                // becomes a RESOURCE_FAILURE result.
                Bg.run(() -> {
                    try {
                        return complete.join();
                    } catch (OutOfMemoryError error) {
                        return null;
                    }
                }, (body, unused) -> {
                    // Identity check drops the body if the request timed out, was cleared, or got
                    // a new assembler while joining.
                    if (sourceChunks.remove(request) != complete) return;
                    Result<String[]> result = pending.remove(request);
                    if (result != null) {
                        result.done(body == null ? new String[] { RESOURCE_FAILURE, "" }
                                : new String[] { "200", body });
                    }
                });
                return;
            }
            // Non-chunk messages are JSON {type, req, status, body}; anything unparsable falls to
            // the catch and is ignored.
            JSONObject message = new JSONObject(raw == null ? "" : raw);
            if (!"result".equals(message.optString("type"))) return;
            Result<String[]> done = pending.remove(message.optInt("req"));
            if (done != null) {
                done.done(new String[] { Integer.toString(message.optInt("status")),
                        message.optString("body", "") });
            }
        } catch (Exception ignored) {
            // Malformed messages are ignored.
        } catch (OutOfMemoryError e) {
            // Frees all chunk buffers and fails every pending call with RESOURCE_FAILURE rather
            // than leaving it waiting.
            sourceChunks.clear();
            List<Result<String[]>> orphaned = new ArrayList<>(pending.values());
            pending.clear();
            for (Result<String[]> result : orphaned) {
                result.done(new String[] { RESOURCE_FAILURE, "" });
            }
        }
    }

    private void whenReady(Runnable task) {
        if (ready) task.run();
        else queue.add(task);
    }

    /**
     * Settles the callback once: with the script's value, or with null after 15 seconds; the timer
     * starts at enqueue, so waiting for readiness counts against it.
     */
    private void eval(String script, Result<String> result) {
        java.util.concurrent.atomic.AtomicBoolean settled =
                new java.util.concurrent.atomic.AtomicBoolean();
        Runnable task = () -> {
            if (destroyed || settled.get()) return;
            web.evaluateJavascript(script, value -> {
                if (settled.compareAndSet(false, true) && result != null) result.done(value);
            });
        };
        handler.postDelayed(() -> {
            // A task still queued at timeout is dropped so it never runs later.
            queue.remove(task);
            if (settled.compareAndSet(false, true) && result != null) result.done(null);
        }, TIMEOUT_MS);
        whenReady(task);
    }

    private void async(IntFunction<String> build, Result<String[]> result) {
        async("request", build, result, TIMEOUT_MS);
    }

    /**
     * The JavaScript reply arrives through onMessage, not the eval value, which is ignored; the
     * request timer here is separate from eval's own 15-second timer.
     */
    private void async(String what, IntFunction<String> build, Result<String[]> result,
            long timeoutMs) {
        if (!bridge || dead) {
            result.done(null);
            return;
        }
        int reqId = nextReq++;
        // Wraps the callback so each outcome is reported to the net listener before it is
        // forwarded.
        Result<String[]> watched = out -> {
            report(what, out);
            result.done(out);
        };
        pending.put(reqId, watched);
        // After a reply the entry is gone, so remove returns null and this does nothing.
        handler.postDelayed(() -> {
            Result<String[]> orphaned = pending.remove(reqId);
            sourceChunks.remove(reqId);
            if (orphaned != null) orphaned.done(null);
        }, timeoutMs);
        eval(build.apply(reqId), null);
    }

    /**
     * Runs one source call with a long timeout and flushes cookies once it settles.
     */
    void sourceCall(IntFunction<String> build, Result<String[]> result) {
        // Failures are reported under "sources"; cookies are flushed whatever the outcome,
        // including null.
        async("sources", build, out -> {
            CookieManager.getInstance().flush();
            result.done(out);
        }, 120_000);
    }

    @Override
    public void favorites(Result<List<Integer>> result) {
        changedFavorites(null, result);
    }

    @Override
    public void changedFavorites(List<Integer> baseline, Result<List<Integer>> result) {
        // Delivers null when the preferences cannot be decoded, the ordered ids equal the
        // baseline, a newer read started, or the object was destroyed.
        int request = ++favoritesRead;
        eval(WebScripts.readMyTv(), value -> Bg.run(() -> {
            String myTv = WebScripts.decodeString(value);
            if (myTv == null) return null;
            List<Integer> ids = WebScripts.orderedFavorites(myTv);
            return ids.equals(baseline) ? null : new FavoriteList(ids);
        }, (changed, error) -> result.done(
                destroyed || request != favoritesRead ? null : changed)));
    }

    @Override
    public void myGroups(Result<MyGroups> result) {
        // Same superseding rule as favorites, using its own counter.
        int request = ++groupsRead;
        eval(WebScripts.readMyTv(), value -> Bg.run(() -> {
            String myTv = WebScripts.decodeString(value);
            if (myTv == null) return null;
            return MyGroups.fromPreferences(myTv);
        }, (groups, error) -> result.done(
                destroyed || request != groupsRead ? null : groups)));
    }

    @Override
    public void setGroupRef(String ref, String previous, boolean following,
            Result<Boolean> result) {
        // Reports true only when the script's value reads as true; a timeout passes null to
        // JsCalls.isTrue.
        eval(WebScripts.setGroupRef(ref, previous, following),
                value -> { if (result != null) result.done(JsCalls.isTrue(value)); });
    }

    @Override
    public void setFavorite(int id, boolean favorite, Result<Boolean> result) {
        eval(WebScripts.setFavorite(id, favorite),
                value -> { if (result != null) result.done(JsCalls.isTrue(value)); });
    }

    @Override
    public void pushRecent(int id) {
        // Fire-and-forget; no callback is given.
        eval(WebScripts.pushRecent(id), null);
    }

    @Override
    public void account(Result<JSONObject> result) {
        // Any non-200 status, missing reply or unparsable body gives null.
        async("account check", id -> WebScripts.fetch(id, "GET", "/v1/account/me", null), out -> {
            if (out == null || !"200".equals(out[0])) {
                result.done(null);
                return;
            }
            try {
                result.done(new JSONObject(out[1]));
            } catch (Exception e) {
                result.done(null);
            }
        }, TIMEOUT_MS);
    }

    @Override
    public void logout(Result<Boolean> result) {
        // Without the bridge, only the erase script runs and the result is false; with it, success
        // means the logout reply had status 204.
        SourcesAdapter.agentNavigating();
        if (!bridge) {
            eval(SourcesAdapter.eraseScript(), null);
            result.done(false);
            return;
        }
        async(SourcesAdapter::logoutScript, out -> {
            CookieManager.getInstance().flush();
            result.done(out != null && "204".equals(out[0]));
        });
    }

    @Override
    public void emailLink(String email, Result<Boolean> result) {
        String payload;
        try {
            // Success is a 202 or 200 reply to the sign-in request.
            payload = new JSONObject().put("email", email).put("next", "/link").toString();
        } catch (Exception impossible) {
            result.done(false);
            return;
        }
        async(id -> WebScripts.fetch(id, "POST", "/v1/account/signin/email", payload),
                out -> result.done(out != null && ("202".equals(out[0]) || "200".equals(out[0]))));
    }

    @Override
    public void refresh() {
        SourcesAdapter.agentNavigating();
        // New tasks now wait in the queue until the parking page finishes loading again.
        ready = false;
        // A fresh JS realm cannot settle calls issued from the previous one.
        List<Result<String[]>> orphaned = new ArrayList<>(pending.values());
        pending.clear();
        sourceChunks.clear();
        queue.clear();
        for (Result<String[]> result : orphaned) result.done(null);
        web.loadUrl(PARK_URL);
    }

    @Override
    public boolean bridgeAvailable() {
        return bridge;
    }

    @Override
    public boolean dead() {
        return dead;
    }

    @Override
    public void restartPolls() {
        // The net kick is only sent while ready; the receiver restarts regardless.
        if (destroyed || dead) return;
        if (ready) web.evaluateJavascript(WebScripts.netKick(), null);
        receiver.restart();
    }

    @Override
    public boolean pollsResting() {
        return !destroyed && !dead && receiver.resting();
    }

    @Override
    public void ping(Result<Boolean> result) {
        // Calls back nothing at all when destroyed or dead, and has no timeout; otherwise reports
        // true once the trivial script evaluates.
        if (destroyed || dead) return;
        web.evaluateJavascript("1", value -> result.done(true));
    }

    @Override
    public void destroy() {
        SourcesAdapter.agentDestroy();
        destroyed = true;
        receiver.stop();
        // Removing handler callbacks cancels every pending timeout, so callbacks cleared below are
        // dropped without being settled.
        handler.removeCallbacksAndMessages(null);
        pending.clear();
        sourceChunks.clear();
        queue.clear();
        ViewGroup parent = (ViewGroup) web.getParent();
        if (parent != null) parent.removeView(web);
        web.destroy();
    }
}
