/*
 * Builds a dimmed full-screen overlay with a centred card for one offered update version, then
 * moves it through idle, downloading, verifying, install-pending and failure states by changing
 * the text and visibility of its views. startUpdate passes the manifest and a shared cancel flag
 * to a background fetch and receives percentages through the activity handler. On success it
 * records the attempt, marks this panel as UpdateFlow.waiting and hands the APK to the installer.
 * Install results come back through installAnswered, either called directly or read once from
 * UpdateFlow.lastAnswer in the constructor. A global-layout listener derives the header, byte
 * count, hint and notes from whether the progress bar is visible, while busy and the static
 * waiting and shown slots decide whether later() cancels or closes.
 */
package com.seldalin.tv;

import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Modal overlay offering an app update: download, verification, install hand-off and
 *  recovery after a failed or refused install. */
final class UpdatePanel {
    private final MainActivity activity;
    private final UpdateManifest manifest;
    /**
     * When true the second button is hidden, except while it serves as Cancel during a download,
     * and the overline and body use the required wording; back still goes through later().
     */
    private final boolean required;
    final View view;
    final TextView title;
    final TextView body;
    final LinearLayout notes;
    final TextView status;
    /**
     * Written only by the layout listener, which fills and shows it while a download is showing.
     */
    TextView bytes;
    final ProgressBar progress;
    final TextView next;
    final TextView primary;
    final TextView secondary;
    final TextView tertiary;
    /** Set while the user was sent to allow installing from unknown sources. */
    boolean askedForPermission;
    /**
     * Set from the start of a download until its result arrives, and set again while an APK is
     * with the installer; startUpdate ignores taps while it is set, and later() reads it to choose
     * between cancelling and closing.
     */
    private boolean busy;
    /**
     * Shared with the background fetch so later() can ask a running download to stop; reset at
     * each start and read by fail() to tell a cancel apart from a real failure.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    UpdatePanel(MainActivity activity, UpdateManifest manifest, boolean required, int attempts) {
        this.activity = activity;
        this.manifest = manifest;
        this.required = required;
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xC7040508);
        root.setClickable(true); // Swallows clicks meant for the screen behind the card.
        root.setFocusable(false);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.surface(activity, 0xFF131822, 0x29FFFFFF, 18f));
        card.setElevation(Ui.dp(activity, 24f));
        card.setPadding(Ui.dp(activity, 32f), Ui.dp(activity, 28f),
                Ui.dp(activity, 32f), Ui.dp(activity, 28f));
        root.addView(card, new FrameLayout.LayoutParams(Ui.dp(activity, 520f),
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Header row: logo mark beside the overline, title and body text.
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo_mark);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new LinearLayout.LayoutParams(Ui.dp(activity, 48f),
                Ui.dp(activity, 48f)));
        LinearLayout headerText = new LinearLayout(activity);
        headerText.setOrientation(LinearLayout.VERTICAL);
        // The idle overline and title are kept so the layout listener can switch back to them
        // after a download.
        String idleOver = activity.getString(required ? R.string.update_over_required : R.string.update_over);
        String idleTitle = activity.getString(R.string.update_title, manifest.versionName);
        TextView over = Ui.overline(activity, idleOver, 0xFF7FE0A0);
        headerText.addView(over);
        title = Ui.display(activity, 23f, 0xFFF5F7FB);
        title.setLetterSpacing(0);
        title.setText(activity.getString(R.string.update_title, manifest.versionName));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = Ui.dp(activity, 6f);
        headerText.addView(title, titleLp);
        body = Ui.text(activity, 13f, 0xFFA9B3C2, false);
        // Sizes of 100000 or more become megabyte text with one decimal in US format, so 23456789
        // gives "23.5 MB"; smaller sizes leave the size out of the body entirely.
        String size = manifest.size >= 100000
                ? String.format(Locale.US, "%.1f MB", manifest.size / 1_000_000d) : "";
        // Required updates append the size as its own sentence; optional ones pass the installed
        // version name plus either the size followed by a separator or an empty string into the
        // body format.
        String bodyIntro = required
                ? activity.getString(R.string.update_required) + (size.isEmpty() ? "" : " " + size + ".")
                : activity.getString(R.string.update_body, UpdateFlow.installedName(activity),
                        size.isEmpty() ? "" : size + " · ");
        body.setText(bodyIntro);
        body.setMaxLines(8);
        body.setLineSpacing(0, 1.07438f);
        body.setPadding(0, Ui.dp(activity, 3f), 0, 0);
        headerText.addView(body);
        LinearLayout.LayoutParams headerTextLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headerTextLp.setMarginStart(Ui.dp(activity, 14f));
        header.addView(headerText, headerTextLp);
        card.addView(header);
        // What's-new checklist built from the manifest notes: at most five non-empty lines,
        // leading bullet marks stripped; hidden when there are none.
        notes = new LinearLayout(activity);
        notes.setOrientation(LinearLayout.VERTICAL);
        notes.setBackground(Ui.surface(activity, 0xFF1A2130, 0, 10f));
        notes.setPadding(Ui.dp(activity, 14f), Ui.dp(activity, 10f),
                Ui.dp(activity, 14f), Ui.dp(activity, 12f));
        TextView notesHead = Ui.overline(activity, activity.getString(R.string.update_whats_new),
                0xFFA9B3C2);
        notesHead.setPadding(0, 0, 0, Ui.dp(activity, 3f));
        notes.addView(notesHead);
        int noteCap = 5;
        int noteCount = 0;
        // Each line is trimmed and loses one leading -, * or • with the spaces after it, so "-
        // Faster start" becomes "Faster start" and blank lines are skipped. After five rows any
        // later lines are passed over.
        for (String raw : manifest.notes.split("\n")) {
            String noteText = raw.trim().replaceFirst("^[-*•]\\s*", "");
            if (noteText.isEmpty() || noteCount == noteCap) {
                continue;
            }
            noteCount++;
            LinearLayout noteRow = new LinearLayout(activity);
            noteRow.setPadding(0, Ui.dp(activity, 5f), 0, 0);
            LinearLayout.LayoutParams checkLp = new LinearLayout.LayoutParams(
                    Ui.dp(activity, 14f), Ui.dp(activity, 14f));
            checkLp.setMargins(0, Ui.dp(activity, 2f), Ui.dp(activity, 7f), 0);
            noteRow.addView(Ui.icon(activity, R.drawable.ic_check, 0xFF7FE0A0), checkLp);
            TextView noteLabel = Ui.text(activity, 13f, 0xFFF5F7FB, false);
            noteLabel.setText(noteText);
            noteLabel.setMaxLines(2);
            noteLabel.setEllipsize(TextUtils.TruncateAt.END);
            noteRow.addView(noteLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            notes.addView(noteRow);
        }
        // The heading is child 0, so the notes box has more than one child exactly when a row was
        // added; the layout listener relies on this count.
        notes.setVisibility(noteCount == 0 ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams notesLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        notesLp.topMargin = Ui.dp(activity, 13f);
        card.addView(notes, notesLp);
        // Status copy with the downloaded-bytes count beside it.
        status = Ui.display(activity, 16f, 0xFFF5F7FB);
        status.setLineSpacing(0, 1.07438f);
        status.setVisibility(View.GONE);
        status.setPadding(0, Ui.dp(activity, 20f), 0, 0);
        LinearLayout statusRow = new LinearLayout(activity);
        statusRow.setGravity(Gravity.BOTTOM);
        statusRow.addView(status, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bytes = Ui.line(activity, 13f, 0xFFA9B3C2, false);
        bytes.setVisibility(View.GONE);
        statusRow.addView(bytes);
        card.addView(statusRow);
        // Determinate progress bar: gradient fill clipped over a translucent rounded track.
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is on a 0–100 scale: fetch callbacks report percentages and verification forces
        // 100.
        progress.setMax(100);
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xFF7FE0A0, 0xFF62E6FF});
        fill.setCornerRadius(Ui.dpf(activity, 3.5f));
        LayerDrawable progressBar = new LayerDrawable(
                new Drawable[]{
                        Ui.round(0x29FFFFFF, Ui.dpf(activity, 3.5f)),
                        new ClipDrawable(fill, Gravity.START,
                                ClipDrawable.HORIZONTAL)});
        // These ids let ProgressBar find the track and the clip layer, whose level it sets from
        // the progress so the gradient fills from the start edge.
        progressBar.setId(0, android.R.id.background);
        progressBar.setId(1, android.R.id.progress);
        progress.setProgressDrawable(progressBar);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 7f));
        progressLp.topMargin = Ui.dp(activity, 7f);
        card.addView(progress, progressLp);
        next = Ui.text(activity, 13f, 0xFFA9B3C2, false);
        next.setText(R.string.update_next_step);
        next.setVisibility(View.GONE);
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nextLp.topMargin = Ui.dp(activity, 8f);
        card.addView(next, nextLp);
        // Keeps the hint, header, byte count and notes in step with whether the progress bar
        // is showing; views are only written when their state actually changes. It listens only
        // while the bar is in a window, so a closed panel leaves the window's observer.
        ViewTreeObserver.OnGlobalLayoutListener sync = () -> {
            // Every value below follows from this one flag, so startUpdate, fail and
            // installAnswered only need to show or hide the bar.
            boolean downloading = progress.getVisibility() == View.VISIBLE;
            if (next.getVisibility() == View.VISIBLE != downloading) {
                next.setVisibility(downloading ? View.VISIBLE : View.GONE);
            }
            String targetOver = downloading
                    ? activity.getString(R.string.update_over_busy) : idleOver;
            if (!targetOver.contentEquals(over.getText())) {
                over.setText(targetOver);
            }
            String busyTitle = activity.getString(R.string.update_title_busy, manifest.versionName);
            // The title is swapped only when it holds exactly the idle or busy text, so a title
            // set by showUnknownSources is left alone; permissionMaybeChanged restores the idle
            // title so this toggle works again.
            if (downloading && idleTitle.contentEquals(title.getText())) {
                title.setText(busyTitle);
            } else if (!downloading && busyTitle.contentEquals(title.getText())) {
                title.setText(idleTitle);
            }
            // Downloaded megabytes are derived from the shown percentage.
            String downloaded = downloading && manifest.size >= 100000
                    ? activity.getString(R.string.update_bytes,
                    String.format(Locale.US, "%.1f", manifest.size * (progress.getProgress() / 100d) / 1_000_000d),
                    String.format(Locale.US, "%.1f", manifest.size / 1_000_000d)) : "";
            if (!downloaded.contentEquals(bytes.getText())) {
                bytes.setText(downloaded);
            }
            int showBytes = downloaded.isEmpty() ? View.GONE : View.VISIBLE;
            if (bytes.getVisibility() != showBytes) {
                bytes.setVisibility(showBytes);
            }
            // The checklist shows only while idle with no status copy and at least one note.
            boolean showNotes = !downloading && notes.getChildCount() > 1
                    && status.getVisibility() != View.VISIBLE;
            if ((notes.getVisibility() == View.VISIBLE) != showNotes) {
                notes.setVisibility(showNotes ? View.VISIBLE : View.GONE);
            }
        };
        // Registering on attach also covers the panel being built before it is added to a window.
        progress.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { v.getViewTreeObserver().addOnGlobalLayoutListener(sync); }
            @Override public void onViewDetachedFromWindow(View v) { v.getViewTreeObserver().removeOnGlobalLayoutListener(sync); }
        });
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Ui.noClip(root, card, buttons);
        buttons.setPadding(0, Ui.dp(activity, 18f), 0, 0);
        primary = Ui.button(activity, activity.getString(R.string.update_now));
        Ui.setIcon(primary, R.drawable.ic_down, 16f);
        primary.setOnClickListener(v -> startUpdate());
        buttons.addView(primary, btn());
        secondary = Ui.button(activity, activity.getString(R.string.update_later));
        // Taps go through later(), which only cancels while a download runs; that matches the
        // Cancel label startUpdate gives this button then.
        secondary.setOnClickListener(v -> later());
        secondary.setVisibility(required ? View.GONE : View.VISIBLE);
        buttons.addView(secondary, btn());
        // Gets a click handler only when installAnswered or showUnknownSources shows it.
        tertiary = Ui.button(activity, activity.getString(R.string.update_open_settings));
        tertiary.setVisibility(View.GONE);
        buttons.addView(tertiary, btn());
        card.addView(buttons);
        view = root;
        // The activity routes back presses to onBack, which acts like later.
        activity.panelBack = this::onBack;
        // Focus is requested in a posted task rather than at once, while the panel is still being
        // built.
        primary.post(primary::requestFocus);
        // An install result that arrived before this panel existed is shown right away.
        int[] answer = UpdateFlow.lastAnswer;
        UpdateFlow.lastAnswer = null;
        if (answer != null) {
            installAnswered(answer[0], answer[1]);
        } else if (attempts > 0) {
            // An earlier attempt did not finish: offer a retry with the failure copy.
            primary.setText(R.string.update_try_again);
            // With two or more attempts the fallback guidance is appended on its own line.
            showStatus(activity.getString(R.string.update_last_failed) + fallback(attempts));
        }
    }

    UpdatePanel(MainActivity activity, UpdateManifest manifest, boolean required) {
        this(activity, manifest, required, 0);
    }

    /** Extra guidance appended from the second failed attempt on. */
    private String fallback(int attempts) {
        // One attempt gives an empty string; two or more give a newline followed by the fallback
        // text.
        return attempts >= 2 ? "\n" + activity.getString(R.string.update_fallback) : "";
    }

