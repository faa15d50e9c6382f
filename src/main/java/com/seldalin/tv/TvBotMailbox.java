/*
 * Injects a chain of bot scripts from the app's assets into a WebView and keeps them paused or
 * running to match visibility. ready() checks for the bot's globals, injects each script in array
 * order if they are absent, then checks again. navigating() bumps a generation counter so
 * callbacks from an earlier page are ignored. Short "changed" messages posted by the page through
 * a web message listener trigger a throttled SourcesAdapter refresh. Without that listener,
 * ready() never loads anything.
 */
package com.seldalin.tv;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

final class TvBotMailbox {
    static final String[] SCRIPTS = {
            "tv-quiet.js",
            "tv-bot-gate.js",
            "bot/ask-seldalin-engine.js",
            "bot/membership.js",
            "bot/source-inbox.js",
            "bot/bot-manage3930.js"
    };
    /**
     * Evaluates to the string "true" only when both bot globals exist as objects.
     */
    static final String PRESENT = "typeof window.SeldaLinTvBot==='object'"
            + "&&typeof window.SeldaLinBotManage==='object'";
    static final String HOST_NAME = "SeldaLinTvBotHost";
    private static final String ORIGIN = "https://stream.example";

    private final MainActivity activity;
    private final WebView web;
    /**
     * Set only when the web message listener was registered; ready() does nothing while it is
     * false.
     */
    private boolean available;
    /**
     * Guards against a second injection starting while one is in flight.
     */
    private boolean loading;
    private boolean loaded;
    private boolean visible;
    /**
     * Captured by each ready() call and compared in its callbacks, so results that arrive after
     * navigating() are dropped.
     */
    private int generation;
    private long lastChange;

    TvBotMailbox(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(web, HOST_NAME,
                        Collections.singleton(ORIGIN), (view, message, source, mainFrame,
                                replyProxy) -> {
                            // Only short main-frame messages from the site origin
                            // carrying the change hint are accepted.
                            if (!mainFrame || !ORIGIN.equals(String.valueOf(source))) return;
                            String data = message.getData();
                            if (data == null || data.length() >= 200 || !data.contains("\"changed\"")) return;
                            // Posting to the activity handler runs changed() on that handler's
                            // thread rather than the listener's.
                            activity.handler.post(this::changed);
                        });
                available = true;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Without a message listener the bot stays unavailable.
        }
    }

    void ready() {
        if (!available || loaded || loading) return;
        loading = true;
        // If the page changes before the callback runs, generation will no longer equal this
        // token.
        int token = generation;
        web.evaluateJavascript(PRESENT, value -> {
            // navigating() has already cleared loading; a newer ready() may own it now.
            if (token != generation) return;
            if ("true".equals(value)) {
                loading = false;
                loaded = true;
                // The quiet state is sent from SourcesAdapter.light() before apply() pauses or
                // resumes the bot.
                quiet(SourcesAdapter.light());
                apply();
                return;
            }
            for (String script : SCRIPTS) {
                String source = asset(script);
                // A missing or unreadable asset stops injection but leaves loaded false, so a
                // later ready() retries from the first script; scripts already run stay on the
                // page.
                if (source == null) {
                    loading = false;
                    return;
                }
                web.evaluateJavascript(source + "\n;true", null);
            }
            // Queued after the script evaluations, so this check sees the state they left.
            web.evaluateJavascript(PRESENT, check -> {
                if (token != generation) return;
                loading = false;
                loaded = "true".equals(check);
                quiet(SourcesAdapter.light());
                apply();
            });
        });
    }

    void visible(boolean visible) {
        // apply() returns early until loaded, so a visibility set before loading takes effect once
        // ready() completes.
        this.visible = visible;
        apply();
    }

    void wake() {
        // Only a loaded, visible bot is woken.
        if (loaded && visible) {
            web.evaluateJavascript("window.SeldaLinQuiet&&window.SeldaLinQuiet.beat();"
                    + "window.SeldaLinTvBot&&window.SeldaLinTvBot.wake()", null);
        }
    }

    void quiet(boolean enabled) {
        web.evaluateJavascript("window.SeldaLinQuiet&&window.SeldaLinQuiet.set("
                + enabled + ")", null);
    }

    void jobsWaiting() {
        web.evaluateJavascript("window.SeldaLinQuiet&&window.SeldaLinQuiet.wake()", null);
    }

    void navigating() {
        // Resets loading and loaded so the next ready() checks and injects again on the new page.
        generation++;
        if (loaded) web.evaluateJavascript("window.SeldaLinTvBot&&window.SeldaLinTvBot.pause()",
                null);
        loading = false;
        loaded = false;
    }

    void destroy() {
        // Clearing visible first keeps a later apply() from resuming the bot.
        visible = false;
        navigating();
    }

    private void apply() {
        // Visible resumes the bot after a quiet beat; hidden pauses it.
        if (!loaded) return;
        web.evaluateJavascript(visible
                ? "window.SeldaLinQuiet&&window.SeldaLinQuiet.beat();"
                + "window.SeldaLinTvBot&&window.SeldaLinTvBot.resume()"
                : "window.SeldaLinTvBot&&window.SeldaLinTvBot.pause()", null);
    }

    private void changed() {
        long now = System.currentTimeMillis();
        // At most one refresh per second; extra hints inside that window are dropped, not queued.
        if (now - lastChange < 1_000) return;
        lastChange = now;
        // Refreshes only while SourcesAdapter is bound to this same activity.
        if (SourcesAdapter.activity == activity) SourcesAdapter.refresh(activity);
    }

    private String asset(String name) {
        try (InputStream in = activity.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            // Reads the whole asset as UTF-8; any failure returns null, which ready() treats as a
            // stop.
            return out.toString("UTF-8");
        } catch (Exception error) {
            return null;
        }
    }
}
