/*
 * Builds the TV's "My sources" area and its follow-on panels and dialogs. Screen is the main view:
 * a sync card, a list of sources with health bars, and a right column with account details, tools
 * and a phone card. Around it sit dialogs for source actions, removal and diagnostics, plus
 * list-style panels for options, groups, filters and the adult toggle. All of them read the static
 * SourcesAdapter.data and PrivateProber fields and install SourcesAdapter.onSyncChanged and
 * PrivateProber.onProgress callbacks, which the back handlers clear again. Remote changes go
 * through SourcesAdapter.call with a (body, code) callback. wire, focusRows and chain then build a
 * D-pad focus grid for whatever panel was shown.
 */
package com.seldalin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers live here; the one piece of per-screen state is held by the nested Screen,
 * which open creates afresh each time.
 */
final class SourcesPanel {
    /**
     * Layout positions in dp, converted through Ui.dp; TITLE_Y and CONTENT_Y are the top margins
     * of the title and of both content columns.
     */
    static final float TITLE_Y = 73.5f, CONTENT_Y = 118f;
    /**
     * RIGHT_W is the right column's width, and HEALTH_W and HEALTH_H size the health column and
     * its bar in each source row.
     */
    static final float RIGHT_X = 629f, RIGHT_W = 283f, HEALTH_W = 235f, HEALTH_H = 7f;
    /**
     * How long the finished-sync summary stays on the card before doneTimeout clears it and
     * redraws.
     */
    static final long DONE_MS = 60_000L;
    /**
     * View tags that open(a, focus) can look up with findViewWithTag to put focus back on a tool;
     * DIAGNOSTIC_ROW is a prefix, and each report key is appended to it.
     */
    static final String TOOL_TEST = "tool:test", TOOL_BUILD = "tool:build", TOOL_DIAGNOSTICS = "tool:diagnostics", DIAGNOSTIC_ROW = "diagnostic:";

    /**
     * With no focus target, open lands on the sync card's primary button.
     */
    static void open(MainActivity a) {
        open(a, null);
    }
    /**
     * Builds a new Screen each time rather than reusing one, so every return from a dialog or
     * sub-panel reads the current data. focus may be a tool tag or a source id, since source rows
     * are tagged with their id.
     */
    static void open(MainActivity a, Object focus) {
        Screen screen = new Screen(a);
        a.showScreenPanel(screen.root);
        // Leaving the screen stops testing and drops both callbacks, because they capture this
        // Screen and would otherwise keep updating a detached view. It returns false, while the
        // dialogs' back handlers reopen this screen themselves and return true.
        a.panelBack = () -> {
            PrivateProber.stop();
            PrivateProber.onProgress = null;
            SourcesAdapter.onSyncChanged = null;
            // Removes a pending done summary so it cannot call refresh on a screen that is no
            // longer shown.
            a.handler.removeCallbacks(screen.doneTimeout);
            return false;
        };
        // The tagged view is used only if it exists and can take focus; otherwise focus goes to
        // the card's primary button.
        View target = focus == null ? null : screen.root.findViewWithTag(focus);
        (target == null || !target.isFocusable() ? screen.card.primary : target).requestFocus();
    }

    static String mask(String email) {
        int at = email.indexOf('@');
        if (at < 1) return "Signed in";
        return email.substring(0, 1).toLowerCase(Locale.ROOT) + "•••" + email.substring(at);
    }

    /**
     * The checks run in order: a running guide update wins, then missing schedules, then the age
     * of the newest fetch stamp. Stamps are read as epoch milliseconds from every key of
     * "_guideFetched"; missing or non-numeric ones read as 0.
     */
    static String guideData() {
        PrivateSources data = SourcesAdapter.data;
        if (PrivateGuide.running) return "Updating…";
        // An empty schedule map counts as "Not built", even if a snapshot holds stamps.
        if (data == null || data.schedules.isEmpty()) return "Not built";
        JSONObject stamps = data.snapshot.optJSONObject("_guideFetched");
        long latest = 0L;
        if (stamps != null) {
            for (Iterator<String> it = stamps.keys(); it.hasNext(); ) latest = Math.max(latest, stamps.optLong(it.next()));
        }
        // Schedules exist but no usable stamp, so no age can be given.
        if (latest <= 0L) return "Built";
        // Both ends are normalised to midday, so the time of day does not affect the count. For
        // example, a stamp at 23:50 read at 00:10 the next day gives 1, "Built yesterday".
        // Rounded, so a day of 23 or 25 hours across a clock change still counts as one.
        long days = Math.round((startOfDay(System.currentTimeMillis()) - startOfDay(latest)) / 86_400_000d);
        // Zero or a negative count (a stamp later than today's date) both read as today.
        if (days <= 0L) return "Built today";
        if (days == 1L) return "Built yesterday";
        // Two or more days back shows the stamp's month abbreviation and day instead of a count.
        return "Built " + DateFormat.format("MMM d", latest);
    }

