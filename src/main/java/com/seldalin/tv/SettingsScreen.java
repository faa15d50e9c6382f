/*
 * Builds the TV settings screen: a heading, a scrolling vertical list of rows and a help panel to
 * its right, all in one FrameLayout. Every row is made by item(), which stores its label, value
 * and help text as the view's tag. Focusing a row passes that tag to describe(), which fills the
 * help panel. The list is rebuilt from scratch by build() when the screen is shown, when the
 * account changes and after each toggle. Toggles then refocus the new row through the startLastRow
 * and lowResourceRow fields, which build() reassigns. Dialogs for deletion, remote keys and the
 * connection log go through the activity's panel, and each button closes the current panel before
 * opening another.
 */
package com.seldalin.tv;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/* Settings screen: Account, Playback and App rows, with a help panel describing the focused row. */
final class SettingsScreen implements MainActivity.Screen {
    private final MainActivity activity;
    private final FrameLayout root;
    private final ScrollView scroll;
    final LinearLayout list;
    /**
     * Reassigned on every build(); the toggle's click handler reads it after rebuilding, so focus
     * lands on the new row and not on the detached old one.
     */
    private View startLastRow;
    /**
     * Same role as startLastRow for the low-resource toggle, refreshed by each build().
     */
    View lowResourceRow;
    /**
     * The four help-panel texts, written only by describe() from the focused row's tag.
     */
    private final TextView helpOver;
    private final TextView helpTitle;
    private final TextView helpBody;
    private final TextView helpHint;

