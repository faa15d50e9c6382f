/*
 * Runs two repeating jobs on the given handler while started: a RemoteReceiver whose requests go
 * out through an HttpTransport, and a bot heartbeat POST that reschedules itself with a delay
 * chosen from the returned status. start() creates a fresh transport and receiver, registers a
 * screen-off receiver and posts the first heartbeat. stop() undoes each of these, and the
 * screen-off broadcast also calls stop(). A generation counter, bumped on every start and stop,
 * makes heartbeat responses from an earlier run be ignored. The static activeInstance lets
 * wakeBot() reach the started instance. NativeHttpTransport runs requests on a worker pool and
 * returns {status, body} string pairs on the handler.
 */
package com.seldalin.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the remote receiver and the companion bot heartbeat running against
 * the /v1/account routes while the player is in the foreground.
 */
final class PlayerPresence {
    /**
     * Results arrive as a String array whose first element is the status code as text;
     * sendBotHeartbeat treats a null or empty array, or a null first element, as status "0".
     */
    interface HttpTransport {
        void send(
                String method,
                String path,
                String body,
                WebState.Result<String[]> result);

        void cancelAll();
    }

    /**
     * start() calls this once per run with the instance's own handler, so each run gets its own
     * transport.
     */
    interface TransportFactory {
        HttpTransport create(Handler mainHandler);
    }

    /**
     * Delay before the next heartbeat after a 200 response.
     */
    static final long BOT_HEARTBEAT_MS = 20_000L;
    /**
     * Delay after any status other than 200, 401 or 403, including the "0" used for network
     * failure.
     */
    static final long BOT_ERROR_RETRY_MS = 15_000L;

    /**
     * Not final, so assigning another factory changes the transport used by every later start().
     */
    static TransportFactory transportFactory = NativeHttpTransport::new;

    /**
     * Read by wakeBot() from whatever thread calls it; volatile makes the latest write from
     * start() or stop() visible there.
     */
    private static volatile PlayerPresence activeInstance;

