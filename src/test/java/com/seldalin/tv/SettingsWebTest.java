/*
 * Feeds requests built by request() straight into WebViewClient callbacks, because the WebView
 * here loads nothing, and checks how the activities answer. phone() and tv() from HostTest switch
 * the device type, which decides whether the sign-in link opens PhoneActivity.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Settings rows, the privacy page, the phone app and the sign-in link. */
public class SettingsWebTest extends HostTest {
    /**
     * Every request is a GET with a gesture, no headers and no redirect. Only the URL and the
     * main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void settingsRowsToggleCycleAndExplainThemselves() throws Exception {
        MainActivity a = home(MainActivity.Tab.SETTINGS);
        boolean before = a.state.startWithLastChannel();
        // The tap toggles the setting and leaves the row focused. The row's tag holds its title at
        // index 0, and its body text is shown as the explanation.
        host.tap("Start with the last channel");
        assertEquals(!before, a.state.startWithLastChannel());
        View row = a.focusedView();
        assertEquals("Start with the last channel", ((String[]) row.getTag())[0]);
        assertTrue(text(a.settings.view(), a.getString(R.string.settings_start_last_body)).isShown());

        // The expected cycle is auto → on → off → auto.
        String mode = LowRam.setting(a);
        host.tap("Low-resource mode");
        assertEquals("auto".equals(mode) ? "on" : "on".equals(mode) ? "off" : "auto", LowRam.setting(a));

        host.tap("Remote keys");
        assertTrue(text(a.panel, "Menu switches Timeline / Channels").isShown());
        // Back closes the remote-keys panel and sets a.panel to null. The delete panel opens with
        // focus on "Keep my account".
        host.key(KeyEvent.KEYCODE_BACK);
        assertNull(a.panel);
        host.tap(a.getString(R.string.settings_premium));
        assertEquals(a.getString(R.string.plan_text_store), ShadowToast.getTextOfLatestToast());
        host.tap(a.getString(R.string.settings_delete));
        assertTrue(text(a.panel, "Keep my account").isFocused());
    }

    @Test
    public void thePrivacyPageKeepsToItsHostsRoutesKeysAndFallsBack() throws Exception {
        MainActivity a = home(MainActivity.Tab.SETTINGS);
        host.tap(a.getString(R.string.settings_privacy));
        WebActivity w = (WebActivity) host.front();
        assertEquals(WebActivity.MODE_PAGE, w.mode);
        assertEquals("https://portal.example/privacy", shadowOf(w.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(w.webView).getWebViewClient();
        // A main-frame link to another host is overridden and shows outside_link. A link on the
        // portal host is left to load. A .php subrequest gets a response of the client's own,
        // while .js returns null.
        assertTrue(client.shouldOverrideUrlLoading(w.webView, request("https://elsewhere.example/x", true)));
        assertEquals(a.getString(R.string.outside_link), ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(w.webView, request("https://portal.example/pair", true)));
        assertNotNull(client.shouldInterceptRequest(w.webView, request("https://portal.example/static/app.php", false)));
        assertNull(client.shouldInterceptRequest(w.webView, request("https://portal.example/static/app.js", false)));

        // Back asks the page first; a page that never answers gets the fallback.
        host.key(KeyEvent.KEYCODE_BACK);
        assertFalse(w.isFinishing());
        host.run(WebActivity.BACK_JS_TIMEOUT_MS + 300);
        assertEquals(MainActivity.class, host.front().getClass());

        host.tap(a.getString(R.string.settings_privacy));
        WebActivity again = (WebActivity) host.front();
        // An error on the main page shows the offline view. Back then closes at once with no page
        // wait.
        shadowOf(again.webView).getWebViewClient().onReceivedError(again.webView,
                request("https://portal.example/privacy", true), null);
        assertTrue(again.isOfflineVisible());
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals("offline Back closes at once", MainActivity.class, host.front().getClass());
    }

    @Test
    public void thePhoneAppLoadsItsStartPageFiltersRequestsAndOpensBotAccess() throws Exception {
        phone().launch();
        PhoneActivity p = (PhoneActivity) host.front();
        assertEquals(PhonePolicy.START_URL, shadowOf(p.webView).getLastLoadedUrl());
        assertTrue(p.webView.getSettings().getUserAgentString().endsWith(PhonePolicy.UA_SUFFIX));
        WebViewClient client = shadowOf(p.webView).getWebViewClient();
        // bot-manage.js from the portal is intercepted, while a cdn script passes. The chip starts
        // with the off text, and clicking it opens BotAccessActivity.
        assertNotNull(client.shouldInterceptRequest(p.webView, request("https://portal.example/static/bot-manage.js", false)));
        assertNull(client.shouldInterceptRequest(p.webView, request("https://cdn.example/app.js", false)));
        assertEquals(host.app.getString(R.string.bot_strip_off), p.chip.getText().toString());
        p.botChip().performClick();
        host.settle();
        assertEquals(BotAccessActivity.class, host.front().getClass());
    }

    @Test
    public void aSignInLinkOpensThePhoneAppOnlyOnAPhone() throws Exception {
        String link = "https://videohub.example/signin?next=%2Fwatch#token=abcdefghijklmnopqrst";
        phone();
        // On a phone the link activity finishes and starts PhoneActivity with the link's path in
        // the "path" extra. On a TV it finishes and starts nothing.
        SignInLinkActivity s = Robolectric.buildActivity(SignInLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(s.isFinishing());
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(new ComponentName(s, PhoneActivity.class), next.getComponent());
        assertEquals("/signin?next=%2Fwatch#token=abcdefghijklmnopqrst", next.getStringExtra("path"));

        tv();
        SignInLinkActivity onTv = Robolectric.buildActivity(SignInLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(onTv.isFinishing());
        assertNull(shadowOf(onTv).getNextStartedActivity());
    }
}