    /**
     * Positions are fixed dp margins: the list spans 88 to 562 dp from the left (88 plus a 474
     * width), so the help panel starts just after it at 566 dp. The list is filled once here and
     * again on each show.
     */
    SettingsScreen(MainActivity a) {
        activity = a;
        root = new FrameLayout(a);

        TextView head = Ui.display(a, 23, 0xFFF5F7FB);
        head.setText("Settings");
        FrameLayout.LayoutParams headParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headParams.leftMargin = Ui.dp(a, 110);
        headParams.topMargin = Ui.dp(a, 72);
        root.addView(head, headParams);

        scroll = new ScrollView(a);
        // The ScrollView itself takes no focus, so D-pad focus moves straight between the rows
        // inside it.
        scroll.setFocusable(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(Ui.dp(a, 22), Ui.dp(a, 22), Ui.dp(a, 22), Ui.dp(a, 14));
        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Clipping is off on both the list and the scroll, so a focused row scaled to 1.02 can
        // draw past its bounds without being cut.
        Ui.noClip(list); scroll.setClipChildren(false);
        Ui.fadeEdges(scroll);
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(Ui.dp(a, 474), ViewGroup.LayoutParams.MATCH_PARENT);
        listParams.leftMargin = Ui.dp(a, 88);
        listParams.topMargin = Ui.dp(a, 96);
        listParams.bottomMargin = Ui.dp(a, 27);
        root.addView(scroll, listParams);

        // Help panel right of the list, describing the focused row.
        LinearLayout help = new LinearLayout(a);
        help.setOrientation(LinearLayout.VERTICAL);
        help.setBackground(Ui.surface(a, 0xFF131822, 0x14FFFFFF, 14));
        help.setPadding(Ui.dp(a, 18), Ui.dp(a, 18), Ui.dp(a, 18), Ui.dp(a, 18));
        helpOver = Ui.overline(a, "", 0xFF7FE0A0);
        help.addView(helpOver);
        helpTitle = Ui.display(a, 16, 0xFFF5F7FB);
        helpTitle.setPadding(0, Ui.dp(a, 8), 0, 0);
        help.addView(helpTitle);
        helpBody = Ui.text(a, 13, 0xFFA9B3C2, false);
        helpBody.setLineSpacing(0, 1.07438f);
        helpBody.setPadding(0, Ui.dp(a, 7), 0, 0);
        help.addView(helpBody);
        helpHint = Ui.text(a, 11, 0xFFA9B3C2, false);
        helpHint.setPadding(0, Ui.dp(a, 11), 0, 0);
        help.addView(helpHint);
        FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hl.leftMargin = Ui.dp(a, 566);
        hl.topMargin = Ui.dp(a, 118);
        hl.rightMargin = Ui.dp(a, 48);
        root.addView(help, hl);
        build();
    }

    /**
     * removeAllViews drops the focused row, so focus is checked before rebuilding and handed to
     * the first row afterwards. If the list did not hold focus, focus is left where it was.
     */
    void onAccountChanged() {
        boolean kept = list.hasFocus();
        build();
        if (kept) focusFirst();
    }

    /**
     * Rows are added in a fixed order: Account, Playback and App, then the about text. Each value
     * is read fresh from activity state, LowRam and ConnLog, so calling build() again is how every
     * shown value is refreshed.
     */
    private void build() {
        list.removeAllViews();
        group("Account");
        if (activity.isSignedIn()) {
            String id = activity.accountEmail();
            // The value column shows the masked address and the help text the full one. An empty
            // id is replaced with "ChannelBox".
            item(R.drawable.ic_phone, "Signed in", maskEmail(id),
                activity.getString(R.string.settings_signed_in, id.isEmpty() ? "ChannelBox" : id) + ". Manage your account on your phone at channelbox.example/account", v -> phoneAccount());
            item(R.drawable.ic_lock, activity.getString(R.string.settings_sign_out), "", activity.getString(R.string.settings_sign_out_body), v -> activity.signOut());
        } else {
            item(R.drawable.ic_phone, activity.getString(R.string.settings_sign_in), "", activity.getString(R.string.settings_sign_in_body), v -> activity.showSignIn());
        }
        item(R.drawable.ic_heart, activity.getString(R.string.settings_premium), "", premiumText(), v -> {
            activity.isPremium();
            Toast.makeText(activity, premiumText(), Toast.LENGTH_LONG).show();
        });
        item(R.drawable.ic_alert, activity.getString(R.string.settings_delete), "", "On your phone: channelbox.example/account > Delete account", v -> confirmDelete());

        group("Playback");
        boolean autoResume = activity.state.startWithLastChannel();
        // The shown on/off value comes from autoResume, read once per build. The click flips the
        // stored setting, then rebuilds so the row shows the new state.
        startLastRow = item(R.drawable.ic_tv, "Start with the last channel", activity.getString(autoResume ? R.string.on : R.string.off), activity.getString(R.string.settings_start_last_body), v -> {
            activity.state.setStartWithLastChannel(!activity.state.startWithLastChannel());
            build(); startLastRow.requestFocus();
        });
        // The content description includes the on/off state, replacing the plain label set by
        // item().
        startLastRow.setContentDescription(activity.getString(R.string.settings_start_last, activity.getString(autoResume ? R.string.on : R.string.off)));
        item(R.drawable.ic_swap, "Remote keys", "", "Menu: Timeline / Channels \u00b7 hold OK: favourite \u00b7 numbers: jump to channel", v -> remoteKeys());
        item(R.drawable.ic_phone, "Phone remote", "", RemoteControl.status, v -> Toast.makeText(activity, RemoteControl.status, Toast.LENGTH_LONG).show());

        group("App");
        item(R.drawable.nav_sources, "My sources", "", "Your own channel lists on this TV: sync, test and manage them.",
                v -> SourcesAdapter.openSources(activity));
        item(R.drawable.ic_lock, activity.getString(R.string.settings_privacy), "", "channelbox.example/privacy", v -> activity.openWeb("/privacy", 0));
        String lowram = LowRam.setting(activity);
        // "on" and "off" are shown as is. Any other stored value is shown as Auto, together with
        // what LowRam detects for this TV.
        lowResourceRow = item(R.drawable.ic_tv, "Low-resource mode",
            "on".equals(lowram) ? "On" : "off".equals(lowram) ? "Off"
                : ("Auto \u00b7 " + (LowRam.detected(activity) ? "on for this TV" : "off for this TV")),
            LOW_RESOURCE_HELP,
            v -> {
                String current = LowRam.setting(activity);
                // Cycles auto to on, on to off, and off to auto. Any unrecognised value also goes
                // to auto.
                LowRam.set(activity, "auto".equals(current) ? "on" : "on".equals(current) ? "off" : "auto");
                build(); lowResourceRow.requestFocus();
                Toast.makeText(activity, "Restart ChannelBox to apply everywhere", Toast.LENGTH_SHORT).show();
            });
        item(R.drawable.ic_swap, "Check for updates", "3.5.14",
                "Ask channelbox.example for a newer ChannelBox now.",
                v -> UpdateFlow.checkNow(activity));
        int lc = ConnLog.size(activity);
        // Singular only for exactly one: 0 gives "0 events".
        item(R.drawable.ic_tv, "Connection log",
                lc == 1 ? "1 event" : (lc + " events"),
                CONNECTION_LOG_HELP,
                v -> connectionLog(0));
        TextView about = Ui.text(activity, 11, 0xFFA9B3C2, false);
        about.setText(activity.getString(R.string.settings_about, "3.5.14", 27));
        about.setLineSpacing(0, 1.07438f);
        about.setPadding(Ui.dp(activity, 3), Ui.dp(activity, 8), 0, 0);
        list.addView(about);
        // A focused row already filled the panel through its listener, so the first row is
        // described only when the list lacks focus.
        View first = firstRow();
        if (first != null && !list.hasFocus()) describe(first);
    }

    static String maskEmail(String email) {
        int at = email == null ? -1 : email.indexOf('@');
        if (at < 1) return email == null || email.isEmpty() ? "ChannelBox" : email;
        return email.charAt(0) + "\u2022\u2022\u2022" + email.substring(at);
    }

    private void openTvPage(View ignored) { activity.openWeb("/tv", 2); }

    /**
     * Focus starts on "Keep my account", so a plain OK press does not continue. "Continue" only
     * closes the panel and shows the phone toast.
     */
    private void confirmDelete() {
        Ui.Dialog d = new Ui.Dialog(activity, "Account",
                "Delete your account?",
                "Deleting is done on your phone at channelbox.example/account > Delete account. Nothing is deleted from this TV screen.", 440);
        TextView keep = d.addButton("Keep my account", false, v -> activity.closePanel());
        d.addButton("Continue", false, v -> { activity.closePanel(); phoneAccount(); });
        activity.showPanel(d); keep.requestFocus();
    }

    /* Shows one page of the connection log kept on this TV, with Older/Newer paging. */
    static final int LOG_PAGE = 10;  // log lines per page
    static final String CONNECTION_LOG_HELP =
            "What this TV saw while talking to channelbox.example: dropped connections, "
            + "reconnects, screensaver and memory warnings (last 50). Kept on this "
            + "TV only and never sent anywhere. If ChannelBox loses its connection, "
            + "take a photo of this page.";

    static final String LOW_RESOURCE_HELP =
            "For Fire TV Sticks and other TVs with little memory: one job at a "
            + "time, no automatic update checks except once a day at start, "
            + "slower phone-remote checks and no extra work in the first 30 s "
            + "of a channel. Auto turns it on for Fire TV Stick 4K / Lite and "
            + "TVs under 2 GB.";

    void connectionLog(int page) {
        List<String> lines = ConnLog.lines(activity);
        int pages = Math.max(1, (lines.size() + LOG_PAGE - 1) / LOG_PAGE);
        final int now = Math.max(0, Math.min(page, pages - 1));
        StringBuilder body = new StringBuilder();
        if (lines.isEmpty()) body.append("Nothing logged yet.");
        // A newline goes before every line except the first on the page.
        for (int i = now * LOG_PAGE, end = Math.min(lines.size(), (now + 1) * LOG_PAGE); i < end; i++)
            body.append(i > now * LOG_PAGE ? "\n" : "").append(lines.get(i));
        Ui.Dialog d = new Ui.Dialog(activity, "Settings \u00b7 this TV only",
                "Connection log" + (pages > 1 ? "  " + (now + 1) + "/" + pages : ""), body.toString(), 590);
        d.body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        d.body.setLineSpacing(0, 1.05f);
        TextView back = d.addButton("Back", false, v -> activity.closePanel());
        // "Older" moves to the next higher page index and "Newer" to the lower one. Each closes
        // this panel and reopens the log on that page; now is final so the lambdas can capture it.
        if (now + 1 < pages) d.addButton("Older", false, v -> { activity.closePanel(); connectionLog(now + 1); });
        if (now > 0) d.addButton("Newer", false, v -> { activity.closePanel(); connectionLog(now - 1); });
        activity.showPanel(d);
        back.requestFocus();
    }

    private void remoteKeys() {
        Ui.Dialog d = new Ui.Dialog(activity, "Playback", "Remote keys",
            "Guide: Menu switches Timeline / Channels.\nOK watches \u00b7 hold OK adds or removes a favourite.\nNumber keys jump to a channel number.\nLeft opens navigation \u00b7 Back returns one level.\nPlayer: Menu cycles picture mode; Guide returns to the guide.", 480);
        TextView back = d.addButton("Back", false, v -> activity.closePanel());
        activity.showPanel(d); back.requestFocus();
    }

    private void phoneAccount() {
        Toast.makeText(activity, "Use channelbox.example/account on your phone for account management and deletion", Toast.LENGTH_LONG).show();
    }

    /** Plan wording shown on the premium row. */
    String premiumText() {
        return activity.getString(R.string.plan_text_store);
    }

    private void group(String title) {
        TextView t = Ui.overline(activity, title, 0xFFA9B3C2);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // The first header gets no top padding; later headers get 8 dp to separate them from the
        // group above.
        t.setPadding(Ui.dp(activity, 3), list.getChildCount() == 0 ? 0 : Ui.dp(activity, 8), 0, Ui.dp(activity, 8));
        list.addView(t);
    }

    /**
     * Returns the first focusable child, which skips the group headers. It returns null only when
     * the list holds no rows.
     */
    private View firstRow() {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isFocusable()) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Expects the tag to be the three-string array set by item(). The overline is the uppercased
     * label, and the title is the value, falling back to the label when the value is empty.
     */
    private void describe(View view) {
        String[] meta = (String[]) view.getTag();
        helpOver.setText(meta[0].toUpperCase(Locale.ROOT));
        helpTitle.setText(meta[1].isEmpty() ? meta[0] : meta[1]);
        helpBody.setText(meta[2]);
        helpHint.setText("Press OK on the row to open this.");
    }

    /**
     * Each row is 42 dp high with a 7 dp gap below. It is returned so callers can keep a handle
     * for refocusing after a rebuild.
     */
    private View item(int icon, String label, String value, String help, View.OnClickListener on) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(activity, 14), 0, Ui.dp(activity, 14), 0);
        row.setBackground(Ui.rowBackground(activity, 0xFF131822, 0x14FFFFFF, 10));
        Ui.focusable(row, 10, 1.02f);

