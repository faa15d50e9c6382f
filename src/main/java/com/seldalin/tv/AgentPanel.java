/*
 * Shows a full-screen, scrollable confirmation panel for an agent proposal held in a JSON object
 * and hands the viewer's answer to a callback at most once. A proposal whose tool is the source
 * import gets editable credential fields and a rights checkbox; any other tool gets a summary of
 * the lineup change. Each open first closes the previous panel through the stored cancel runnable.
 * It then routes Cancel, Approve, the back key and close() into one decide function, which builds
 * the answer, clears the fields, removes the panel and calls the callback.
 */
package com.seldalin.tv;

import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Asks the viewer to approve or decline an agent's proposed lineup change or
 * source import, and reports the answer to the callback.
 */
final class AgentPanel {
    /**
     * Explicit refusal is kept apart from a dismissal made in code: DECLINE adds "declined" to the
     * answer, and CLOSE leaves only "approved": false.
     */
    private enum Decision {
        APPROVE,
        DECLINE,
        CLOSE
    }

    private final MainActivity activity;
    private View panel;
    /**
     * Set while a panel is waiting for an answer and cleared inside decide, so close() answers the
     * open proposal with CLOSE at most once.
     */
    private Runnable cancel;

    AgentPanel(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing when no panel is waiting, so it can be called at any time.
     */
    void close() {
        Runnable close = cancel;
        if (close != null) close.run();
    }

    void open(JSONObject proposal, Consumer<JSONObject> callback) {
        // Answers any earlier proposal with CLOSE before building the new panel, so the earlier
        // callback is not left waiting.
        close();
        MainActivity a = activity;
        // Any tool other than seldalin_import_source is shown as a lineup change.
        boolean sourceImport = "seldalin_import_source".equals(proposal.optString("tool"));
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(0xFF07090D);
        scroll.setFocusable(false);
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(Ui.dp(a, 100), Ui.dp(a, 36), Ui.dp(a, 100), Ui.dp(a, 48));
        scroll.addView(layout);
        Ui.noClip(scroll, layout);
        Ui.fadeEdges(scroll);

        SourcesPanel.text(a, layout, sourceImport ? "Import your source?" : "Approve agent lineup change?", 30);
        SourcesPanel.text(a, layout,
                sourceImport
                        ? "Your TV connects directly. Addresses and logins sync only inside your encrypted vault. Channel count is unknown until connected."
                        : proposal.optInt("count") + " affected channels. Nothing changes until you approve.", 20);
        SourcesPanel.text(a, layout,
                sourceImport
                        ? "DRAFT terms — pending Ontario lawyer review. SeldaLin is a player and organizer, not a source provider. Only add sources you own or have the right to use. Paid import access covers software, not content."
                        : "Action: " + Models.clean(proposal.optString("tool"), 80) + " · " + Models.clean(proposal.optString("group"), 80), 18);
        LinearLayout buttons = new LinearLayout(a);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Ui.noClip(buttons);
        TextView cancelButton = Ui.button(a, "Cancel", 20);
        TextView approve = Ui.button(a, "Approve", 20);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, Ui.dp(a, 56), 1));
        buttons.addView(approve, new LinearLayout.LayoutParams(0, Ui.dp(a, 56), 1));
        // Maps answer keys to their inputs in insertion order; the keys are "server" or "url",
        // then "username" and "password" for xtream, then "label".
        Map<String, EditText> credentials = new LinkedHashMap<>();
        CheckBox rights = new CheckBox(a);
        rights.setTextColor(0xFFF5F7FB);
        rights.setTextSize(19);
        if (sourceImport) {
            // The xtream kind asks for a server, username and password; every other kind asks only
            // for a playlist URL.
            boolean xtream = "xtream".equals(proposal.optString("kind"));
            String urlKey = xtream ? "server" : "url";
            String urlLabel = xtream ? "Service server URL" : "Playlist URL";
            field(a, layout, credentials, urlKey, urlLabel,
                    proposal.optString(xtream ? "server" : "url"), false);
            if (xtream) {
                field(a, layout, credentials, "username", "Service username",
                        proposal.optString("username"), false);
                field(a, layout, credentials, "password", "Service password",
                        proposal.optString("password"), true);
            }
            field(a, layout, credentials, "label", "Source name (optional)",
                    proposal.optString("label"), false);
            rights.setText("I own or have the right to use this source.");
            layout.addView(rights);
            // Approve starts disabled and follows the rights checkbox, so an import cannot be
            // approved until the viewer confirms their rights.
            approve.setEnabled(false);
            rights.setOnCheckedChangeListener((view, checked) -> approve.setEnabled(checked));
        }
        layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A one-element array gives the lambda a flag it can change. Once a first answer is given,
        // later clicks or back presses are ignored.
        final boolean[] answered = new boolean[1];
        Consumer<Decision> decide = decision -> {
            boolean approved = decision == Decision.APPROVE;
            if (answered[0]) return;
            answered[0] = true;
            // Clearing cancel before anything else means a later close() cannot answer this
            // proposal a second time.
            cancel = null;
            JSONObject answer = new JSONObject();
            try {
                answer.put("approved", approved);
                // For example, Approve on a lineup change gives {"approved":true}, Cancel gives
                // {"approved":false,"declined":true} and close() gives {"approved":false}.
                if (decision == Decision.DECLINE) answer.put("declined", true);
                if (approved && sourceImport) {
                    answer.put("rights_confirmed", rights.isChecked());
                    for (String key : credentials.keySet()) {
                        // Field text is copied into the answer here, before the fields are emptied
                        // below.
                        answer.put(key, credentials.get(key).getText().toString());
                    }
                }
            } catch (Exception ignored) {
            }
            // Empties every credential input, so typed passwords do not stay in the views after
            // the answer.
            for (EditText field : credentials.values()) field.setText("");
            // The activity's panel is closed only if it is still this one, so a panel shown since
            // then stays open.
            if (a.panel == scroll) a.closePanel();
            panel = null;
            callback.accept(answer);
        };
        cancel = () -> decide.accept(Decision.CLOSE);
        cancelButton.setOnClickListener(click -> decide.accept(Decision.DECLINE));
        approve.setOnClickListener(click -> {
            // Checks the rights checkbox again at click time, in addition to the enabled state,
            // before an import is approved.
            if (sourceImport && !rights.isChecked()) return;
            decide.accept(Decision.APPROVE);
        });
        panel = scroll;
        a.showPanel(scroll);
        // The back key is treated as an explicit decline and returns true.
        a.panelBack = () -> {
            decide.accept(Decision.DECLINE);
            return true;
        };
        // Focus starts on Cancel, so a stray OK press on the remote declines instead of approving.
        cancelButton.requestFocus();
    }

    private static void field(MainActivity activity, LinearLayout layout, Map<String, EditText> fields, String name,
            String label, String value, boolean password) {
        SourcesPanel.text(activity, layout, label, 18);
        EditText text = new EditText(activity);
        text.setTextSize(20);
        text.setTextColor(0xFFF5F7FB);
        text.setSingleLine(true);
        // The password variation masks the input, and other fields turn off suggestions; both are
        // combined with the plain text class.
        text.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT);
        // The URL and server fields accept up to 8192 characters, and every other field accepts up
        // to 512.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(("url".equals(name) || "server".equals(name)) ? 8192 : 512)});
        text.setText(value);
        // From API 26 on, each input and its descendants are excluded from autofill.
        if (Build.VERSION.SDK_INT >= 26) text.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 52)));
        fields.put(name, text);
    }
}