    private void showStatus(String text) {
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    /** Shows why an install did not finish and offers a retry; when installing from unknown
     *  sources is not allowed, also links to that setting. */
    void installAnswered(int sessionId, int status) {
        // Inside this method `status` is the installer's int result, and the status TextView is
        // reached only through showStatus. Clearing busy first lets a retry tap start a new
        // download.
        busy = false;
        progress.setVisibility(View.GONE);
        // The stored count counts only for this manifest's version and is floored at 1. A stored
        // count of 0 and a different stored version both give 1, so the fallback text needs two
        // recorded attempts.
        int failed = Math.max(1, activity.state.updateAttemptCode() == manifest.versionCode
                ? activity.state.updateAttemptCount() : 1);
        String message;
        boolean openSettings = false;
        // Specific non-zero results get their own copy, any other non-zero result is shown with
        // its number, and 0 is split by whether installing from unknown sources is currently
        // allowed.
        if (status == -7 || status == -103) {
            message = activity.getString(R.string.update_install_conflict);
        } else if (status == -4) {
            message = activity.getString(R.string.update_install_storage);
        } else if (status != 0) {
            message = activity.getString(R.string.update_install_refused, status);
        } else if (!UpdateInstaller.canInstall(activity)) {
            message = activity.getString(UpdateInstaller.unknownSourcesHelp(activity));
            // Marks the permission step so permissionMaybeChanged can restore the install action
            // once the setting is granted.
            askedForPermission = true;
            openSettings = true;
        } else {
            message = activity.getString(R.string.update_install_cancelled);
        }
        Log.i("StreamApp", "update install not finished: result " + sessionId + "/" + status
                + ", try " + failed);
        showStatus(message + fallback(failed));
        primary.setText(R.string.update_try_again);
        primary.setVisibility(View.VISIBLE);
        secondary.setText(R.string.update_later);
        secondary.setVisibility(required ? View.GONE : View.VISIBLE);
        // The settings button appears only when the installer supplies an intent for that screen.
        Intent settings = openSettings ? UpdateInstaller.unknownSourcesSettings(activity) : null;
        tertiary.setVisibility(settings == null ? View.GONE : View.VISIBLE);
        if (settings != null) {
            tertiary.setOnClickListener(v -> {
                try {
                    activity.startActivity(settings);
                } catch (RuntimeException ignored) {
                    // The settings screen could not be opened: hide the button.
                    tertiary.setVisibility(View.GONE);
                }
            });
        }
        primary.requestFocus();
    }

    /**
     * Returns a new LayoutParams on each call, since one params object belongs to one view: a
     * fixed 36dp height and a 14dp end margin between buttons.
     */
    private LinearLayout.LayoutParams btn() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 36f));
        lp.setMarginEnd(Ui.dp(activity, 14f));
        return lp;
    }

    /** Closes the panel and remembers this version as postponed. While a download runs
     *  (and no install is pending) it only cancels the download. */
    void later() {
        // During a download busy is set and waiting is another value, so the call only signals the
        // background fetch, and fail() then restores the buttons. Once the APK is with the
        // installer, waiting is this panel and the call closes it.
        if (busy && UpdateFlow.waiting != this) {
            cancelled.set(true); // asks the running download to stop
            return;
        }
        // Each static slot is cleared only when it refers to this panel, so a slot holding another
        // panel is untouched.
        if (UpdateFlow.waiting == this) {
            UpdateFlow.waiting = null;
        }
        if (UpdateFlow.shown == this) {
            UpdateFlow.shown = null;
        }
        // The postponed version is stored on every closing path, back included.
        activity.state.setUpdateLaterCode(manifest.versionCode);
        activity.closePanel();
    }

    /** Back behaves like "later". */
    boolean onBack() {
        later();
        return true;
    }

    /** Downloads and verifies the update in the background, then hands the APK to the
     *  installer. Asks for the unknown-sources permission first when it is missing. */
    void startUpdate() {
        // Also ignores taps while an install is pending, because busy stays set then.
        if (busy) {
            return;
        }
        // Without install permission nothing is downloaded; the panel switches to the
        // unknown-sources explanation instead.
        if (!UpdateInstaller.canInstall(activity)) {
            showUnknownSources();
            return;
        }
        busy = true;
        // The flag is reset so a cancel from an earlier download does not stop this one.
        cancelled.set(false);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        status.setVisibility(View.VISIBLE);
        status.setText(activity.getString(R.string.update_downloading, 0));
        primary.setVisibility(View.GONE);
        tertiary.setVisibility(View.GONE);
        secondary.setText(R.string.update_cancel);
        secondary.setVisibility(View.VISIBLE);
        // The primary button just left the layout; focus the cancel button instead.
        secondary.requestFocus();
        // A negative progress value means the download finished and verification runs.
        Bg.run(() -> UpdateInstaller.fetchAndVerify(activity, manifest, cancelled,
                percent -> activity.handler.post(() -> {
                    if (percent < 0) {
                        status.setText(R.string.update_verifying);
                        progress.setProgress(100);
                    } else {
                        progress.setProgress(percent);
                        status.setText(activity.getString(R.string.update_downloading, percent));
                    }
                })),
                (apk, error) -> {
                    // busy is cleared before the result is checked, so the failure path leaves the
                    // panel ready for a retry.
                    busy = false;
                    if (error != null || apk == null) {
                        fail(error);
                        return;
                    }
                    status.setText(R.string.update_install);
                    progress.setVisibility(View.GONE);
                    try {
                        // The attempt is recorded and the postponed version cleared before
                        // installing, so installAnswered and fail can count attempts for this
                        // version.
                        activity.state.recordUpdateAttempt(manifest.versionCode);
                        activity.state.setUpdateLaterCode(0);
                        // With waiting pointing here and busy set again, later() closes instead of
                        // cancelling, and startUpdate ignores taps until an install result
                        // arrives.
                        UpdateFlow.waiting = this;
                        busy = true;
                        UpdateInstaller.install(activity, apk);
                    } catch (UpdateInstaller.UpdateException installError) {
                        // When the hand-off throws, both marks are undone before the failure is
                        // shown.
                        busy = false;
                        UpdateFlow.waiting = null;
                        fail(installError);
                    }
                });
    }

    private void fail(Exception error) {
        progress.setVisibility(View.GONE);
        // A null error, or any exception that is not an UpdateException, counts as a network
        // failure.
        UpdateInstaller.Failure kind = error instanceof UpdateInstaller.UpdateException
                ? ((UpdateInstaller.UpdateException) error).failure
                : UpdateInstaller.Failure.NETWORK;
        // The flag is set only by a later() call made during this download.
        if (cancelled.get()) {
            status.setVisibility(View.GONE); // Cancel is its own answer; no redundant status line.
        } else {
            status.setText(kind == UpdateInstaller.Failure.HASH ? R.string.update_failed_hash
                            : kind == UpdateInstaller.Failure.PACKAGE ? R.string.update_failed_package
                            : kind == UpdateInstaller.Failure.INSTALLER
                                    ? R.string.update_failed_installer : R.string.update_failed_network);
            status.setVisibility(View.VISIBLE);
            // Attempts only count for the version this panel offers.
            int count = activity.state.updateAttemptCode() == manifest.versionCode
                    ? activity.state.updateAttemptCount() : 0;
            // Unlike installAnswered, there is no floor of 1: the fallback needs two recorded
            // attempts for this version and is never added for installer failures.
            if (count >= 2 && kind != UpdateInstaller.Failure.INSTALLER) {
                status.append(fallback(count));
            }
        }
        primary.setText(R.string.update_now);
        primary.setVisibility(View.VISIBLE);
        secondary.setText(R.string.update_later);
        secondary.setVisibility(required ? View.GONE : View.VISIBLE);
        primary.requestFocus();
    }

    /** Restores the install action once installing from unknown sources has been allowed.
     *  No-op while no permission step is pending. */
    void permissionMaybeChanged() {
        // Acts only when the panel sent the user to the permission step, nothing is running and
        // installing is now allowed.
        if (!askedForPermission || busy || !UpdateInstaller.canInstall(activity)) {
            return;
        }
        askedForPermission = false;
        // Restoring the exact idle title lets the layout listener switch it again during the next
        // download.
        title.setText(activity.getString(R.string.update_title, manifest.versionName));
        body.setText(R.string.update_allowed_now);
        tertiary.setVisibility(View.GONE);
        primary.setText(R.string.update_now);
        primary.setVisibility(View.VISIBLE);
        primary.requestFocus();
        // Retry after layout in case the immediate request did not take focus.
        primary.post(() -> {
            if (primary.isShown() && !primary.isFocused()) {
                primary.requestFocusFromTouch();
            }
        });
    }

    /** Explains how to allow installing from unknown sources and links to that setting
     *  when one is available. */
    private void showUnknownSources() {
        // Set before the explanation so permissionMaybeChanged can later restore the install
        // action.
        askedForPermission = true;
        title.setText(R.string.update_unknown_sources_title);
        body.setText(UpdateInstaller.unknownSourcesHelp(activity));
        Intent settings = UpdateInstaller.unknownSourcesSettings(activity);
        // When no settings intent exists, the help text stands alone and focus stays where it was.
        if (settings != null) {
            tertiary.setVisibility(View.VISIBLE);
            tertiary.setOnClickListener(v -> {
                try {
                    activity.startActivity(settings);
                } catch (RuntimeException ignored) {
                    // The settings screen could not be opened: hide the button.
                    tertiary.setVisibility(View.GONE);
                }
            });
            tertiary.requestFocus();
        }
    }
}
