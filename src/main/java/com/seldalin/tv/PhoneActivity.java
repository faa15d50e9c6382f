/*
 * Runs the phone build of the web shell. It sends page and request checks to PhonePolicy, picks
 * the first URL, and builds a fixed 40dp chip row with a hairline above the WebView. onCreate
 * reads a saved page path before super.onCreate, and initialUrl uses it once. onSaveInstanceState
 * stores the current resumable path under STATE_PAGE. The chip shows BotAccess state. It is
 * refreshed when the shell is built, on each resume, and on any BotAccess preference change while
 * the listener is registered, which is between onResume and onPause.
 */
package com.seldalin.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

/** Android phone build. The WebView leads the screen with only thin bars above
 *  it — top: a tappable chip opening the local patcher; the view fills the rest.
 *  In-app player is on. */
public class PhoneActivity extends WebActivity {
    private static final String START_URL = PhonePolicy.START_URL;

    /**
     * Fires on any key change. Kept in a field so the same instance can be unregistered in
     * onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener chipListener =
            (p, k) -> runOnUiThread(this::updateChip);

    /**
     * Stays null until onShellBuilt. updateChip and onWebViewRecreated do nothing until it is set.
     */
    private PhoneLook look;
    private String restoredPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        restoredPath = savedInstanceState == null ? null
                : PhonePolicy.resumePath(START_URL.replaceAll("/$", "")
                        + savedInstanceState.getString(STATE_PAGE, ""));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String initialUrl(String path) {
        // Order of choice: the restored path first, then a caller path that starts with a single
        // slash and passes allowsPage, and START_URL otherwise. A protocol-relative "//host" path
        // is rejected before it is joined to the host.
        String restored = restoredPath;
        if (restored != null) {
            // Cleared so later calls, such as from onNewIntent, take the path they are given.
            restoredPath = null; // restore only once
            return "https://videohub.example" + restored;
        }
        if (path != null && path.startsWith("/") && !path.startsWith("//")
                && PhonePolicy.allowsPage("https://videohub.example" + path)) {
            return "https://videohub.example" + path;
        }
        return START_URL;
    }

    @Override protected boolean nativePlayerAllowed() { return true; }
    @Override protected boolean allowsPage(String url) { return PhonePolicy.allowsPage(url); }
    @Override protected WebResourceResponse interceptRequest(WebResourceRequest request) {
        // A null return lets the WebView load the request as usual. A refused URL gets the shared
        // blocked response instead.
        return PhonePolicy.allowsRequest(request.getUrl().toString()) ? null : blockedResponse();
    }
    @Override protected String uaSuffix() { return PhonePolicy.UA_SUFFIX; }

    @SuppressWarnings("deprecation")
    @Override
    protected void onShellBuilt(FrameLayout root) {
        PhoneWebGuard.install();
        // Must be set before any view is built, because every size and colour below comes from it.
        look = new PhoneLook(this, true); // always dark UI
        getWindow().setBackgroundDrawable(new ColorDrawable(look.bg));
        root.setBackgroundColor(look.bg);

        // The same 40dp value is used again in setUpPhoneWebView for the WebView top margin, so
        // the two must change together.
        int top = look.dp(this, 40); // patcher chip row height

        // TOP: tappable chip → patcher
        LinearLayout chip = new LinearLayout(this);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(look.dp(this, 16), 0, look.dp(this, 16), 0);
        chip.setBackgroundColor(look.bg);
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setContentDescription(getString(R.string.bot_chip_desc));
        chip.setOnClickListener(v -> startActivity(new Intent(this, BotAccessActivity.class)));

        // Status dot. updateChip sets its round coloured background.
        dot = new View(this);
        chip.addView(dot, new LinearLayout.LayoutParams(look.dp(this, 8), look.dp(this, 8)));

        // The field chip is this label, while the local chip is the row. botChip returns the row
        // through getParent.
        this.chip = new TextView(this);
        this.chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        this.chip.setTypeface(Ui.font(this, 600, false)); // SemiBold
        this.chip.setSingleLine(true);
        this.chip.setEllipsize(TextUtils.TruncateAt.END);
        this.chip.setPadding(look.dp(this, 10), 0, look.dp(this, 8), 0); // after dot
        // Zero width with weight 1 lets the label take the leftover space and ellipsize, so the
        // change link stays visible.
        chip.addView(this.chip, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView change = new TextView(this);
        change.setText(R.string.bot_strip_change);
        change.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        change.setTypeface(Ui.font(this, 600, false));
        change.setTextColor(look.accent);
        chip.addView(change, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        updateChip();

        // hairline between the chip row and the web view
        View chipDivider = new View(this);
        chipDivider.setBackgroundColor(0xFF242B38);
        root.addView(chip, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, top, Gravity.TOP));
        // Height is at least 1px, so the hairline cannot round to zero on a low-density screen.
        // topMargin places it just under the chip row.
        FrameLayout.LayoutParams chipDividerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, look.dp(this, 1)), Gravity.TOP);
        chipDividerParams.topMargin = top;
        root.addView(chipDivider, chipDividerParams);

