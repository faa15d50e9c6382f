package com.seldalin.tv;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The account service's page as the tests play it. The WebView a device has carries the page's
 * message bridge; this turns it on for the app's hidden page, finishes loading it, and answers
 * the calls the app makes: scripts (through {@link PageWebView}), requests (through the app's
 * HiddenWeb.onMessage) and source and unlock calls (through SourcesAdapter's transport).
 */
final class Page {
    final MainActivity activity;
    final HiddenWeb hidden;
    final WebView web;
    final List<Call> calls = new ArrayList<>();
    private int nextCall = 1;

    static final class Call {
        final String script;
        final WebState.Result<String[]> done;
        boolean answered;

        Call(String script, WebState.Result<String[]> done) {
            this.script = script;
            this.done = done;
        }

        void reply(int status, String body) {
            answered = true;
            done.done(new String[]{String.valueOf(status), body});
        }
    }

    Page(MainActivity a) throws Exception {
        activity = a;
        hidden = (HiddenWeb) a.web;
        web = (WebView) field("web").get(hidden);
        field("bridge").setBoolean(hidden, true);
        SourcesAdapter.transport = (target, script, done) -> calls.add(new Call(script.apply(nextCall++), done));
    }

    private static Field field(String name) throws Exception {
        Field f = HiddenWeb.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The parking page finished loading and its scripts set up the sources object. */
    void load() {
        shadowOf(web).getWebViewClient().onPageFinished(web, HiddenWeb.PARK_URL);
        answer("typeof window.SeldaLinNativeSources", "true");
    }

    /** The value of the oldest unanswered script that contains the words. */
    void answer(String contains, String value) {
        PageWebView.Script s = script(contains);
        s.answered = true;
        s.callback.onReceiveValue(value);
    }

    /** The value of the newest unanswered script that contains the words. */
    void answerLatest(String contains, String value) {
        PageWebView.Script found = null;
        for (PageWebView.Script s : PageWebView.SCRIPTS)
            if (!s.answered && s.callback != null && s.text.contains(contains)) found = s;
        if (found == null) throw new AssertionError("no script with " + contains);
        found.answered = true;
        found.callback.onReceiveValue(value);
    }

    PageWebView.Script script(String contains) {
        for (PageWebView.Script s : PageWebView.SCRIPTS)
            if (!s.answered && s.callback != null && s.text.contains(contains)) return s;
        throw new AssertionError("no script with " + contains);
    }

    /** The newest script the app ran that contains the words, answered or not. */
    String ran(String contains, boolean newest) {
        String found = null;
        for (PageWebView.Script s : PageWebView.SCRIPTS) if (s.text.contains(contains)) { found = s.text; if (!newest) break; }
        if (found == null) throw new AssertionError("no script with " + contains);
        return found;
    }

    boolean ran(String contains) {
        for (PageWebView.Script s : PageWebView.SCRIPTS) if (s.text.contains(contains)) return true;
        return false;
    }

    /** The page posts the result of the request whose script names this path. */
    void reply(String path, int status, String body) throws Exception {
        Integer req = null;
        Pattern p = Pattern.compile("req:(\\d+)");
        for (PageWebView.Script s : PageWebView.SCRIPTS) {
            if (s.answered || !s.text.contains(path)) continue;
            Matcher m = p.matcher(s.text);
            if (m.find()) { req = Integer.valueOf(m.group(1)); s.answered = true; break; }
        }
        if (req == null) throw new AssertionError("no request for " + path);
        message(new JSONObject().put("type", "result").put("req", req).put("status", status)
                .put("body", body).toString());
    }

    /** One message from the page, as its bridge delivers it. */
    void message(String raw) throws Exception {
        Method m = HiddenWeb.class.getDeclaredMethod("onMessage", String.class);
        m.setAccessible(true);
        m.invoke(hidden, raw);
    }

    /** The oldest unanswered source or unlock call whose script contains the words. */
    Call call(String contains) {
        for (Call c : calls) if (!c.answered && c.script.contains(contains)) return c;
        throw new AssertionError("no call with " + contains + " among " + calls.size());
    }

    boolean called(String contains) {
        for (Call c : calls) if (!c.answered && c.script.contains(contains)) return true;
        return false;
    }
}
