package com.seldalin.tv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** The host's WebView keeps every script the app runs in a page, so a test can answer each one
 *  as that page would (Robolectric's runs none). */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    static final List<Script> SCRIPTS = new ArrayList<>();
    @RealObject WebView view;

    static final class Script {
        final WebView view;
        final String text;
        final ValueCallback<String> callback;
        boolean answered;

        Script(WebView view, String text, ValueCallback<String> callback) {
            this.view = view;
            this.text = text;
            this.callback = callback;
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(new Script(view, script, callback));
    }
}