        // Runs after the chip and divider are added, so the WebView margin it sets (row height
        // plus divider height) starts below both.
        setUpPhoneWebView();
        // Pads the whole root by the system-bar insets, so the chip row sits below the status bar.
        look.fitBars(this, root);
    }

    @Override
    protected boolean blocksChildFrames() { return false; }

    @Override
    protected boolean immersiveShell() { return false; } // the strips ARE the chrome here

    @SuppressWarnings("deprecation")
    private void setUpPhoneWebView() {
        // Runs again on each WebView recreation, so every new view gets the document-start cleanup
        // script.
        PhoneWebGuard.addCleanup(webView);
        webView.setBackgroundColor(look.bg);
        int top = look.dp(this, 40);
        // The cast assumes the WebView already holds FrameLayout params from the root it was added
        // to.
        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        webParams.topMargin = top + Math.max(1, look.dp(this, 1));
        webView.setLayoutParams(webParams);
        // passkey support scoped to this app
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION))
            WebSettingsCompat.setWebAuthenticationSupport(webView.getSettings(),
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
    }

    @Override
    protected void onWebViewRecreated() { if (look != null) setUpPhoneWebView(); }

    @Override
    protected String urlAfterRendererGone(String currentUrl) {
        // Reopens the same validated path, or the start page when the current URL is not
        // resumable.
        String path = PhonePolicy.resumePath(currentUrl);
        return path == null ? START_URL : "https://videohub.example" + path;
    }

    static final String STATE_PAGE = "com.seldalin.tv.phone.page";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent carrying a "path" extra reloads the page. The path goes through
        // initialUrl, so it gets the same checks as at launch.
        String path = intent == null ? null : intent.getStringExtra("path");
        if (path != null && webView != null) {
            setIntent(intent);
            webView.loadUrl(initialUrl(path));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only a path that resumePath accepts, so sign-in and blocked pages are never
        // stored.
        String current = webView == null ? null : PhonePolicy.resumePath(webView.getUrl());
        if (current != null) outState.putString(STATE_PAGE, current);
    }

    private View dot;
    TextView chip;

    void updateChip() {
        // Guards against calls from the preference listener or onResume before the shell exists.
        if (chip == null || look == null) return;
        BotAccessPolicy.State state = BotAccess.lastState(this);
        boolean running = state == BotAccessPolicy.State.RUNNING;
        chip.setText(BotAccessActivity.stripText(state));
        chip.setTextColor(running ? look.text : look.muted);
        GradientDrawable dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        // Three states: running uses the accent colour, enabled but not running uses one fixed
        // colour, and off uses another.
        dotShape.setColor(running ? look.accent
                : BotAccess.isOn(this) ? 0xFFFFC24D
                        : 0xFF5B6575);
        dot.setBackground(dotShape);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is true only while this activity is resumed; onPause clears it.
        BotAccess.appVisible = true;
        BotAccess.prefs(this).registerOnSharedPreferenceChangeListener(chipListener);
        // Called on every resume, before the chip is redrawn from the last saved state.
        BotAccess.ensure(this);
        updateChip();
    }

    @Override
    protected void onPause() {
        // The flag is cleared and the listener removed before super.onPause, so no chip refresh
        // follows the pause.
        BotAccess.appVisible = false;
        BotAccess.prefs(this).unregisterOnSharedPreferenceChangeListener(chipListener);
        super.onPause();
    }

    /** The chip row wrapping the status label. */
    View botChip() { return (View) chip.getParent(); }
}
