package com.seldalin.tv;

import android.util.Log;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class PhoneWebGuard {
    private static final String TAG = "SeldaLin";

    /**
     * Unregisters every service worker and deletes caches prefixed "seldalin-shell-". It reloads
     * once only if the page was controlled. The sessionStorage flag stops a reload loop within a
     * tab session.
     */
    static final String CLEANUP_JS =
            "(()=>{try{const sw=navigator.serviceWorker;if(!sw||!window.caches)return;"
            + "const controlled=!!sw.controller;"
            + "sw.getRegistrations().then(rs=>Promise.all(rs.map(r=>r.unregister()))).then(()=>caches.keys())"
            + ".then(ks=>Promise.all(ks.filter(k=>k.startsWith('patchtv-shell-')).map(k=>caches.delete(k))))"
            + ".then(()=>{const K='seldalin:app-no-sw';if(controlled&&!sessionStorage.getItem(K)){"
            + "sessionStorage.setItem(K,'1');location.reload();}}).catch(()=>{});"
            + "}catch(_){}})();";

    /**
     * The cleanup script is injected only on these origins.
     */
    static final Set<String> ORIGINS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "https://videohub.example",
            "https://www.videohub.example")));

    private static boolean installed;

    private PhoneWebGuard() {}

    /** Apply the route policy to WebView service-worker fetches. Best-effort:
     *  WebView can expose no controller; the document-start cleanup detects the
     *  controlled state and reloads once unregistered. */
    @SuppressWarnings("deprecation")
    @RequiresApi(24)
    static ServiceWorkerClient client() {
        return new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                String url = request == null || request.getUrl() == null ? null : request.getUrl().toString();
                // A missing request or URL is refused, so the check fails closed.
                return url != null && PhonePolicy.allowsRequest(url)
                        ? null : WebActivity.blockedResponse();
            }
        };
    }

    @RequiresApi(24)
    static synchronized void install() {
        if (installed) return;
        try {
            ServiceWorkerController.getInstance().setServiceWorkerClient(client());
            // The flag is set only on success, so a later call retries after a failure.
            installed = true;
        } catch (RuntimeException error) {
            Log.w(TAG, "phone: no service worker controller", error);
        }
    }

    /** Unregisters service workers and deletes cached shells at document start,
     *  reloading once if the page was controlled by a service worker. */
    static void addCleanup(WebView view) {
        try {
            // Without document-start support, no cleanup runs and the method returns quietly.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
            WebViewCompat.addDocumentStartJavaScript(view, CLEANUP_JS, ORIGINS);
        } catch (RuntimeException error) {
            Log.w(TAG, "phone: no document-start script", error);
        }
    }
}