    private final Context context;
    private final Handler handler;
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context unused, Intent intent) {
            // A null intent is mapped to a null action, so it never triggers stop().
            if (Intent.ACTION_SCREEN_OFF.equals(
                    intent == null ? null : intent.getAction())) {
                // Presence stops when the screen turns off.
                stop();
            }
        }
    };
    /**
     * One shared Runnable, so removeCallbacks(botBeatTick) cancels any pending beat no matter who
     * scheduled it.
     */
    private final Runnable botBeatTick = this::sendBotHeartbeat;

    private boolean running;
    private boolean screenReceiverRegistered;
    /**
     * Compared against the value captured when a heartbeat was sent; any start or stop in between
     * makes the response stale.
     */
    private int generation;
    /**
     * Count of consecutive 401/403 heartbeat responses, passed to signedOutDelay; reset by
     * start(), a 200 response and wakeBot().
     */
    private int botAuthFails;
    private RemoteReceiver receiver;
    private HttpTransport transport;

    PlayerPresence(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    void start() {
        // Calling start() twice is a no-op, so it never builds a second receiver or transport.
        if (running) return;
        running = true;
        ++generation;
        botAuthFails = 0;
        activeInstance = this;
        transport = transportFactory.create(handler);
        // The lambda captures this run's transport as a local, because stop() nulls the field
        // while the receiver may still call back.
        HttpTransport httpTransport = transport;
        // The boolean picks POST with an empty JSON object as body, or GET with no body; nothing
        // is sent once running is false.
        receiver = new RemoteReceiver(handler, (post, path, result) -> {
            if (!running) return;
            httpTransport.send(
                    post ? "POST" : "GET",
                    path,
                    post ? "{}" : null,
                    result);
        });
        registerScreenOff();
        receiver.start();
        // The bot heartbeat runs only when a heartbeat body is available.
        if (SourcesAdapter.playerBotHeartbeatBody() != null) {
            // Posted rather than called inline, so the first beat runs on the handler after
            // start() returns.
            handler.post(botBeatTick);
        }
    }

    void stop() {
        // Setting running false first makes the receiver callback, sendBotHeartbeat and
        // scheduleBotBeat all return early from now on.
        if (!running) return;
        running = false;
        ++generation;
        // Only clears the static reference if no other instance has started since.
        if (activeInstance == this) activeInstance = null;
        unregisterScreenOff();
        handler.removeCallbacks(botBeatTick);
        if (receiver != null) {
            receiver.stop();
            receiver = null;
        }
        if (transport != null) {
            // The native transport shuts its executor down here and cannot be reused, which is why
            // start() always asks the factory for a new one.
            transport.cancelAll();
            transport = null;
        }
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Resets the auth failure count of the active instance and sends its bot
     * heartbeat immediately instead of waiting for the scheduled one.
     */
    static void wakeBot() {
        PlayerPresence presence = activeInstance;
        if (presence == null) return;
        // The check and the field writes run on the handler, the same thread as sendBotHeartbeat
        // and its callbacks.
        presence.handler.post(() -> {
            if (!presence.running
                    || SourcesAdapter.playerBotHeartbeatBody() == null) return;
            presence.botAuthFails = 0;
            // Removing first leaves at most one pending tick; a response still in flight will
            // reschedule through scheduleBotBeat, which removes again.
            presence.handler.removeCallbacks(presence.botBeatTick);
            presence.handler.post(presence.botBeatTick);
        });
    }

    private void sendBotHeartbeat() {
        if (!running) return;
        String body = SourcesAdapter.playerBotHeartbeatBody();
        HttpTransport httpTransport = transport;
        if (body == null || httpTransport == null) return;
        // Captured so the callback can tell whether stop() or a restart happened while the request
        // was pending.
        int scheduledGeneration = generation;
        httpTransport.send(
                "POST",
                "/v1/account/agent/executor",
                body,
                result -> {
                    if (!running || scheduledGeneration != generation) return;
                    String status = result != null && result.length > 0
                            && result[0] != null ? result[0] : "0";
                    if ("200".equals(status)) {
                        botAuthFails = 0;
                        scheduleBotBeat(BOT_HEARTBEAT_MS);
                    } else if ("401".equals(status) || "403".equals(status)) {
                        // Each consecutive auth failure raises the count before it is used, e.g.
                        // the third 403 in a row schedules signedOutDelay(3).
                        scheduleBotBeat(RemoteReceiver.signedOutDelay(
                                ++botAuthFails));
                    } else {
                        scheduleBotBeat(BOT_ERROR_RETRY_MS);
                    }
                });
    }

    private void scheduleBotBeat(long delayMs) {
        if (!running) return;
        // Removing before posting keeps a single pending beat even if wakeBot() already queued
        // one.
        handler.removeCallbacks(botBeatTick);
        handler.postDelayed(botBeatTick, delayMs);
    }

    private void registerScreenOff() {
        if (screenReceiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(screenOffReceiver, filter);
            screenReceiverRegistered = true;
        } catch (RuntimeException ignored) {
            screenReceiverRegistered = false;
        }
    }

    private void unregisterScreenOff() {
        if (!screenReceiverRegistered) return;
        // Cleared before the call, so an unregister that throws is not retried on the next stop().
        screenReceiverRegistered = false;
        try {
            context.unregisterReceiver(screenOffReceiver);
        } catch (RuntimeException ignored) {}
    }

    /** Native HttpURLConnection transport with a fixed origin and the session cookie. */
    static final class NativeHttpTransport implements HttpTransport {
        /**
         * Cap on stored response body size: 65536 bytes.
         */
        private static final int MAX_BODY = 64 * 1024;
        private final ExecutorService executor;
        private final Handler mainHandler;
        /**
         * Connections currently open; a concurrent set because worker threads add and remove while
         * cancelAll() iterates from another thread.
         */
        private final Set<HttpURLConnection> active =
                ConcurrentHashMap.newKeySet();
        /**
         * One-way flag: once set, send(), the worker task and postResult() deliver nothing
         * further.
         */
        private volatile boolean cancelled;

        NativeHttpTransport(Handler mainHandler) {
            this.mainHandler = mainHandler;
            // Two daemon threads, so at most two requests run at once and later ones queue.
            this.executor = Executors.newFixedThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "seldalin-presence");
                thread.setDaemon(true);
                return thread;
            });
        }

        @Override
        public void send(
                String method,
                String path,
                String body,
                WebState.Result<String[]> result) {
            // Requests outside /v1/account/, null paths and sends after cancel all get the
            // synthetic status "0" without touching the network.
            if (cancelled || path == null || !path.startsWith("/v1/account/")) {
                postResult(result, new String[]{"0", ""});
                return;
            }
            String cookie;
            try {
                cookie = CookieManager.getInstance()
                        .getCookie("https://tvportal.example");
            } catch (RuntimeException | LinkageError ignored) {
                cookie = null;
            }
            if (cookie == null || cookie.trim().isEmpty()) {
                // With no session cookie the request is skipped and reported as "401", which the
                // heartbeat handles as an auth failure with backoff.
                postResult(result, new String[]{"401", ""});
                return;
            }
            String requestCookie = cookie;
            try {
                executor.execute(() -> {
                    // Checked again on the worker because cancelAll() may have run between
                    // queueing and execution.
                    if (cancelled) return;
                    String[] response = executeRequest(
                            method,
                            path,
                            body,
                            requestCookie);
                    if (!cancelled) postResult(result, response);
                });
            } catch (RuntimeException ignored) {
                if (!cancelled) postResult(result, new String[]{"0", ""});
            }
        }

        @Override
        public void cancelAll() {
            // The flag is set before disconnecting so workers unblocked by disconnect() post
            // nothing; shutdownNow() then interrupts workers and drops queued tasks.
            cancelled = true;
            for (HttpURLConnection connection : active) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {}
            }
            active.clear();
            executor.shutdownNow();
        }

        private String[] executeRequest(
                String method,
                String path,
                String body,
                String cookie) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://tvportal.example" + path);
                connection = (HttpURLConnection) url.openConnection();
                active.add(connection);
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(
                        path.contains("wait=") ? 40_000 : 15_000);
                // Redirects are not followed, so a 3xx status is returned to the caller as is.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty(
                        "User-Agent",
                        AppConfig.apiUserAgent());
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Origin", "https://tvportal.example");
                connection.setRequestProperty(
                        "Referer",
                        "https://tvportal.example/");
                connection.setRequestProperty("Cookie", cookie);
                if (body != null) {
                    byte[] encoded = body.getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty(
                            "Content-Type",
                            "application/json");
                    // The exact UTF-8 byte length is declared up front, so the body is streamed
                    // rather than buffered by the connection.
                    connection.setFixedLengthStreamingMode(encoded.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(encoded);
                    }
                }
                int status = connection.getResponseCode();
                // Status 400 and above is read from the error stream, which may be null and then
                // yields an empty body.
                InputStream stream = status >= 400
                        ? connection.getErrorStream()
                        : connection.getInputStream();
                String responseBody = stream == null ? "" : readBounded(stream);
                return new String[]{
                        Integer.toString(status),
                        responseBody
                };
            } catch (IOException | RuntimeException failure) {
                if (!cancelled) {
                    // Only the exception class name is logged, and nothing once cancelled, since
                    // cancelAll() makes in-flight requests fail.
                    Log.d("SeldaLin", "presence request failed: "
                            + failure.getClass().getSimpleName());
                }
                // Every I/O or runtime failure collapses to status "0" with an empty body.
                return new String[]{"0", ""};
            } finally {
                if (connection != null) {
                    // Removed before disconnecting, so cancelAll() and this cleanup do not keep
                    // tracking a closed connection.
                    active.remove(connection);
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads in 4096-byte chunks and keeps at most MAX_BODY bytes: for a 70000-byte body, 16
         * full chunks reach 65536 and the loop stops, so the rest is never read.
         */
        private static String readBounded(InputStream base) throws IOException {
            try (InputStream input = base) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    int remaining = MAX_BODY - output.size();
                    if (remaining > 0) {
                        output.write(buffer, 0, Math.min(read, remaining));
                    }
                    if (output.size() >= MAX_BODY) break;
                }
                // A cut at the cap can split a UTF-8 sequence; the String constructor replaces the
                // broken tail with a replacement character.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        private void postResult(
                WebState.Result<String[]> result,
                String[] response) {
            if (result == null || cancelled) return;
            // Delivers inline when already on the handler's looper; otherwise posts and checks
            // cancelled again, since cancel may happen before the post runs.
            if (Looper.myLooper() == mainHandler.getLooper()) {
                result.done(response);
            } else {
                mainHandler.post(() -> {
                    if (!cancelled) result.done(response);
                });
            }
        }
    }
}