    // Normalises a timestamp to midday of its calendar date
    static long startOfDay(long value) {
        // Uses the default time zone and calendar, so day boundaries follow the TV's local clock.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Appends a rounded dark card to column with an 8dp gap below it; pad sets only the bottom
     * padding in dp, and the caller fills the returned card.
     */
    static LinearLayout panel(MainActivity a, LinearLayout column, float pad) {
        LinearLayout panel = new LinearLayout(a); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(a, 15), Ui.dp(a, 12), Ui.dp(a, 15), Ui.dp(a, pad));
        panel.setBackground(Ui.surface(a, 0xFF131822, 0x14FFFFFF, 14));
        Ui.noClip(panel);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(a, 8); column.addView(panel, lp);
        return panel;
    }
    /**
     * Puts the title on the left and a weighted text view filling the rest of the row. That second
     * view is returned so callers can show live status beside a heading, as toolsNote does for
     * Tools.
     */
    static TextView heading(MainActivity a, LinearLayout panel, String value) {
        LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.BOTTOM);
        TextView label = Ui.display(a, 13, 0xFFF5F7FB); label.setText(value);
        row.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView rule = Ui.line(a, 11, 0xFFA9B3C2, false); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMarginStart(Ui.dp(a, 8)); row.addView(rule, lp);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = Ui.dp(a, 7); panel.addView(row, rowParams);
        return rule;
    }
    /**
     * Uses Ui.kv with an empty value and returns the child at index 1, relying on Ui.kv placing
     * the value view second, so callers can set the value later.
     */
    static TextView kv(MainActivity a, LinearLayout panel, String key, float top) {
        LinearLayout row = Ui.kv(a, key, "");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(a, top); panel.addView(row, lp);
        return (TextView) row.getChildAt(1);
    }
    /**
     * A 30dp row with a trailing chevron. The drawable is mutated before tinting so the tint does
     * not spread to other users of the same resource. The tag lets open restore focus to this row.
     */
    static TextView tool(MainActivity a, LinearLayout panel, String label, String tag, Runnable action) {
        TextView row = Ui.line(a, 12, 0xFFF5F7FB, true); row.setText(label); row.setTag(tag); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), 0); row.setBackground(Ui.rowBackground(a, 0xFF1A2130, 0, 8));
        Drawable chev = a.getDrawable(R.drawable.ic_chev).mutate(); chev.setTint(0xFF7C8696); int s = Ui.dp(a, 14); chev.setBounds(0, 0, s, s);
        row.setCompoundDrawablesRelative(null, null, chev, null); Ui.focusable(row, 8, 1.02f);
        row.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 30)); lp.bottomMargin = Ui.dp(a, 4);
        panel.addView(row, lp); return row;
    }

    /**
     * Counts entries into [working, offline, blocked, other] by their state string; any state
     * besides those three, including unchecked, falls into slot 3. A null source counts every
     * entry, and with no data all four slots stay 0.
     */
    static int[] health(String source) {
        int[] out = new int[4];
        if (SourcesAdapter.data == null) return out;
        for (PrivateSources.Entry entry : SourcesAdapter.data.entries.values()) {
            if (source != null && !source.equals(entry.sourceId)) continue;
            String state = SourcesAdapter.data.state(entry);
            int index = "live".equals(state) ? 0 : "dead".equals(state) ? 1 : "blocked".equals(state) ? 2 : 3;
            out[index]++;
        }
        return out;
    }

    /**
     * While the prober is running over all sources (its source is null) or over this one, shows
     * progress instead of health. With whole-number counts, 3 of 8 gives 37%, because of the
     * multiply before the divide; a total of 0 shows 0%.
     */
    static CharSequence healthLine(String source) {
        if (PrivateProber.active && (PrivateProber.source == null || source.equals(PrivateProber.source))) {
            return "Testing · " + (PrivateProber.total == 0 ? 0 : PrivateProber.completed * 100 / PrivateProber.total) + "%";
        }
        int[] counts = health(source);
        // checked leaves out the not-checked slot, but total includes it, so the shares below are
        // of all channels.
        int checked = counts[0] + counts[1] + counts[2], total = checked + counts[3];
        if (total == 0) return "No channels";
        // Channels exist but none has been tested yet.
        if (counts[3] == total) return "Not checked yet";
        // Each share is rounded on its own, so the three can miss 100; counts 1, 1, 1 of 3 read
        // 33% each. Not-checked channels are left out of the text.
        String working = Math.round(counts[0] * 100f / total) + "% working";
        SpannableString value = new SpannableString(working + " · "
                + Math.round(counts[1] * 100f / total) + "% offline · "
                + Math.round(counts[2] * 100f / total) + "% blocked");
        // Only the "working" part gets the bright colour; the rest keeps the text view's own
        // colour.
        value.setSpan(new ForegroundColorSpan(0xFFF5F7FB), 0, working.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return value;
    }
    /**
     * Picks the first matching case: syncing, then error, then a past successful sync, then local
     * data only, then nothing. The error line joins the code with an S prefix and the two strings
     * from errorCopy.
     */
    static String syncValues() {
        SyncCard.State state = SyncCard.derive(false); PrivateSources data = SourcesAdapter.data;
        if (state == SyncCard.State.SYNCING) {
            return "Syncing. " + (SyncCard.confirming() ? "Saving your channels…" : "Getting your channels…");
        }
        if (state == SyncCard.State.ERROR) {
            int code = SyncCard.errorCode(); String[] copy = SyncCard.errorCopy(code);
            return "Sync didn\u2019t finish [S" + code + "]. " + copy[0] + ". " + copy[1];
        }
        // lastSyncAt above 0 means a sync has finished at some point, so the text reads up to date
        // even when no data is loaded (0 channels).
        if (SourcesAdapter.lastSyncAt > 0L) return "Up to date. " + SyncCard.channels(data == null ? 0 : data.entries.size()) + ".";
        if (data != null) return "Saved on this TV. " + SyncCard.channels(data.entries.size()) + ".";
        return "Not synced yet.";
    }

    /**
     * Same text as syncValues, under a second name.
     */
    static String dashboardStatus() { return syncValues(); }

    /**
     * 1 gives "1 channel"; 0 and every other count take the plural.
     */
    static String channelCount(int count) { return count + " " + (count == 1 ? "channel" : "channels"); }

    /**
     * Each report key becomes [key, label, value], in the JSONObject's key iteration order. Values
     * are read with optLong, so non-numeric ones show as 0.
     */
    static List<String[]> diagnosticRows(JSONObject report) {
        List<String[]> rows = new ArrayList<>();
        for (Iterator<String> keys = report.keys(); keys.hasNext(); ) {
            String key = keys.next();
            rows.add(new String[] { key, diagnosticLabel(key), diagnosticValue(key, report.optLong(key)) });
        }
        return rows;
    }

    /**
     * Keys without a friendly label are shown as they are.
     */
    static String diagnosticLabel(String key) {
        switch (key) {
            case "schema_version": return "Report format";
            case "app_version_code": return "App version";
            case "attempt_count": return "Attempts";
            case "stage_code": return "Stopped at step";
            case "error_code": return "Error code";
            case "http_status": return "Server response";
            case "channel_count": return "Channels on this TV";
            case "source_count": return "Sources on this TV";
            case "local_revision": return "Sync revision on this TV";
            case "remote_revision": return "Sync revision on server";
            case "webview_major": return "System WebView";
            default: return key;
        }
    }

    /**
     * Most keys get special wording. Keys without a case fall to the grouped form, so 12345
     * becomes "12,345"; special cases print the bare number.
     */
    static String diagnosticValue(String key, long value) {
        String exact = String.format(Locale.US, "%,d", value);
        switch (key) {
            case "schema_version": return "version " + value;
            // One exact build code gets the fuller release label; every other code shows as "build
            // N".
            case "app_version_code": return value == 27L ? "3.5.14 (build " + value + ")" : "build " + value;
            // Only stages 2, 3, 4 and 7 are named; any other stage shows its bare number.
            case "stage_code":
                if (value == 2L) return "2 · Download";
                if (value == 3L) return "3 · Unlock";
                if (value == 4L) return "4 · Unpack";
                if (value == 7L) return "7 · Finished";
                return String.valueOf(value);
            // For status, error code and WebView, a value of 0 stands for "none" or "not known",
            // as the labels spell out.
            case "http_status": return value == 0L ? "None (0)" : String.valueOf(value);
            case "webview_major": return value == 0L ? "not known (0)" : "version " + value;
            case "error_code": return value == 0L ? "None (0)" : String.valueOf(value);
            default: return exact;
        }
    }

    /**
     * Reads the report once and shows it in a dialog; the same object is later sent, so the user
     * sends exactly what they saw. The dialog stays open after Send and reports the result in a
     * status line, while Cancel and Back return to the main screen on the diagnostics tool.
     */
    static void diagnostics(MainActivity a) {
        JSONObject report = SourcesAdapter.diagnostics();
        Ui.Dialog dialog = dialog(a, "Send diagnostics", "Send this sync report to Channelry?",
                "Technical details only. No channel names, addresses, keys or pairing codes. Nothing leaves this TV until you choose Send.", 590);
        LinearLayout rowsLayout = new LinearLayout(a);
        rowsLayout.setPadding(Ui.dp(a, 15), Ui.dp(a, 13), Ui.dp(a, 15), Ui.dp(a, 13));
        rowsLayout.setBackground(Ui.round(0xFF1A2130, Ui.dpf(a, 10)));
        List<String[]> rows = diagnosticRows(report);
        // The left column takes the extra row on an odd count: 7 rows gives half = 4, so rows 0–3
        // go left and 4–6 go right.
        int half = (rows.size() + 1) / 2;
        for (int column = 0; column < 2; column++) {
            LinearLayout layout = new LinearLayout(a); layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (column > 0) params.setMarginStart(Ui.dp(a, 28));
            rowsLayout.addView(layout, params);
            // Column 0 runs over [0, half) and column 1 over [half, size), so each row appears
            // exactly once.
            for (int i = column == 0 ? 0 : half; i < (column == 0 ? half : rows.size()); i++) {
                String[] row = rows.get(i);
                LinearLayout valueRow = Ui.kv(a, row[1], row[2]);
                // Tags the row with the prefix plus its report key so it can be found by key.
                valueRow.setTag(DIAGNOSTIC_ROW + row[0]);
                LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Spacing goes only between rows, not above the first one.
                if (layout.getChildCount() > 0) valueParams.topMargin = Ui.dp(a, 8);
                layout.addView(valueRow, valueParams);
            }
        }
        dialog.addContent(rowsLayout, 14);
        TextView cancel = button(dialog, "Cancel", false, v -> open(a, TOOL_DIAGNOSTICS));
        TextView status = Ui.line(a, 11, 0xFFA9B3C2, false); status.setGravity(Gravity.END);
        button(dialog, "Send this report", false, v -> {
            status.setText("Sending…");
            SourcesAdapter.call("sendDiagnostics", report, (body, code) ->
                    status.setText(code == 200 ? "Diagnostics sent."
                            : "Not sent. Pair this TV or try again. [D" + code + "]"));
        });
        // The status text takes the space left in the button bar and is right-aligned.
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        statusParams.setMarginStart(Ui.dp(a, 14));
        dialog.buttons.addView(status, statusParams);
        // wire must run before showPanel so that focus links and reveal listeners are in place
        // when the first view takes focus.
        wire(dialog); a.showPanel(dialog); a.panelBack = () -> { open(a, TOOL_DIAGNOSTICS); return true; };
        // Focus starts on Cancel, so one stray press does not send anything.
        cancel.requestFocus();
    }

    /**
     * The dialog root is made non-focusable because focusRows stops at the first focusable view it
     * meets; otherwise the whole dialog would become one focus target, and its buttons would get
     * no links.
     */
    static Ui.Dialog dialog(MainActivity a, String title, String message, String details, int width) {
        Ui.Dialog dialog = new Ui.Dialog(a, title, message, details, width);
        dialog.setFocusable(false);
        return dialog;
    }
    /**
     * Adds the dialog button, gives it the SyncCard focus ring, and returns it so callers can move
     * focus to it.
     */
    static TextView button(Ui.Dialog dialog, String text, boolean primary, View.OnClickListener click) {
        return SyncCard.ringed(dialog.addButton(text, primary, click));
    }

    static void textHint(MainActivity a, String text) { Toast.makeText(a, text, Toast.LENGTH_LONG).show(); }

    /**
     * toolMessage replaces the Tools note while the call runs. On data, the message clears and the
     * result is applied in the background, then the guide reloads. The screen is only touched if
     * it is still the shown panel, since another panel may have replaced it by then.
     */
    static void build(MainActivity a, Screen screen) {
        screen.toolMessage = "Matching the public directory…"; screen.refreshTools();
        SourcesAdapter.call("build", null, (data, code) -> {
            if (data != null) {
                screen.toolMessage = null;
                SourcesAdapter.acceptAsync(a, data, () -> { PrivateGuide.refresh(a, true); if (a.panel == screen.root) screen.refresh(); });
                return;
            }
            // A 401 reply means the TV is not paired; every other failure keeps the saved guide.
            screen.toolMessage = code == 401 ? "Pair this TV first" : "Not built · saved guide kept";
            if (a.panel == screen.root) screen.refreshTools();
        });
    }
    /**
     * Shows one source's name, channel count and health line, with Test, Options and Remove. Does
     * nothing if the id is no longer in the data.
     */
    static void sourceActions(MainActivity a, String id) {
        PrivateSources data = SourcesAdapter.data;
        JSONObject source = data == null ? null : data.sources.get(id);
        if (source == null) return;
        int count = 0;
        for (PrivateSources.Entry entry : data.entries.values()) if (id.equals(entry.sourceId)) count++;
        Ui.Dialog dialog = dialog(a, "Source", Models.clean(source.optString("label", "My source"), 100),
                SyncCard.channels(count) + " · " + healthLine(id), 440);
        TextView test = button(dialog, "Test now", false, v -> {
            // open runs first so the new Screen installs its own onProgress. Calling it at once
            // shows "Testing" without waiting for the prober's first report, and the prober
            // restarts limited to this source.
            open(a, id); PrivateProber.stop(); PrivateProber.start(a, id, true);
            if (PrivateProber.onProgress != null) PrivateProber.onProgress.run();
        });
        button(dialog, "Options", false, v -> manager(a));
        button(dialog, "Remove", false, v -> removeSource(a, id));
        // Back returns to the main screen with focus on this source's row, which is tagged with
        // its id.
        wire(dialog); a.showPanel(dialog); a.panelBack = () -> { open(a, id); return true; };
        test.requestFocus();
    }
    /**
     * Passes the id as origin, so Keep and Back in the confirm dialog go back to this source's
     * row. The request body is the JSON-quoted id.
     */
    static void removeSource(MainActivity a, String id) {
        JSONObject source = SourcesAdapter.data == null ? null : SourcesAdapter.data.sources.get(id);
        confirm(a, "Remove source", "Remove " + Models.clean(source == null ? "this source" : source.optString("label", "My source"), 100) + "?",
                "This removes it from this TV and your account.", id, () -> SourcesAdapter.call("removeSource", JSONObject.quote(id), (data, code) -> {
            // On success it reloads and opens the main screen with default focus; on failure it
            // shows a toast and returns to the source's row.
            if (code == 200) { SourcesAdapter.refresh(a); open(a); } else { textHint(a, "Couldn\u2019t remove it · nothing was changed"); open(a, id); }
        }));
    }
    /**
     * A list-style options panel in a ScrollView, with sync, testing, build, filters, the adult
     * toggle and per-source actions. It installs its own sync and progress callbacks, which refer
     * to views in this panel.
     */
    static void manager(MainActivity a) {
        ScrollView scroll = scroll(a); LinearLayout col = column(a, scroll);
        text(a, col, "Source options", 28);
        text(a, col, "Addresses stay on your devices · encrypted in sync. Rename sources on your phone.", 17);
        TextView status = text(a, col, SourcesAdapter.syncDetails(), 17);
        PrivateSources originalData = SourcesAdapter.data;
        // If the data object is the same, only the status line updates. If it was replaced, this
        // switches to the main screen via open and tries to refocus a view with the same tag, then
        // one with the same text. When the focused view is not a TextView, the label defaults to
        // "Sync now".
        SourcesAdapter.onSyncChanged = () -> {
            // Ignored once another panel is showing.
            if (a.panel != scroll) return;
            if (originalData == SourcesAdapter.data) {
                status.setText(SourcesAdapter.syncDetails());
            } else {
                View focused = scroll.findFocus();
                Object focusTag = focused == null ? null : focused.getTag();
                String focusLabel = focused instanceof TextView ? ((TextView) focused).getText().toString() : "Sync now";
                open(a);
                View restored = focusTag == null ? null : a.panel.findViewWithTag(focusTag);
                if (restored == null) restored = findLabel(a.panel, focusLabel);
                if (restored != null) restored.requestFocus();
            }
        };
        button(a, col, "Sync now", () -> SourcesAdapter.manualSync(a));
        TextView progress = text(a, col, PrivateProber.progress, 19);
        // Maps each source id to its count line so a progress update can rewrite every line in
        // place.
        Map<String, TextView> countRefs = new HashMap<>();
        PrivateProber.onProgress = () -> {
            progress.setText(PrivateProber.progress + " · " + counts(null)); status.setText(SourcesAdapter.syncDetails());
            for (Map.Entry<String, TextView> item : countRefs.entrySet()) item.getValue().setText(counts(item.getKey()));
        };
        // Same build call as the Tools row, but reports in this panel's status line, and on
        // success closes the panel and opens the guide filtered to "mine:".
        LinearLayout primary = actionRow(a, col); action(a, primary, "Build my guide", () -> {
            status.setText("Matching the public directory on this TV…");
            SourcesAdapter.call("build", null, (data, code) -> {
                if (data != null) { status.setText("Building the guide…"); SourcesAdapter.acceptAsync(a, data, () -> { PrivateGuide.refresh(a, true); status.setText("Guide built · duplicates kept as automatic backups · " + SourcesAdapter.status); a.closePanel(); a.showGuide("mine:"); }); }
                else status.setText(code == 401 ? "Pair this device to unlock sources" : "Directory unavailable · cached guide kept");
            });
        }); action(a, primary, "Guide filters", () -> filters(a));
        button(a, col, "Imported adult channels: " + (SourcesAdapter.showAdult ? "shown" : "hidden"), () -> adult(a));
        if (SourcesAdapter.data != null) {
            // Sorted by the "order" field, where a missing value reads as 0. List.sort is stable,
            // so ties keep the map's iteration order.
            List<JSONObject> list = new ArrayList<>(SourcesAdapter.data.sources.values());
            list.sort(Comparator.comparingInt(item -> item.optInt("order")));
            for (int index = 0; index < list.size(); index++) {
                JSONObject source = list.get(index); String id = source.optString("id");
                text(a, col, Models.clean(source.optString("label", "My source"), 100) + " · " + source.optString("kind", "playlist"), 23);
                countRefs.put(id, text(a, col, counts(id), 17));
                LinearLayout one = actionRow(a, col); LinearLayout two = actionRow(a, col);
                action(a, one, "Test now", () -> { PrivateProber.stop(); PrivateProber.start(a, id, true); progress.setText(PrivateProber.progress); });
                action(a, one, "Remove dead", () -> {
                    // week is now minus 7 × 86,400,000 ms, so only entries of this source marked
                    // dead and checked within the last seven days are picked. The dialog shows the
                    // count even when it is 0.
                    JSONArray ids = new JSONArray(); PrivateSources data = SourcesAdapter.data; long week = System.currentTimeMillis() - 604_800_000L;
                    for (PrivateSources.Entry entry : data.entries.values()) if (entry.sourceId.equals(id) && "dead".equals(data.state(entry)) && data.checked(entry) > week) ids.put(entry.id);
                    confirm(a, "Remove " + ids.length() + " recently dead channels?", "Blocked, timed-out and untested channels are kept.", () ->
                            SourcesAdapter.removeChannels(ids, (body, code) -> { if (code == 200) { SourcesAdapter.refresh(a); a.closePanel(); } else { open(a); textHint(a, "Removal stopped · remaining channels kept"); } }));
                });
                action(a, two, "Groups", () -> groups(a, id));
                // Copies the loop index into a local the move lambdas can capture.
                int position = index;
                action(a, two, "Move source up", () -> move(a, list, position, -1));
                action(a, two, "Move source down", () -> move(a, list, position, 1));
                // The channel count is taken at click time, so it reflects data changes since the
                // panel was built.
                action(a, one, "Remove source", () -> { int total = 0; for (PrivateSources.Entry entry : SourcesAdapter.data.entries.values()) if (entry.sourceId.equals(id)) total++; confirm(a, "Remove source and " + total + " channels?", "Removes its guide, health and group settings from synced devices. This cannot be undone.", () ->
                        SourcesAdapter.call("removeSource", JSONObject.quote(id), (data, code) -> { if (code == 200) { SourcesAdapter.refresh(a); a.closePanel(); } else { open(a); textHint(a, "Removal failed · data kept"); } })); });
                // Tags each action button "id\nlabel", so the sync callback above can find the
                // same button again by tag.
                for (LinearLayout row : new LinearLayout[] { one, two }) for (int i = 0; i < row.getChildCount(); i++) { TextView button = (TextView) row.getChildAt(i); button.setTag(id + "\n" + button.getText()); }
            }
        }
        // Stops testing and shows the prober's progress text as it stands after the stop.
        button(a, col, "Pause tests", () -> { PrivateProber.stop(); progress.setText(PrivateProber.progress); });
        // Back stops testing and clears both callbacks this panel installed, then returns false.
        button(a, col, "Back", a::closePanel); finish(a, scroll); a.panelBack = () -> { PrivateProber.stop(); PrivateProber.onProgress = null; SourcesAdapter.onSyncChanged = null; return false; };
    }
    /**
     * Uses the same classification as health but shows all four counts as text; a null id covers
     * every source.
     */
    static String counts(String id) {
        int live = 0, dead = 0, blocked = 0, untested = 0;
        if (SourcesAdapter.data != null) for (PrivateSources.Entry entry : SourcesAdapter.data.entries.values()) {
            if (id != null && !id.equals(entry.sourceId)) continue;
            switch (SourcesAdapter.data.state(entry)) { case "live": live++; break; case "dead": dead++; break; case "blocked": blocked++; break; default: untested++; break; }
        }
        return live + " working · " + dead + " offline · " + blocked + " blocked · " + untested + " not checked";
    }
    /**
     * Swaps the two sources in the local list and sends the whole order again. Moving the first
     * source up or the last one down is a no-op.
     */
    static void move(MainActivity a, List<JSONObject> sources, int index, int direction) {
        int target = index + direction; if (target < 0 || target >= sources.size()) return;
        Collections.swap(sources, index, target); reorderSources(a, sources, 0);
    }
    /**
     * Sends one "sourceOrder" call per source, with the quoted id, a comma and the new index as
     * body, and starts the next only after a 200. With 3 sources this posts indexes 0, 1 and 2,
     * then refreshes at index 3. A reply other than 200 ends the chain without a refresh.
     */
    static void reorderSources(MainActivity a, List<JSONObject> sources, int index) {
        if (index >= sources.size()) { SourcesAdapter.refresh(a); return; }
        SourcesAdapter.call("sourceOrder", JSONObject.quote(sources.get(index).optString("id")) + "," + index, (data, code) -> {
            if (code == 200) reorderSources(a, sources, index + 1);
        });
    }
    /**
     * Lists each group of one source once: putIfAbsent keeps the first entry seen per group key,
     * and LinkedHashMap keeps the first-seen order. The hidden flag comes from the saved group
     * settings under PrivateSources.groupId(id, key).
     */
    static void groups(MainActivity a, String id) {
        ScrollView scroll = scroll(a); LinearLayout col = column(a, scroll); text(a, col, "Groups", 28);
        LinkedHashMap<String, PrivateSources.Entry> groups = new LinkedHashMap<>();
        if (SourcesAdapter.data != null) for (PrivateSources.Entry entry : SourcesAdapter.data.entries.values()) if (id.equals(entry.sourceId)) groups.putIfAbsent(entry.groupKey, entry);
        for (String key : new ArrayList<>(groups.keySet())) {
            PrivateSources.Entry first = groups.get(key); JSONObject saved = SourcesAdapter.data.groups.get(PrivateSources.groupId(id, key));
            boolean hidden = saved != null && saved.optBoolean("hidden");
            text(a, col, first.group, 23);
            button(a, col, hidden ? "Show group" : "Hide group", () -> saveGroup(a, id, key, first.group, !hidden, first.order));
            // Up and down send the first entry's order minus or plus one, with the current hidden
            // flag kept as it is.
            button(a, col, "Move group up", () -> saveGroup(a, id, key, first.group, hidden, first.order - 1));
            button(a, col, "Move group down", () -> saveGroup(a, id, key, first.group, hidden, first.order + 1));
        }
        button(a, col, "Back to sources", () -> open(a)); finish(a, scroll); a.panelBack = () -> { open(a); return true; };
    }
    /**
     * Sends a one-element array describing the group's full setting. On 200 it reloads and closes
     * the panel, otherwise it shows a toast. The catch covers the JSONException that
     * JSONObject.put declares.
     */
    static void saveGroup(MainActivity a, String id, String key, String label, boolean hidden, int order) {
        try {
            JSONObject group = new JSONObject().put("sourceId", id).put("group", key).put("label", label)
                    .put("hidden", hidden).put("order", order); JSONArray groups = new JSONArray(); groups.put(group);
            SourcesAdapter.call("groups", groups, (data, code) -> {
                if (code == 200) { SourcesAdapter.refresh(a); a.closePanel(); } else Toast.makeText(a, "Group change failed", Toast.LENGTH_LONG).show();
            });
        } catch (Exception ignored) { }
    }
    /**
     * Each key's button label is taken from the parallel label array at the key's own index, e.g.
     * "quality" maps to "Minimum quality".
     */
    static void filters(MainActivity a) {
        ScrollView scroll = scroll(a); LinearLayout col = column(a, scroll); text(a, col, "Guide filters", 28);
        for (String key : new String[] { "country", "language", "category", "quality" }) {
            button(a, col, new String[] { "Country", "Language", "Category", "Minimum quality" }[Arrays.asList(new String[] { "country", "language", "category", "quality" }).indexOf(key)], () -> filterValues(a, key));
        }
        button(a, col, "Back to sources", () -> open(a)); finish(a, scroll); a.panelBack = () -> { open(a); return true; };
    }
    /**
     * Collects the choices in a TreeSet, so they are unique and sorted as strings: the quality
     * list reads "1080", "2160", "480", "720", and "All" follows the digits. Countries come from
     * each entry's raw "country", while languages and categories come from its "languages" or
     * "categories" array.
     */
    static void filterValues(MainActivity a, String key) {
        ScrollView scroll = scroll(a); LinearLayout col = column(a, scroll); text(a, col, "Filter · " + key, 28);
        TreeSet<String> values = new TreeSet<>(); values.add("All");
        if ("quality".equals(key)) values.addAll(Arrays.asList("480", "720", "1080", "2160"));
        else if (SourcesAdapter.data != null) for (PrivateSources.Entry entry : SourcesAdapter.data.entries.values()) {
            if ("country".equals(key)) { String country = entry.raw.optString("country"); if (!country.isEmpty()) values.add(country); }
            else values.addAll(PrivateSources.strings(entry.raw.optJSONArray("language".equals(key) ? "languages" : "categories")));
        }
        // Saves the choice under "source_rule_" plus the key, with "All" saved as an empty string.
        // It then tells SourcesAdapter of the change and returns to the filter list.
        for (String value : values) button(a, col, value, () -> { a.getPreferences(Context.MODE_PRIVATE).edit().putString("source_rule_" + key, "All".equals(value) ? "" : value).apply(); SourcesAdapter.changed(a); filters(a); });
        button(a, col, "Back to filters", () -> filters(a)); finish(a, scroll); a.panelBack = () -> { filters(a); return true; };
    }
    /**
     * Asks before flipping SourcesAdapter.showAdult. Confirm saves the new value in the activity's
     * private preferences, reports the change and returns to the main screen.
     */
    static void adult(MainActivity a) {
        ScrollView scroll = scroll(a); LinearLayout col = column(a, scroll);
        text(a, col, SourcesAdapter.showAdult ? "Hide imported adult channels?" : "Show adult channels from your own sources?", 28);
        text(a, col, "Public adult channels stay filtered. This affects only your imported sources on this TV.", 20);
        button(a, col, "Cancel", () -> open(a)); button(a, col, "Confirm", () -> { SourcesAdapter.showAdult = !SourcesAdapter.showAdult; a.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("source_adult_optin", SourcesAdapter.showAdult).apply(); SourcesAdapter.changed(a); open(a); });
        finish(a, scroll); a.panelBack = () -> { open(a); return true; };
    }
    /**
     * The short form puts "Please confirm" as the dialog title and shifts the caller's title and
     * body down into the message and details lines. Its null origin makes Keep and Back open the
     * main screen with default focus.
     */
    static void confirm(MainActivity a, String title, String body, Runnable remove) {
        confirm(a, "Please confirm", title, body, null, remove);
    }
    /**
     * origin goes to open as the focus target for Keep and Back. After an action runs, the remove
     * callback decides which screen comes next.
     */
    static void confirm(MainActivity a, String title, String body, String message, Object origin, Runnable remove) {
        Ui.Dialog dialog = dialog(a, title, body, message, 440);
        TextView keep = button(dialog, "Keep", false, v -> open(a, origin));
        // The first press disables Remove and ignores later presses, so a double press cannot run
        // the action twice. The body then reads "Removing…".
        button(dialog, "Remove", false, v -> { if (!v.isEnabled()) return; v.setEnabled(false); dialog.body.setText("Removing…"); remove.run(); });
        wire(dialog); a.showPanel(dialog); a.panelBack = () -> { open(a, origin); return true; };
        keep.requestFocus();
    }

    /**
     * Searches depth first and returns the first TextView whose text equals the label; buttons are
     * TextViews, so they match too.
     */
    static View findLabel(View parent, String requested) {
        if (parent instanceof TextView && requested.contentEquals(((TextView) parent).getText())) return parent;
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findLabel(group.getChildAt(i), requested);
                if (found != null) return found;
            }
        }
        return null;
    }
    static ScrollView scroll(MainActivity a) {
        // Not focusable, so focusRows descends into it. Smooth scrolling is off so reveal's
        // scrollBy moves at once.
        ScrollView scroll = new ScrollView(a); scroll.setFocusable(false); scroll.setBackgroundColor(0xFF07090D);
        scroll.setPadding(0, Ui.dp(a, 36), 0, Ui.dp(a, 36)); scroll.setClipToPadding(true); scroll.setSmoothScrollingEnabled(false); return scroll;
    }
    /**
     * Vertical content column with 120dp side padding, added as the ScrollView's only child.
     */
    static LinearLayout column(MainActivity a, ScrollView scroll) { LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(a, 120), Ui.dp(a, 12), Ui.dp(a, 120), Ui.dp(a, 12)); scroll.addView(col); Ui.noClip(col); return col; }

    /**
     * Builds the focus grid from the top down. Hidden or disabled subtrees are skipped. A
     * focusable view becomes a one-item row and is not searched further. A horizontal LinearLayout
     * with focusable direct children becomes one row of them, such as a manager action row of
     * three buttons. Anything else is searched child by child.
     */
    static void focusRows(View view, List<List<View>> rows) {
        if (view.getVisibility() != View.VISIBLE || !view.isEnabled()) return;
        if (view.isFocusable()) { rows.add(new ArrayList<>(Collections.singletonList(view))); return; }
        if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
            LinearLayout row = (LinearLayout) view; List<View> items = new ArrayList<>();
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i); if (child.isFocusable() && child.isEnabled() && child.getVisibility() == View.VISIBLE) items.add(child);
            }
            if (!items.isEmpty()) { rows.add(items); return; }
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) focusRows(((ViewGroup) view).getChildAt(i), rows);
    }
    /**
     * Wires focus, then shows the view as the current panel.
     */
    static void finish(MainActivity a, View view) { wire(view); a.showPanel(view); }
    /**
     * After linking the grid, it wraps each item's existing focus listener. Reveal is posted so it
     * runs after the focus scale and layout pass, and only if the view still holds focus.
     */
    static void wire(View root) {
        List<List<View>> rows = new ArrayList<>(); focusRows(root, rows); chain(rows);
        for (List<View> row : rows) for (View item : row) {
            View.OnFocusChangeListener old = item.getOnFocusChangeListener();
            item.setOnFocusChangeListener((v, has) -> { if (old != null) old.onFocusChange(v, has); if (has) v.post(() -> { if (v.isFocused()) reveal(v); }); });
        }
    }
    static void chain(List<List<View>> rows) {
        // Views need ids before next-focus ids can point at them; existing ids are kept.
        for (List<View> row : rows) for (View item : row) if (item.getId() == View.NO_ID) item.setId(View.generateViewId());
        for (int y = 0; y < rows.size(); y++) {
            List<View> row = rows.get(y);
            for (int x = 0; x < row.size(); x++) {
                // Left and right stay within the row and clamp at its ends, so the first item's
                // left points to itself.
                View item = row.get(x); item.setNextFocusLeftId(row.get(Math.max(0, x - 1)).getId());
                item.setNextFocusRightId(row.get(Math.min(row.size() - 1, x + 1)).getId());
                // Up and down move to the next row at the same index, clamped to that row's
                // length; from index 2, a one-button row below is reached at index 0. The first
                // row's up and the last row's down point back into their own row.
                item.setNextFocusUpId(rows.get(Math.max(0, y - 1)).get(Math.min(x, rows.get(Math.max(0, y - 1)).size() - 1)).getId());
                item.setNextFocusDownId(rows.get(Math.min(rows.size() - 1, y + 1)).get(Math.min(x, rows.get(Math.min(rows.size() - 1, y + 1)).size() - 1)).getId());
            }
        }
    }
    /**
     * Scrolls the nearest ScrollView ancestor just far enough to show the view within its padding
     * plus a 10dp margin; farther ScrollView ancestors are not touched.
     */
    static void reveal(View view) {
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (!(parent instanceof ScrollView)) continue;
            ScrollView scroll = (ScrollView) parent; int[] child = new int[2], viewport = new int[2]; view.getLocationOnScreen(child); scroll.getLocationOnScreen(viewport);
            int margin = Ui.dp(view.getContext(), 10), top = viewport[1] + scroll.getPaddingTop() + margin, bottom = viewport[1] + scroll.getHeight() - scroll.getPaddingBottom() - margin;
            // overflow is how far a scaled-up view spills past its bounds on each side; a 48px
            // view at scale 1.02 gives ceil(0.48) = 1px.
            int overflow = (int) Math.ceil(view.getHeight() * (view.getScaleY() - 1f) / 2f), delta = 0;
            // A negative delta scrolls up when the top edge is above the band; a positive one
            // scrolls down when the bottom edge is below it.
            if (child[1] - overflow < top) delta = child[1] - overflow - top;
            else if (child[1] + view.getHeight() + overflow > bottom) delta = child[1] + view.getHeight() + overflow - bottom;
            if (delta != 0) scroll.scrollBy(0, delta); return;
        }
    }

    /**
     * Adds a text block with fixed 4px sides and 10dp/8dp vertical padding.
     */
    static TextView text(MainActivity a, LinearLayout col, String value, int sp) {
        TextView view = Ui.text(a, sp, 0xFFF5F7FB, false); view.setText(value); view.setPadding(4, Ui.dp(a, 10), 4, Ui.dp(a, 8)); col.addView(view); return view;
    }
    /**
     * A horizontal row, so focusRows treats its buttons as a single row.
     */
    static LinearLayout actionRow(MainActivity a, LinearLayout col) { LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL); Ui.noClip(row); col.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return row; }
    /**
     * Each action gets an equal share of the row's width, 44dp tall with a 12dp trailing gap.
     */
    static void action(MainActivity a, LinearLayout row, String label, Runnable run) {
        TextView button = SyncCard.ringed(Ui.button(a, label, 12)); button.setPadding(Ui.dp(a, 6), 0, Ui.dp(a, 6), 0);
        button.setOnClickListener(v -> run.run()); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(a, 44), 1);
        lp.setMarginEnd(Ui.dp(a, 12)); lp.bottomMargin = Ui.dp(a, 8); row.addView(button, lp);
    }
    /**
     * A full-width 48dp button with a focus ring.
     */
    static void button(MainActivity a, LinearLayout col, String label, Runnable run) {
        TextView button = SyncCard.ringed(Ui.button(a, label, 18)); button.setOnClickListener(v -> run.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 48)); lp.bottomMargin = Ui.dp(a, 8); col.addView(button, lp);
    }

    /**
     * State and views of the main screen. It has three layers: the constructor builds the layout,
     * syncChanged and probeChanged react to the callbacks, and refresh, refreshTools and
     * rebuildRows update the views.
     */
    static final class Screen {
        final MainActivity a; final FrameLayout root; final LinearLayout left, list; final SyncCard card;
        final TextView account, guide, paired, offline, testTool, buildTool, diagnosticsTool, toolsNote; final View phone;
        final Map<String, HealthBar> bars = new HashMap<>(); final Map<String, TextView> labels = new HashMap<>();
        /**
         * shown is the data object the rows were built from, compared by identity to decide on a
         * rebuild. wasRefreshing catches the edges of a sync, and justFinished with done holds the
         * finished summary.
         */
        ScrollView listScroll; PrivateSources shown; boolean wasRefreshing, justFinished; SyncCard.Done done;
        /**
         * startedAt is -1 when no sync start was seen; syncAtBefore and before snapshot the last
         * sync time and entry ids as a sync begins.
         */
        long startedAt = -1L, syncAtBefore; Set<String> before; String toolMessage;
        /**
         * Ends the finished summary after DONE_MS and redraws the card in its normal state.
         */
        final Runnable doneTimeout = () -> { justFinished = false; done = null; refresh(); };
        /**
         * Places the title, a left column (sync card, legend, source list) and a right column
         * 525dp from the left (This TV, Tools, phone card). It then fills them and installs
         * callbacks that act only while root is the shown panel.
         */
        Screen(MainActivity activity) {
            a = activity; root = new FrameLayout(a); Ui.noClip(root);
            TextView title = Ui.display(a, 23, 0xFFF5F7FB); title.setText("My sources");
            FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); titleLp.topMargin = Ui.dp(a, TITLE_Y); root.addView(title, titleLp);
            left = new LinearLayout(a); left.setOrientation(LinearLayout.VERTICAL); Ui.noClip(left);
            FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(Ui.dp(a, SyncCard.WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT);
            leftLp.topMargin = Ui.dp(a, CONTENT_Y); leftLp.bottomMargin = Ui.dp(a, 27); root.addView(left, leftLp);

            card = new SyncCard(a); card.onSync = () -> SourcesAdapter.manualSync(a); card.onClose = a::closePanel;
            card.onGuide = () -> { a.closePanel(); a.showGuide("mine:"); };
            card.onUpdate = () -> { a.closePanel(); textHint(a, "Checking for a Channelry update…"); UpdateFlow.check(a, false); };
            card.onDiagnostics = () -> SourcesPanel.diagnostics(a);
            left.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, SyncCard.HEIGHT_DP)));
            LinearLayout listHead = new LinearLayout(a); listHead.setGravity(Gravity.CENTER_VERTICAL);
            TextView heading = Ui.display(a, 13, 0xFFF5F7FB); heading.setText("Sources"); listHead.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Legend colours match the first three HealthBar segments.
            String[] labels = { "working", "offline", "blocked" }; int[] colors = { 0xFF7FE0A0, 0xFFFF4967, 0xFFFFC24D };
            for (int i = 0; i < 3; i++) {
                View dot = new View(a); dot.setBackground(Ui.round(colors[i], Ui.dpf(a, 3))); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, 6), Ui.dp(a, 6));
                if (i > 0) lp.setMarginStart(Ui.dp(a, 7)); listHead.addView(dot, lp); TextView label = Ui.line(a, 11, 0xFFA9B3C2, false); label.setText(labels[i]);
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); textLp.setMarginStart(Ui.dp(a, 5)); listHead.addView(label, textLp);
            }
            LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); headLp.topMargin = Ui.dp(a, 9); headLp.bottomMargin = Ui.dp(a, 6);
            left.addView(listHead, headLp);
            list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL); Ui.noClip(list);

            LinearLayout right = new LinearLayout(a); right.setOrientation(LinearLayout.VERTICAL); Ui.noClip(right);
            FrameLayout.LayoutParams rightLp = new FrameLayout.LayoutParams(Ui.dp(a, RIGHT_W), ViewGroup.LayoutParams.WRAP_CONTENT); rightLp.leftMargin = Ui.dp(a, 525); rightLp.topMargin = Ui.dp(a, CONTENT_Y);
            root.addView(right, rightLp);
            LinearLayout profile = panel(a, right, 13); heading(a, profile, "This TV");
            account = kv(a, profile, "Account", 0); paired = kv(a, profile, "Paired", 6); offline = kv(a, profile, "Offline copy", 6); guide = kv(a, profile, "Guide data", 6);
            LinearLayout tools = panel(a, right, 16); toolsNote = heading(a, tools, "Tools");
            testTool = tool(a, tools, "Test channels now", TOOL_TEST, () -> { boolean was = PrivateProber.active; PrivateProber.stop(); if (!was) PrivateProber.start(a, null, true); probeChanged(); });
            buildTool = tool(a, tools, "Build my guide", TOOL_BUILD, () -> build(a, this));
            diagnosticsTool = tool(a, tools, "Send diagnostics", TOOL_DIAGNOSTICS, () -> SourcesPanel.diagnostics(a));
            ((LinearLayout.LayoutParams) diagnosticsTool.getLayoutParams()).bottomMargin = 0;
            // Kept as phone so refresh can hide it while signed out.
            LinearLayout phoneCard = panel(a, right, 13); phoneCard.setOrientation(LinearLayout.HORIZONTAL); phoneCard.setGravity(Gravity.CENTER_VERTICAL); phone = phoneCard;
            ImageView qr = new ImageView(a); qr.setImageResource(R.drawable.manage_phone_qr); qr.setContentDescription("QR code: https://channelry.example/app");
            qr.setBackground(Ui.round(0xFFFFFFFF, Ui.dpf(a, 4))); qr.setClipToOutline(true);
            phoneCard.addView(qr, new LinearLayout.LayoutParams(Ui.dp(a, 58), Ui.dp(a, 58)));
            LinearLayout copy = new LinearLayout(a); copy.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            copyLp.setMarginStart(Ui.dp(a, 12)); phoneCard.addView(copy, copyLp);
            TextView phoneTitle = Ui.display(a, 13, 0xFFF5F7FB); phoneTitle.setText("Manage on your phone"); copy.addView(phoneTitle);
            TextView addAt = Ui.line(a, 11, 0xFFA9B3C2, false); addAt.setText("Add or edit sources at"); LinearLayout.LayoutParams atLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            atLp.topMargin = Ui.dp(a, 3); atLp.bottomMargin = Ui.dp(a, 2); copy.addView(addAt, atLp);
            TextView url = Ui.line(a, 13, 0xFFF5F7FB, true); url.setText("channelry.example/app"); copy.addView(url);

            // Takes the current refresh state and last sync time as a baseline, so the first
            // callback is judged against the state at open.
            wasRefreshing = SourcesAdapter.refreshing; syncAtBefore = SourcesAdapter.lastSyncAt; rebuildRows(); refresh();
            SourcesAdapter.onSyncChanged = () -> { if (a.panel == root) syncChanged(); };
            PrivateProber.onProgress = () -> { if (a.panel == root) probeChanged(); };
        }
        /**
         * Returns the set of entry ids; with no data it is empty.
         */
        static Set<String> ids(PrivateSources data) {
            Set<String> out = new HashSet<>(); if (data == null) return out;
            for (PrivateSources.Entry entry : data.entries.values()) out.add(entry.id); return out;
        }
        /**
         * Watches the sync flag for edges. The start edge records a start time, the last sync time
         * and the entry ids. The end edge makes a summary only with no error and a new, positive
         * lastSyncAt. A sync already running when the screen opened has startedAt at -1 and no
         * ids, so its summary has no seconds or added count.
         */
        void syncChanged() {
            boolean now = SourcesAdapter.refreshing;
            if (now && !wasRefreshing) {
                startedAt = SystemClock.elapsedRealtime(); syncAtBefore = SourcesAdapter.lastSyncAt;
                before = SourcesAdapter.data == null ? null : ids(SourcesAdapter.data);
                justFinished = false; done = null; a.handler.removeCallbacks(doneTimeout);
            }
            if (!now && wasRefreshing && SyncCard.errorCode() == 0 && SourcesAdapter.lastSyncAt > 0L
                    && SourcesAdapter.lastSyncAt != syncAtBefore) {
                done = new SyncCard.Done();
                // Rounded to whole seconds, but at least 1: 2.4s shows 2, 0.3s shows 1.
                if (startedAt >= 0L) done.seconds = (int) Math.max(1L, Math.round((SystemClock.elapsedRealtime() - startedAt) / 1000d));
                if (before != null && SourcesAdapter.data != null) {
                    // Counts ids that were not there before the sync; removed channels do not
                    // lower this.
                    int added = 0; for (PrivateSources.Entry entry : SourcesAdapter.data.entries.values()) if (!before.contains(entry.id)) added++;
                    done.added = added;
                }
                // Restarts the timer so only the latest summary's timeout is pending.
                justFinished = true; a.handler.removeCallbacks(doneTimeout); a.handler.postDelayed(doneTimeout, DONE_MS);
            }
            if (!now) startedAt = -1L;
            wasRefreshing = now;
            // Rebuilds rows only when the data object itself was replaced.
            if (shown != SourcesAdapter.data) rebuildRows();
            refresh();
        }
        /**
         * Bars read counts while drawing, so invalidate is enough to redraw them; the text lines
         * are set again.
         */
        void probeChanged() { for (String id : bars.keySet()) { bars.get(id).invalidate(); labels.get(id).setText(healthLine(id)); } refreshTools(); }
        /**
         * Brings every part of the screen up to date. Account reads "Signed out" when signed out,
         * a sign-in state when no email is known, or the masked email. Paired shows the device
         * model, cut to 40 characters, once a sync has finished. It wires focus last, since
         * enabled states may have changed.
         */
        void refresh() {
            boolean signedOut = SyncCard.signedOut(); PrivateSources data = SourcesAdapter.data;
            card.show(SyncCard.derive(justFinished), SyncCard.errorCode(), done); card.setContentDescription(syncValues());
            String email = a.accountEmail(); account.setText(signedOut ? "Signed out" : email.isEmpty() ? (a.isSignedIn() ? "Signed in" : "Not signed in") : mask(email));
            paired.setText(signedOut || SourcesAdapter.lastSyncAt <= 0L ? "Not paired" : Models.clean(Build.MODEL, 40));
            offline.setText(data == null ? "Not saved" : "Saved · encrypted"); guide.setText(SourcesPanel.guideData());
            phone.setVisibility(signedOut ? View.GONE : View.VISIBLE); refreshTools(); wireMain();
        }
        /**
         * Test and Build are disabled while signed out or locked, and focus moves to the card if
         * one of them held it; the diagnostics tool stays usable. The note shows, in order:
         * pairing, a tool message, testing progress, finished, paused, or nothing.
         */
        void refreshTools() {
            boolean off = SyncCard.signedOut() || SourcesAdapter.locked;
            for (TextView button : new TextView[] { testTool, buildTool }) { boolean focused = button.isFocused(); Ui.setEnabled(button, !off); if (focused && off) card.primary.requestFocus(); }
            testTool.setText(PrivateProber.active ? "Pause testing" : "Test channels now");
            toolsNote.setText(off ? "available after pairing" : toolMessage != null ? toolMessage
                    : PrivateProber.active ? "Testing " + Math.min(PrivateProber.completed + 1, PrivateProber.total) + " of " + PrivateProber.total
                    : PrivateProber.progress.startsWith("Finished") ? PrivateProber.completed + " checked"
                    : PrivateProber.progress.startsWith("Testing paused") ? "Paused on this network" : "");
        }
        void rebuildRows() {
            // Focus is saved only if it sits inside the list, since only list views are rebuilt.
            View focused = root.findFocus(); Object tag = focused == null ? null : focused.getTag(); boolean moveFocus = focused != null && MainActivity.isInside(focused, list);
            // Detaches the list from the old scroller, or from left when there was none, so it can
            // be added again below.
            shown = SourcesAdapter.data; bars.clear(); labels.clear(); list.removeAllViews(); if (listScroll != null) { left.removeView(listScroll); listScroll.removeAllViews(); listScroll = null; } else left.removeView(list);
            List<JSONObject> sources = shown == null ? new ArrayList<>() : new ArrayList<>(shown.sources.values());
            sources.sort(Comparator.comparingInt(item -> item.optInt("order")));
            for (JSONObject source : sources) list.addView(sourceRow(source), rowParams());
            if (sources.isEmpty()) { TextView empty = Ui.text(a, 13, 0xFFA9B3C2, false); empty.setText(!SyncCard.signedOut() && !SourcesAdapter.locked ? "No sources yet. Add one at channelry.example/app on your phone." : "Pair this TV to see your sources here."); list.addView(empty); }
            // More than three sources are wrapped in a scroller that fills the rest of the column.
            // Its padding and matching negative margins keep rows aligned while leaving room for
            // focus scale and rings.
            if (sources.size() > 3) {
                listScroll = new ScrollView(a); listScroll.setFocusable(false); listScroll.setSmoothScrollingEnabled(false); listScroll.setClipToPadding(false); Ui.fadeEdges(listScroll);
                int inset = Ui.dp(a, 14), vertical = Ui.dp(a, 6); listScroll.setPadding(inset, vertical, inset, vertical); listScroll.addView(list);
                LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1); scrollLp.setMargins(-inset, -vertical, -inset, -vertical); left.addView(listScroll, scrollLp);
            } else left.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Restores focus by the saved tag, a source id, or falls back to the card if that
            // source is gone.
            if (moveFocus) { View saved = tag == null ? null : list.findViewWithTag(tag); (saved == null ? card.primary : saved).requestFocus(); }
        }
        LinearLayout.LayoutParams rowParams() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 46)); lp.bottomMargin = Ui.dp(a, 5); return lp; }
        /**
         * Builds one source row: initials plate, name, channel count with "paused" when disabled,
         * health bar and line, and a chevron. The bar and line are stored by id so probeChanged
         * can update them. The content description is fixed when the row is built.
         */
        View sourceRow(JSONObject source) {
            String id = source.optString("id"), label = Models.clean(source.optString("label", "My source"), 100);
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), 0); row.setBackground(Ui.rowBackground(a, 0xFF131822, 0x14FFFFFF, 10));
            Ui.focusable(row, 10, 1.02f); row.setTag(id);
            TextView logo = Ui.display(a, 11, 0xFFFFFFFF); logo.setSingleLine(true); logo.setText(Ui.initialsOf(label)); logo.setGravity(Gravity.CENTER); logo.setBackground(Ui.logoPlate(a, label));
            row.addView(logo, new LinearLayout.LayoutParams(Ui.dp(a, 46), Ui.dp(a, 28)));
            LinearLayout texts = new LinearLayout(a); texts.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); textLp.setMarginStart(Ui.dp(a, 11)); row.addView(texts, textLp);
            TextView name = Ui.line(a, 13, 0xFFF5F7FB, true); name.setText(label); texts.addView(name);
            int count = 0; for (PrivateSources.Entry entry : shown.entries.values()) if (id.equals(entry.sourceId)) count++;
            TextView detail = Ui.line(a, 11, 0xFFA9B3C2, false); detail.setText(SyncCard.channels(count) + (source.optBoolean("enabled", true) ? "" : " · paused"));
            LinearLayout.LayoutParams detailLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); detailLp.topMargin = Ui.dp(a, 1); texts.addView(detail, detailLp);
            LinearLayout healthColumn = new LinearLayout(a); healthColumn.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams healthLp = new LinearLayout.LayoutParams(Ui.dp(a, HEALTH_W), ViewGroup.LayoutParams.WRAP_CONTENT); healthLp.setMarginStart(Ui.dp(a, 11)); row.addView(healthColumn, healthLp);
            HealthBar bar = new HealthBar(a, id); healthColumn.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, HEALTH_H))); bars.put(id, bar);
            TextView health = Ui.line(a, 11, 0xFFA9B3C2, false); health.setText(healthLine(id)); LinearLayout.LayoutParams healthTextLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            healthTextLp.topMargin = Ui.dp(a, 4); healthColumn.addView(health, healthTextLp); labels.put(id, health);
            ImageView chevron = Ui.icon(a, R.drawable.ic_chev, 0xFF7C8696); LinearLayout.LayoutParams chevronLp = new LinearLayout.LayoutParams(Ui.dp(a, 14), Ui.dp(a, 14));
            chevronLp.setMarginStart(Ui.dp(a, 11)); row.addView(chevron, chevronLp); row.setContentDescription(label + ", " + detail.getText() + ", " + health.getText());
            row.setOnClickListener(v -> sourceActions(a, id)); return row;
        }
        /**
         * Redoes the generic grid, then sets the links between columns. The visible card button
         * goes right to the first tool. Source row i goes right to tool i, clamped, and tool i
         * goes left to row i, clamped, or to the card when there are no rows. With 5 sources and 3
         * tools, rows 3 and 4 go right to the diagnostics tool.
         */
        void wireMain() {
            List<List<View>> rows = new ArrayList<>(); focusRows(root, rows); chain(rows); List<View> tools = new ArrayList<>(), items = new ArrayList<>();
            // Only tools that can currently take focus join the cross-links.
            for (TextView tool : new TextView[] { testTool, buildTool, diagnosticsTool }) if (tool.isFocusable()) tools.add(tool);
            for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).isFocusable()) items.add(list.getChildAt(i));
            View left = card.secondary.getVisibility() == View.VISIBLE ? card.secondary : card.primary;
            if (!tools.isEmpty()) left.setNextFocusRightId(tools.get(0).getId());
            for (int i = 0; i < items.size(); i++) if (!tools.isEmpty()) items.get(i).setNextFocusRightId(tools.get(Math.min(i, tools.size() - 1)).getId());
            for (int i = 0; i < tools.size(); i++) tools.get(i).setNextFocusLeftId((items.isEmpty() ? card.primary : items.get(Math.min(i, items.size() - 1))).getId());
        }
    }

    /**
     * Draws one source's health as a pill-shaped strip of up to four coloured segments.
     */
    static final class HealthBar extends View {
        final String source; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF rect = new RectF();
        HealthBar(MainActivity a, String source) { super(a); this.source = source; setContentDescription("Source health: working, offline, blocked and not checked"); }
        // Proportional segment widths with a minimum width per non-empty segment
        static float[] widths(int[] counts, float total, float density) {
            int sum = 0, nonEmpty = 0; for (int count : counts) { sum += count; if (count > 0) nonEmpty++; }
            float[] widths = new float[4]; if (sum == 0) return widths;
            // usable removes a 2dp gap between each pair of non-empty segments, and minimum is
            // 4dp, so a tiny share stays visible.
            float usable = total - density * 2f * Math.max(0, nonEmpty - 1), minimum = density * 4f, extra = 0f, spare = 0f;
            // With density 1, total 100 and counts {1, 0, 0, 99}: usable 98, the first segment
            // 0.98 rises to 4 (extra 3.02), and the last 97.02 becomes spare.
            for (int i = 0; i < 4; i++) if (counts[i] > 0) { widths[i] = usable * counts[i] / sum; if (widths[i] < minimum) { extra += minimum - widths[i]; widths[i] = minimum; } else spare += widths[i]; }
            // Takes the extra back from the segments above the minimum in proportion to size; in
            // the example, 97.02 becomes 94, so the widths again sum to 98.
            if (extra > 0f && spare > 0f) for (int i = 0; i < 4; i++) if (widths[i] > minimum) widths[i] -= extra * widths[i] / spare; return widths;
        }
        @Override protected void onDraw(Canvas canvas) {
            // Counts are taken afresh on each draw, in the order working, offline, blocked and not
            // checked.
            int[] counts = health(source); int[] colors = { 0xFF7FE0A0, 0xFFFF4967, 0xFFFFC24D, 0x29FFFFFF };
            float density = getResources().getDisplayMetrics().density, height = getHeight(), radius = height / 2f;
            float[] widths = widths(counts, getWidth(), density); float x = 0f; boolean any = false;
            // The radius is half the height, so each segment is a pill; x moves past each segment
            // plus a 2dp gap.
            for (int i = 0; i < 4; i++) if (widths[i] > 0f) { paint.setColor(colors[i]); rect.set(x, 0, x + widths[i], height); canvas.drawRoundRect(rect, radius, radius, paint); x += widths[i] + density * 2f; any = true; }
            // With no channels, draws the full-width faint track instead.
            if (!any) { paint.setColor(0x29FFFFFF); rect.set(0, 0, getWidth(), height); canvas.drawRoundRect(rect, radius, radius, paint); }
        }
    }
}
