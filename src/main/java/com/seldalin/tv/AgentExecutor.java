/*
 * Connects a page-side agent script in the WebView to native actions. It injects bundled scripts,
 * accepts JSON envelopes only from the home origin's main frame, and answers by evaluating
 * JavaScript that calls back into the page. A generation counter is shared by UI-side handlers and
 * the background reader; stop() increments it, and any callback or read captured under an older
 * value is then ignored or aborted. Reading a provider URL needs a permit that the user grants
 * through the approval panel. The permit is tied to one origin and URL, or to a path for the
 * xtream kind, and expires after 110 seconds. ready() must succeed before start() or emit() does
 * anything, and navigating() clears that state again.
 */
package com.seldalin.tv;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class AgentExecutor {
    private final MainActivity activity;
    private final WebView web;
    private final AgentPanel approval;
    /**
     * available is set only once the message listener is registered; loaded means the scripts were
     * evaluated in the current generation; reading allows a single provider read at a time.
     */
    private boolean available, loaded, reading;
    /**
     * These three fields are volatile because read() checks or updates them on the background
     * thread while stop() changes them.
     */
    private volatile boolean foreground;
    private volatile int generation;
    private volatile HttpURLConnection connection;
    /**
     * An empty permit never authorises a read, because the read path also rejects
     * permit.isEmpty().
     */
    private String permit = "", allowedOrigin = "", allowedPath = "", allowedKind = "", allowedUrl = "";
    private long permitExpires;

    AgentExecutor(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.approval = new AgentPanel(activity);
        try {
            // If the feature is missing, available stays false, and ready(), start() and emit() do
            // nothing useful.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(web, "SeldaLinAgentHost", Collections.singleton("https://broadcast.example"), (view, message, source, primary, reply) -> {
                    // Only messages from the main frame of the home origin are accepted.
                    if (!primary || !"https://broadcast.example".equals(String.valueOf(source))) return;
                    String data = message.getData();
                    // Null payloads and payloads over 20000 characters are dropped without any
                    // reply, so the page sees no answer.
                    if (data == null || data.length() > 20000) return;
                    try {
                        JSONObject envelope = new JSONObject(data);
                        // Parsing happens here, but handling is posted to activity.handler, so
                        // message() runs on the same handler as the approval timeout.
                        activity.handler.post(() -> message(envelope));
                    } catch (Exception ignored) {
                    }
                });
                // A RuntimeException or LinkageError during registration skips this line and
                // leaves the bridge unavailable.
                available = true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    void ready() {
        if (!available || loaded) return;
        StringBuilder source = new StringBuilder();
        String[] assets = {"tv-quiet.js", "agent-tools.js", "ask-seldalin-engine.js", "native-agent.js"};
        // The assets are joined in the listed order. If any one fails to open, the method returns
        // and nothing is injected.
        for (String asset : assets) {
            try (InputStream input = activity.getAssets().open(asset)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
                source.append(bytes.toString("UTF-8")).append('\n');
            } catch (Exception ignored) { return; }
        }
        source.append("window.SeldaLinQuiet&&window.SeldaLinQuiet.set(").append(SourcesAdapter.light()).append(");\n");
        // If stop() runs before evaluation finishes, the generation no longer matches, and loaded
        // stays false.
        int generation = this.generation;
        web.evaluateJavascript(source.toString(), value -> {
            if (generation != this.generation) return;
            loaded = true;
            // On low-RAM devices start() is deferred until idle() is called.
            if (foreground && !LowRam.known()) start();
        });
    }

    void foreground(boolean value) {
        foreground = value;
        if (value) {
            if (!LowRam.known()) start();
        } else stop();
    }

    private void start() {
        if (loaded && available && !SourcesAdapter.locked) web.evaluateJavascript("window.SeldaLinNativeAgent?.start()", null);
    }

    void idle() { if (foreground && LowRam.known()) start(); }
    void navigating() { stop(); loaded = false; }
    void destroy() { foreground = false; stop(); loaded = false; }

    /**
     * Incrementing the generation invalidates pending approval callbacks, read results, the panel
     * timeout and a pending ready() callback. Clearing the permit makes later reads fail until a
     * new approval.
     */
    private void stop() {
        generation++;
        permit = "";
        allowedOrigin = "";
        allowedPath = "";
        allowedKind = "";
        allowedUrl = "";
        permitExpires = 0;
        reading = false;
        approval.close();
        // The volatile field is copied first, so the null check and disconnect() act on the same
        // connection.
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        connection = null;
        PrivateProber.stop();
        if (loaded) web.evaluateJavascript("window.SeldaLinNativeAgent?.stop()", null);
    }

    /**
     * The WebView must be exactly at the bridge URL; any query string or fragment makes this
     * false.
     */
    private boolean eligible() {
        return foreground && SourcesAdapter.foreground && !SourcesAdapter.locked
                && ("https://broadcast.example" + "/app/bridge").equals(web.getUrl());
    }

    private void message(JSONObject envelope) {
        String op = envelope.optString("op"), id = envelope.optString("id");
        if ("stop".equals(op)) {
            // Cancels pending work without telling the page to stop.
            generation++;
            permit = "";
            allowedOrigin = "";
            allowedPath = "";
            allowedKind = "";
            allowedUrl = "";
            permitExpires = 0;
            approval.close();
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
            connection = null;
            reading = false;
            PrivateProber.stop();
            return;
        }
        // The id must be 1 to 12 digits. A rejected request still gets a failure reply echoing
        // whatever id was sent.
        if (!eligible() || !id.matches("[0-9]{1,12}")) { reply(id, false, null); return; }
        JSONObject args = envelope.optJSONObject("args");
        if (args == null) args = new JSONObject();
        // This value is captured so that async results can be discarded after a stop.
        int generation = this.generation;
        try {
            switch (op) {
                case "approve":
                    // When another activity panel is open, the request is declined at once instead
                    // of stacking a second dialog.
                    if (activity.panel != null) { reply(id, true, new JSONObject().put("approved", false)); return; }
                    PrivateProber.stop();
                    JSONObject request = args;
                    // The response is discarded if a stop intervened or the bridge is no longer
                    // eligible.
                    approval.open(args, response -> {
                        if (generation != this.generation || !eligible()) return;
                        // Only the import-source tool turns an approval into a permit; responses
                        // for other tools pass through unchanged.
                        if (response.optBoolean("approved") && "seldalin_import_source".equals(request.optString("tool"))) {
                            try {
                                // The server field is preferred, and url is the fallback.
                                URI candidate = PrivateHttp.parse(response.optString("server", response.optString("url")));
                                // Throwing here replaces the response with approved false. That
                                // happens for home-domain targets, unparsable URLs and unconfirmed
                                // rights.
                                if (candidate == null || isSeldaLin(candidate) || !response.optBoolean("rights_confirmed"))
                                    throw new IOException();
                                this.allowedOrigin = origin(candidate);
                                this.allowedPath = candidate.getPath();
                                this.allowedKind = request.optString("kind");
                                this.allowedUrl = canonical(candidate);
                                this.permit = UUID.randomUUID().toString();
                                // The 110000 ms lifetime matches the panel timeout below. For
                                // example, approval at t=100 s allows reads until t=210 s.
                                this.permitExpires = System.currentTimeMillis() + 110000;
                                response.put("permit", this.permit);
                            } catch (Exception ignored) {
                                try {
                                    response = new JSONObject().put("approved", false);
                                } catch (Exception ignoredToo) {
                                }
                            }
                        }
                        reply(id, true, response);
                    });
                    activity.handler.postDelayed(() -> { if (generation == this.generation) approval.close(); }, 110000);
                    return;
                case "read":
                    // A second read while one is running fails immediately.
                    if (reading) throw new IOException();
                    String url = args.optString("url");
                    URI endpoint = PrivateHttp.parse(url);
                    if (endpoint == null || isSeldaLin(endpoint) || !permit.equals(args.optString("permit"))
                        || permit.isEmpty() || permitExpires < System.currentTimeMillis() || !allowedOrigin.equals(origin(endpoint)))
                        throw new IOException();
                    if ("xtream".equals(allowedKind)) {
                        // Trailing slashes are collapsed. For example, allowedPath "/panel//"
                        // gives base "/panel/", and only /panel/player_api.php or /panel/get.php
                        // pass, with any query.
                        String base = allowedPath.replaceAll("/+$", "") + "/";
                        if (!Arrays.asList(base + "player_api.php", base + "get.php").contains(endpoint.getPath()))
                            throw new IOException();
                    } else if (!canonical(endpoint).equals(allowedUrl)) {
                        throw new IOException();
                    }
                    // reading is cleared only in the callback of the same generation, or by a
                    // stop.
                    reading = true;
                    Bg.run(() -> read(url, generation), (body, error) -> {
                        if (generation != this.generation) return;
                        reading = false;
                        if (error != null || !eligible()) { reply(id, false, null); return; }
                        // The body is sent to the page in chunks of 32000 characters.
                        int parts = Math.max(1, (body.length() + 31999) / 32000);
                        for (int index = 0; index < parts; index++) {
                            try {
                                emit(new JSONObject().put("id", id).put("index", index).put("total", parts)
                                    .put("body", body.substring(index * 32000, Math.min(body.length(), (index + 1) * 32000))));
                            } catch (Exception ignored) {
                            }
                        }
                    });
                    return;
                case "changed":
                    SourcesAdapter.refresh(activity);
                    reply(id, true, new JSONObject());
                    return;
                case "buildGuide":
                    PrivateGuide.refresh(activity, true);
                    // The reply reports that the refresh started, not that it finished.
                    reply(id, true, new JSONObject().put("status", "started"));
                    return;
                case "test": {
                    // The action defaults to status. Any action other than pause, start or status
                    // fails.
                    String action = args.optString("action", "status");
                    if ("pause".equals(action)) PrivateProber.stop();
                    else if ("start".equals(action)) PrivateProber.start(activity, null, true);
                    else if (!"status".equals(action)) throw new IOException();
                    JSONObject result = new JSONObject().put("status", PrivateProber.active ? "running" : "paused")
                        .put("count", PrivateProber.completed);
                    int live = 0, dead = 0, blocked = 0, waiting = 0;
                    // Any state other than live, dead or blocked is counted as untested.
                    if (SourcesAdapter.data != null) for (PrivateSources.Entry entry : SourcesAdapter.data.entries.values()) {
                        switch (SourcesAdapter.data.state(entry)) {
                            case "live": live++; break;
                            case "dead": dead++; break;
                            case "blocked": blocked++; break;
                            default: waiting++;
                        }
                    }
                    reply(id, true, result.put("working", live).put("dead", dead).put("blocked", blocked).put("untested", waiting));
                    return; }
                case "whatsOn": {
                    JSONArray programmes = new JSONArray();
                    long now = System.currentTimeMillis();
                    // An empty channel_id means every visible channel is included.
                    String only = args.optString("channel_id");
                    PrivateSources data = SourcesAdapter.data;
                    // At most two upcoming programmes per channel and 200 in total.
                    if (data != null) entries: for (var entry : data.visible(SourcesAdapter.showAdult)) {
                        if (!only.isEmpty() && !entry.id.equals(only)) continue;
                        int sample = 0;
                        for (var programme : entry.channel.programmes) {
                            // Ended programmes are skipped, so each channel contributes its first
                            // two unfinished programmes in list order.
                            if (programme.endMs <= now) continue;
                            programmes.put(new JSONObject().put("id", entry.id).put("name", entry.name)
                                .put("title", programme.title).put("start", PrivateGuide.iso(programme.startMs))
                                .put("end", PrivateGuide.iso(programme.endMs)));
                            // Reaching 200 programmes stops the outer loop over channels as well.
                            if (programmes.length() >= 200) break entries;
                            if (++sample == 2) break;
                        }
                    }
                    reply(id, true, new JSONObject().put("programmes", programmes));
                    return; }
                // Unknown ops fall through to the catch and get a failure reply.
                default: throw new IOException();
            }
        } catch (Exception ignored) {
            reply(id, false, null);
        }
    }

    static boolean isSeldaLin(URI uri) {
        // Trailing dots are stripped, so "broadcast.example." and subdomains like
        // "a.broadcast.example" both count as home hosts.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host.equals("broadcast.example") || host.endsWith(".broadcast.example");
    }

    private static String origin(URI uri) {
        return uri.getScheme() + "://" + uri.getHost().toLowerCase(Locale.ROOT) + ":"
            + (uri.getPort() < 0 ? ("https".equals(uri.getScheme()) ? 443 : 80) : uri.getPort());
    }

    private static String canonical(URI uri) {
        // An empty raw path becomes "/", the query stays percent-encoded, and fragments are
        // dropped.
        return origin(uri) + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    private String read(String value, int generation) throws Exception {
        // Generation and foreground are checked before connecting, after the response code and on
        // every chunk, so a stop aborts the read promptly.
        if (generation != this.generation || !foreground) throw new IOException();
        HttpURLConnection http = (HttpURLConnection) new URL(value).openConnection();
        try {
            // Publishing the connection lets stop() disconnect it from another thread, which
            // unblocks a pending read.
            connection = http;
            if (generation != this.generation || !foreground) throw new IOException();
            // Redirects are not followed, so a 3xx response is a non-200 failure and the fetch
            // cannot leave the approved URL.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            http.setRequestProperty("User-Agent", AppConfig.mediaUserAgent());
            http.setRequestProperty("Accept-Encoding", "identity");
            if (http.getResponseCode() != 200 || generation != this.generation || !foreground) throw new IOException();
            // The 25-second deadline covers the body download. 26214400 bytes (25 MiB) caps both
            // the declared length and the decoded bytes actually read.
            long deadline = System.nanoTime() + 25000000000L;
            if (http.getContentLengthLong() > 26214400) throw new IOException();
            InputStream raw = http.getInputStream();
            // Identity encoding is requested, but a gzip response is still decoded.
            if ("gzip".equalsIgnoreCase(http.getContentEncoding())) raw = new GZIPInputStream(raw);
            try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                long total = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    if (total > 26214400 || System.nanoTime() > deadline || generation != this.generation || !foreground)
                        throw new IOException();
                    output.write(buffer, 0, read);
                }
                return output.toString("UTF-8");
            }
        } catch (OutOfMemoryError error) {
            // Out-of-memory is turned into an IOException so the callback receives an error
            // instead of crashing.
            throw new IOException("Provider response exceeds device memory");
        } finally {
            http.disconnect();
            // The field is cleared only if it still holds this connection, so a newer one is not
            // lost.
            if (connection == http) connection = null;
        }
    }

    private void reply(String id, boolean ok, Object data) {
        // A null data becomes JSON null, so the page always gets a data key.
        try { emit(new JSONObject().put("id", id).put("ok", ok).put("data", data == null ? JSONObject.NULL : data)); } catch (Exception ignored) {}
    }

    private void emit(JSONObject envelope) {
        // The envelope's JSON text is inserted directly as a JavaScript object literal; it is
        // dropped while scripts are not loaded.
        if (loaded) web.evaluateJavascript("window.SeldaLinNativeAgent?.receive(" + envelope + ")", null);
    }
}