        ImageView iconView = Ui.icon(activity, icon, 0xFFA9B3C2);
        row.addView(iconView, new LinearLayout.LayoutParams(Ui.dp(activity, 16), Ui.dp(activity, 16)));

        TextView name = Ui.line(activity, 13.5f, 0xFFF5F7FB, true);
        name.setText(label);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameParams.setMarginStart(Ui.dp(activity, 11));
        row.addView(name, nameParams);

        TextView sub = Ui.line(activity, 12.5f, 0xFFA9B3C2, false);
        sub.setText(value);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.setMarginStart(Ui.dp(activity, 11));
        row.addView(sub, subParams);

        row.setTag(new String[] {label, value, help});
        row.setOnClickListener(on);
        row.setContentDescription(label);
        // On focus the row lifts, its icon turns white and the help panel shows the row's tag; on
        // blur the icon returns to grey.
        row.setOnFocusChangeListener((v, has) -> {
            Ui.applyLift(v, has, 1.02f);
            iconView.setImageTintList(ColorStateList.valueOf(has ? 0xFFF5F7FB : 0xFFA9B3C2));
            if (has) describe(v);
        });
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 42));
        rowParams.bottomMargin = Ui.dp(activity, 7);
        list.addView(row, rowParams);
        return row;
    }

    @Override
    public View view() { return root; }

    /**
     * Rebuilding on show picks up values changed elsewhere, such as the sign-in state or the log
     * size.
     */
    @Override
    public void onShow() { build(); }

    @Override
    public void focusFirst() { View first = firstRow(); if (first != null) first.requestFocus(); }
    /**
     * Returns false, reporting Back as not handled here; onKey below does the same for keys.
     */
    @Override
    public boolean onBack() { return false; }
    /**
     * Smoothly scrolls the list back to its top.
     */
    @Override public void scrollToTop() { scroll.smoothScrollTo(0, 0); }
    @Override
    public boolean onKey(KeyEvent event) { return false; }
}
