/*
 * Builds and repaints a channel-sync status card. The constructor lays out a horizontal row: a
 * custom-drawn Ring, then a vertical column holding an overline and error chip, a one-line title,
 * two copy lines, a progress block (bar plus four StepDots), a flexible spacer and an action row.
 * show repaints all of it for one State. derive, errorCode and confirming read static fields of
 * SourcesAdapter to choose that state, and errorCopy supplies the error wording. Button clicks go
 * through primaryAction and secondaryAction, which every show call reassigns, and these in turn
 * run callbacks the owner assigns.
 */
package com.seldalin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The sync panel: one rounded card that shows the idle, syncing, done
 * and error states of a channel sync, with a status ring, a headline,
 * two lines of copy, a step ladder while syncing and up to two actions.
 */
final class SyncCard extends LinearLayout {

    /** The state drives every treatment below. */
    enum State { IDLE, SYNCING, DONE, ERROR }

    static final int HEIGHT_DP = 176;
    /**
     * Prefix that confirming() looks for at the start of SourcesAdapter.status; while a sync runs,
     * a match switches the ladder and title to the saving phase.
     */
    static final String RECEIVED = "Channels received";
    /**
     * Starting title size, and the numerator in setTitle's shrink formula.
     */
    static final float TITLE_SP = 22.0F;
    static final int WIDTH_DP = 505;
    /**
     * Index order ties each label to its dot. The array length sizes both arrays. show splits the
     * steps as the first three versus the rest (i < 3), so adding or removing a step changes which
     * dots light up.
     */
    static final String[] STEPS = { "Download", "Unlock", "Unpack", "Save" };

    final Ring ring;
    final TextView chip;
    final TextView title;
    final TextView line1;
    final TextView line2;
    final TextView over;
    final LinearLayout progress;
    final Ui.Bar bar;
    /**
     * Parallel to stepLabels, both indexed like STEPS.
     */
    final StepDot[] dots = new StepDot[STEPS.length];
    final TextView[] stepLabels = new TextView[STEPS.length];
    final LinearLayout actions;
    final TextView primary;
    final TextView secondary;
    final TextView note;

    /**
     * Assigned by the owner after construction and allowed to stay null: the wrappers built by
     * show read them only when a button is clicked, so assigning one later still takes effect.
     */
    Runnable onSync;
    Runnable onUpdate;
    Runnable onDiagnostics;
    Runnable onClose;
    Runnable onGuide;

    /**
     * Replaced on every show call and read by the click listeners at click time, so no listener
     * has to be rebound; null makes the button do nothing.
     */
    private Runnable primaryAction;
    private Runnable secondaryAction;
    State state;
    /**
     * Holds the shown error code only in ERROR; show stores 0 for every other state.
     */
    int code;

    /** Replaces the alpha byte of a colour with {@code a} (0..255). */
    static int alpha(int rgb, int a) {
        // For example, alpha(0xFFFF4967, 0x99) keeps the low 24 bits and yields 0x99FF4967.
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    SyncCard(Context ctx) {
        super(ctx);
        setOrientation(LinearLayout.HORIZONTAL);
        // The bottom padding set here is overwritten by show: 10dp in ERROR and 18dp otherwise.
        setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 16), Ui.dp(ctx, 20), Ui.dp(ctx, 18));
        Ui.noClip(this);

        ring = new Ring(ctx);
        // Ring draws its stroke and glyph in density-scaled pixels, so changing this 66dp square
        // resizes the circle but not the glyph.
        LinearLayout.LayoutParams rlp = new LayoutParams(Ui.dp(ctx, 66), Ui.dp(ctx, 66));
        rlp.setMarginEnd(Ui.dp(ctx, 18));
        addView(ring, rlp);

        LinearLayout copy = new LinearLayout(ctx);
        copy.setOrientation(LinearLayout.VERTICAL);
        Ui.noClip(copy);
        // Zero width with weight 1 makes the copy column take all width left after the ring and
        // its 18dp margin.
        addView(copy, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        over = Ui.overline(ctx, "", 0xFF7FE0A0);
        head.addView(over, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        chip = Ui.line(ctx, 11, 0xFFF5F7FB, true);
        chip.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        chip.setLetterSpacing(0.04f);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(Ui.dp(ctx, 9), 0, Ui.dp(ctx, 9), 0);
        // A transparent fill with only a translucent 1dp outline; the chip is visible only in
        // ERROR, where show sets its text.
        GradientDrawable cb = Ui.round(0x00000000, Ui.dpf(ctx, 4));
        cb.setStroke(Ui.dp(ctx, 1), alpha(0xFFFF4967, 0x99));
        chip.setBackground(cb);
        LayoutParams clp = new LayoutParams(LayoutParams.WRAP_CONTENT, Ui.dp(ctx, 18));
        clp.setMarginStart(Ui.dp(ctx, 7));
        head.addView(chip, clp);
        copy.addView(head, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
 
        title = Ui.display(ctx, TITLE_SP, 0xFFF5F7FB);
        // Kept to one line; setTitle shrinks the text size instead of wrapping.
        title.setSingleLine(true);

        copy.addView(title, top(ctx, 3));

        line1 = Ui.text(ctx, 13, 0xFFA9B3C2, false);
        line1.setMaxLines(2);
        line1.setLineSpacing(0, 1.14f);
        copy.addView(line1, top(ctx, 3));

        line2 = Ui.text(ctx, 13, 0xFFA9B3C2, false);
        line2.setMaxLines(1);
        copy.addView(line2, top(ctx, 3));

        // Progress: an indeterminate bar above the numbered step ladder.
        progress = new LinearLayout(ctx);
        progress.setOrientation(LinearLayout.VERTICAL);
        bar = new Ui.Bar(ctx, true);
        // Made indeterminate here and again on every SYNCING pass of show.
        bar.setIndeterminate();
        LayoutParams blp = new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(ctx, 6));
        blp.topMargin = Ui.dp(ctx, 11);
        progress.addView(bar, blp);

        LinearLayout stages = new LinearLayout(ctx);
        stages.setGravity(Gravity.CENTER_VERTICAL);
        // Each dot is numbered from 1. Only dots after the first get a start margin, so the ladder
        // sits flush with the column edge.
        for (int i = 0; i < STEPS.length; i++) {
            dots[i] = new StepDot(ctx, i + 1);
            LayoutParams dlp = new LayoutParams(Ui.dp(ctx, 18), Ui.dp(ctx, 18));
            if (i > 0) dlp.setMarginStart(Ui.dp(ctx, 13));
            stages.addView(dots[i], dlp);
            stepLabels[i] = Ui.line(ctx, 12, 0xFF7C8696, true);
            stepLabels[i].setText(STEPS[i]);
            LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.setMarginStart(Ui.dp(ctx, 5));
            stages.addView(stepLabels[i], llp);
        }
        LayoutParams slp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        slp.topMargin = Ui.dp(ctx, 10);
        progress.addView(stages, slp);
        copy.addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Spacer pushes the action row to the foot of the panel.
        copy.addView(new View(ctx), new LayoutParams(0, 0, 1f));

        actions = new LinearLayout(ctx);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        Ui.noClip(actions);  
        // The label is only a placeholder; show sets the real label and icon for every state.
        primary = ringed(Ui.button(ctx, "Sync now"));
        // The listener reads primaryAction when clicked rather than capturing it, so show can swap
        // actions freely.
        primary.setOnClickListener(v -> { if (primaryAction != null) primaryAction.run(); });
        actions.addView(primary, new LayoutParams(LayoutParams.WRAP_CONTENT, Ui.dp(ctx, 36)));
        secondary = ringed(Ui.button(ctx, ""));
        secondary.setOnClickListener(v -> { if (secondaryAction != null) secondaryAction.run(); });
        LayoutParams xlp = new LayoutParams(LayoutParams.WRAP_CONTENT, Ui.dp(ctx, 36));
        xlp.setMarginStart(Ui.dp(ctx, 14));
        actions.addView(secondary, xlp);
        // Shown only while syncing, in place of the secondary button; zero width with weight 1
        // lets it fill the rest of the row.
        note = Ui.text(ctx, 11, 0xFFA9B3C2, false);
        note.setMaxLines(2);
        note.setText("Sync keeps going if you leave this screen.");
        LayoutParams nlp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        nlp.setMarginStart(Ui.dp(ctx, 14));

        actions.addView(note, nlp);
        copy.addView(actions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Open on whatever the adapter currently reports.
        show(derive(false), signedOut() ? 401 : (SourcesAdapter.locked ? 461 : SourcesAdapter.lastError), null);
    }

    /** Whether this TV lost its sign-in (or its key without being asked for one). */
    static boolean signedOut() {
        // A 401 from the adapter counts, and so does a locked adapter that is not asking for a
        // key. A locked adapter that does want a key is not signed out and maps to 461 in
        // errorCode instead.
        return SourcesAdapter.lastError == 401
                || (SourcesAdapter.locked && !SourcesAdapter.keyNeeded);
    }

    /** The error code the panel shows for the adapter's current state, 0 for none. */
    static int errorCode() {
        // Precedence: signed out gives 401, else locked gives 461, else the adapter's lastError
        // passes through (0 meaning no error).
        return signedOut() ? 401
                : SourcesAdapter.locked ? 461
                : SourcesAdapter.lastError;
    }

    /**
     * The state to show, read from the adapter's current values. DONE is only
     * returned when {@code justFinished} is set and a sync has completed.
     */
    static State derive(boolean justFinished) {
        // Checked first, so a retry shows SYNCING even while the previous lastError is still set.
        if (SourcesAdapter.refreshing) return State.SYNCING;
        if (errorCode() != 0) return State.ERROR;
        // A finished sync without justFinished falls through to IDLE, which shows the "Up to date"
        // variant.
        if (justFinished && SourcesAdapter.lastSyncAt > 0) return State.DONE;
        return State.IDLE;
    }

    /** True while a running sync has received its channels and is saving them. */
    static boolean confirming() {
        // The null check keeps startsWith from running on a missing status.
        return SourcesAdapter.refreshing && SourcesAdapter.status != null
                && SourcesAdapter.status.startsWith(RECEIVED);
    }

    /** Title, explanation and primary button label for an error code. */
    static String[] errorCopy(int code) {
        // Any code without a case, including 0, falls to the default copy. show picks the primary
        // icon and action from the prefix of the third element ("Pair", "Check"), so rewording a
        // label changes behaviour.
        switch (code) {
            case 401:
                return new String[] { "This TV was signed out",
                        "Pair the TV with your phone again. Your sources stay safe in your account.", "Pair this TV" };
            case 460:
                return new String[] { "Download didn\u2019t finish",
                        "Check the TV\u2019s internet connection, then try again.", "Try again" };
            case 461:
            case 462:
                return new String[] { "This TV can\u2019t unlock your sources",
                        "Pair the TV with your phone again to hand it the right key.", "Pair this TV" };
            case 463:
                return new String[] { "This TV\u2019s web component is too old",
                        "Update \u201cAndroid System WebView\u201d in the TV\u2019s app store, then try again.",
                        "Try again" };
            case 464:
                return new String[] { "Your sources couldn\u2019t be unpacked",
                        "Update SeldaLin on this TV, then try again.", "Check for update" };
            case 465:
                return new String[] { "Channels arrived, confirmation didn\u2019t",
                        "Try again so your phone shows this TV as up to date.", "Try again" };
            default:
                return new String[] { "Sync didn\u2019t finish",
                        "Try again. If it keeps happening, send diagnostics.", "Try again" };
        }
    }

    static String secondaryLabel(int code) {
        // Only 401 gets "Not now", which show wires to the close callback; every other code offers
        // diagnostics.
        return code == 401 ? "Not now" : "Send diagnostics";
    }

    /** Ring states: OK is green, NEUTRAL grey, SPIN the purple syncing arc, BAD the red failure fill. */
    static final class Ring extends View {
        static final int OK = 0, NEUTRAL = 1, SPIN = 2, BAD = 3;
        /**
         * Starts at -1 so the first set call always passes the equality check and loads a glyph.
         */
        private int mode = -1;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private Drawable icon; 
        Ring(Context ctx) { super(ctx); }

        void set(int m) {
            // Skipping a repeat keeps show from reloading and retinting the drawable on every
            // refresh.
            if (m == mode) return;
            mode = m;
            // OK gets the check, BAD the alert, and NEUTRAL and SPIN share the refresh glyph.
            // mutate() gives this view its own drawable state, so the tint does not leak to other
            // users of the resource.
            int glyph = m == OK ? R.drawable.ic_check : m == BAD ? R.drawable.ic_alert : R.drawable.ic_refresh;
            icon = getContext().getDrawable(glyph).mutate();
            icon.setTint(m == OK ? 0xFF7FE0A0 :
                    m == BAD ? 0xFFFF4967 :
                    m == SPIN ? 0xFF62E6FF : 0xFFA9B3C2);
            invalidate();
        }

        int mode() {
            return mode;
        }

        @Override protected void onDraw(Canvas canvas) {
            // Sizes are multiplied by density, so stroke and glyph are fixed in dp whatever the
            // view size.
            float w = getWidth(), h = getHeight(), d = getResources().getDisplayMetrics().density;
            if (mode == BAD) {
                 paint.setStyle(Paint.Style.FILL); 
                 paint.setColor(alpha(0xFFFF4967, 0x29));
                 canvas.drawOval(0, 0, w, h, paint);
            } else {
                // The stroke is 5dp while spinning and 4dp otherwise. The rect is inset by half
                // the stroke so the stroke stays inside the view: at density 2, s is 10px and the
                // oval runs from 5 to w-5.
                float s = (mode == SPIN ? 5 : 4) * d;
                paint.setStyle(Paint.Style.STROKE); 
                paint.setStrokeWidth(s);
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setColor(mode == OK ? 0xFF7FE0A0 : 0xFF263042);
                r.set(s/2, s/2, w - s/2, h - s/2);
                canvas.drawOval(r, paint);
                if (mode == SPIN) {
                    // A fixed 100deg arc, starting at 12 o'clock.
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setColor(0xFF62E6FF);
                    canvas.drawArc(r, -90, 100, false, paint);
                }
            }
            if (icon != null) {
                // The glyph is 26dp inside the thicker spinning ring and 32dp otherwise, centred.
                // For example, a 132px view at density 2 gives g = 52 and x = y = 40.
                int g = Math.round((mode == SPIN ? 26 : 32) * d);
                int x = Math.round((w - g) / 2f), y = Math.round((h - g) / 2f);
                icon.setBounds(x, y, x + g, y + g);
                icon.draw(canvas);
            }
        }
    }

    /**
     * Locale.US fixes the comma grouping whatever the device locale, so 12345 becomes "12,345".
     */
    static String number(int n) { return String.format(Locale.US, "%,d", n); }

    static String channels(int n) {
        // Singular only for exactly 1; 0 reads "0 channels".
        return number(n) + (n == 1 ? " channel" : " channels");
    }

    static String sources(int n) {
        return number(n) + (n == 1 ? " source" : " sources");
    }

    /** Relative time for a timestamp: minutes, then hours, then a short date. */
    static String ago(long at) {
        // Whole minutes, clamped at 0 so a future timestamp reads "just now". For example, 90
        // minutes gives "1 h ago" through integer division, and 1440 minutes or more switches to a
        // "MMM d" date.
        long min = Math.max(0L, (System.currentTimeMillis() - at) / 60000L);
        if (min == 0L) return "just now";
        if (min < 60L) return min + " min ago";
        if (min < 1440L) return min / 60L + " h ago";
        return DateFormat.format("MMM d", at).toString();
    }

    /**
     * Returns the same view so it can wrap Ui.button inline at construction.
     */
    static TextView ringed(TextView v) {
        v.setHorizontallyScrolling(false);
        v.scrollTo(0, 0);
        return v;
    }

    /**
     * Re-letters and re-colours the panel for a state: chrome moves
     * (progress vs. lines, actions vs. note), the panel keeps its place.
     */
    void show(State st, int errCode, Done done) {
        state = st;
        // Keeps the code only for ERROR, so the chip and content description never carry a stale
        // code.
        code = st == State.ERROR ? errCode : 0;

        PrivateSources d = SourcesAdapter.data;
        // Counts fall to 0 when the adapter has no data; the IDLE branch tests d itself to tell
        // "no data" from "empty data".
        int ch = d == null ? 0 : d.entries.size(), so = d == null ? 0 : d.sources.size();
        boolean syncing = st == State.SYNCING, fail = st == State.ERROR;

        setBackground(background(st));
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                Ui.dp(getContext(), fail ? 10 : 18));

        chip.setVisibility(fail ? VISIBLE : GONE);
        progress.setVisibility(syncing ? VISIBLE : GONE);
        line1.setVisibility(syncing ? GONE : VISIBLE);
        line2.setVisibility(syncing ? GONE : VISIBLE);
        note.setVisibility(syncing ? VISIBLE : GONE);

        boolean two = st == State.DONE || fail;
        // Focus moves to primary before secondary is hidden, so focus does not disappear with the
        // hidden button.
        if (!two && secondary.isFocused()) primary.requestFocus();
        secondary.setVisibility(two ? VISIBLE : GONE);
        // Clearing the hidden label stops old text from flashing when the button shows again.
        if (!two) secondary.setText("");

        line1.setTextColor(fail ? 0xFFF5F7FB : 0xFFA9B3C2);

        if (syncing) {
            boolean confirm = confirming();
            ring.set(Ring.SPIN);
            over.setText("Syncing");
            over.setTextColor(0xFF62E6FF);
            setTitle(confirm ? "Saving your channels…" : "Getting your channels…");
            for (int i = 0; i < STEPS.length; i++) {
                int m = confirm ? (i < 3 ? StepDot.DONE : StepDot.NOW)
                        : i < 3 ? StepDot.NOW : StepDot.TODO;
                dots[i].set(m);
                stepLabels[i].setTextColor(m == StepDot.TODO ? 0xFF7C8696 : 0xFFF5F7FB);
            }
            bar.setIndeterminate();
            primary.setText("Continue in the background");
            icon(primary, 0);
            // While syncing there is only one action, which closes the panel; the sync keeps
            // running, as the note says.
            primaryAction = onCloseAction();
            secondaryAction = null;
            
            
        } else if (fail) {
            String[] t = errorCopy(code);
            ring.set(Ring.BAD);
            over.setText("Sync didn’t finish");
            over.setTextColor(0xFFFF4967);
            // For example, code 460 shows "S460".
            chip.setText("S" + code);
            setTitle(t[0]);
            line1.setText(t[1]);
            // Left empty when there are no channels, so no claim is made about playable channels.
            line2.setText(ch > 0 ? "Your " + channels(ch) + " from the last sync still play." : "");
            primary.setText(t[2]);
            
            final boolean upd = t[2].startsWith("Check"); // "Check for update" opens the updater instead of retrying
            
            // "Pair" labels (401, 461, 462) get the phone icon, "Check for update" (464) the
            // download icon, and every other label the refresh icon.
            icon(primary, t[2].startsWith("Pair") ? R.drawable.ic_phone
                    : upd ? R.drawable.ic_down : R.drawable.ic_refresh);
            primaryAction = upd
                  ? () -> { if (onUpdate != null) onUpdate.run(); } 
                    : onSyncAction();
            
            secondary.setText(secondaryLabel(code));
            icon(secondary, 0);
            // Only 401 closes the panel; every other code sends diagnostics through the owner's
            // callback.
            secondaryAction = code == 401
                  ? onCloseAction()
                    : () -> { if (onDiagnostics != null) onDiagnostics.run(); };

        } else if (st == State.DONE) {
            ring.set(Ring.OK);
            over.setText("Sync complete");
            over.setTextColor(0xFF7FE0A0);
            setTitle(channels(ch) + " ready");
            StringBuilder sb = new StringBuilder();
            // Missing or non-positive counts are left out. For example, added = 3, two sources and
            // seconds = 12 give "3 new · 2 sources · finished in 12 seconds"; seconds = -1 drops
            // the time.
            if (done != null && done.added > 0)
                sb.append(number(done.added)).append(" new · ");
            sb.append(sources(so));
            if (done != null && done.seconds >= 0)
                sb.append(" · finished in ").append(done.seconds == 1
                        ? "1 second" : done.seconds + " seconds");
            line1.setText(sb);
            line2.setText("Your guide and My TV are up to date.");
            primary.setText("Open the guide");
            icon(primary, R.drawable.nav_guide);
            primaryAction = () -> { if (onGuide != null) onGuide.run(); };
            secondary.setText("Sync again");
            icon(secondary, R.drawable.ic_refresh);
            secondaryAction = onSyncAction();

        } else {
            // IDLE - synced before, saved data without a sync yet, or nothing at all.
            boolean synced = SourcesAdapter.lastSyncAt > 0;
            // A past completed sync chooses the OK ring and "Up to date"; otherwise saved data
            // shows "Saved on this TV" and no data shows "Not synced yet".
            ring.set(synced ? Ring.OK : Ring.NEUTRAL);
            over.setText(synced ? "Up to date" : d != null ? "Saved on this TV" : "Not synced yet");
            over.setTextColor(synced ? 0xFF7FE0A0 : 0xFFA9B3C2);
            setTitle(d != null ? channels(ch) : "No channels yet");
            line1.setText(synced
                    ? sources(so) + " · synced " + ago(SourcesAdapter.lastSyncAt)
                    : d != null
                        ? sources(so) + " · not synced since SeldaLin opened"
                        : "Select Sync now to download your channels.");
            line2.setText("This TV checks for changes each time you open SeldaLin.");
            primary.setText("Sync now");
            icon(primary, R.drawable.ic_refresh);
            primaryAction = onSyncAction();
            secondaryAction = null;
        }

        // Spoken summary for accessibility. For example, ERROR with 460 reads "Sync didn’t finish
        // S460. Download didn’t finish".
        setContentDescription(over.getText()
                + (fail ? " S" + code : "") + ". " + title.getText());
    }

    /**
     * The returned lambda reads onSync when run, not when built, so a callback assigned after show
     * is still used.
     */
    private Runnable onSyncAction() {
        return () -> { if (onSync != null) onSync.run(); };
    }

    private Runnable onCloseAction() {
        return () -> { if (onClose != null) onClose.run(); };
    }
 
    
    /**
     * ERROR stacks a diagonal red wash, fading from the top-left corner, over the base fill, with
     * its own outline. The other states go to Ui.surface with a translucent accent colour for
     * SYNCING and a faint white for IDLE and DONE.
     */
    private Drawable background(State st) {
        Context c = getContext();
        if (st == State.ERROR) {
            GradientDrawable tint = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[] { alpha(0xFFFF4967, 0x21), alpha(0xFFFF4967, 0), alpha(0xFFFF4967, 0) });
            tint.setCornerRadius(Ui.dpf(c, 14));
            // Math.max keeps the outline at least 1px when 0.5dp rounds to 0 on low-density
            // screens.
            tint.setStroke(Math.max(1, Ui.dp(c, 0.5f)), alpha(0xFFFF4967, 0x73));
            return new LayerDrawable(new Drawable[] {
                    Ui.round(0xFF131822, Ui.dpf(c, 14)), tint });
        }
        return Ui.surface(c, 0xFF131822, st == State.SYNCING ? alpha(0xFF62E6FF, 0x59) : 0x14FFFFFF, 14);
    }

    private void icon(TextView v, int res) {
        // Resource id 0 means no icon, and all four compound drawables are cleared.
        if (res == 0) v.setCompoundDrawablesRelative(null, null, null, null);
        else Ui.setIcon(v, res, 14);
    }

    private void setTitle(String s) {
        // Shrink the one-line title in half-sp steps until it fits, never below 16sp.
        Context c = getContext();
        // Resetting to TITLE_SP first makes the measurement below use the full size, not a size
        // shrunk for an earlier title.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SP);
        float allow = Ui.dpf(c, 381);
        // The 1% pad leaves room for rounding. For example, a measured width of 450 against an
        // allowance of 381 (same units) gives floor(381 × 22 / 450 × 2) / 2 = floor(37.25) / 2 =
        // 18.5sp.
        float w = title.getPaint().measureText(s) * 1.01f;
        if (w > allow)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(16f, (float) Math.floor(allow * TITLE_SP / w * 2f) / 2f));
        title.setText(s);
    }

    /**
     * Full-width, wrap-height params with a top margin, for stacking the copy lines.
     */
    private static LayoutParams top(Context c, float dp) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, dp);
        return lp;
    }

    /**
     * A single numbered stage in the sync ladder: DONE is a green disc
     * with a check, NOW a purple outlined number, TODO a grey one.
     */
    static final class StepDot extends View {
        static final int TODO = 0, NOW = 1, DONE = 2;
        private int mode;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String number;
        private final Drawable check;

        StepDot(Context ctx, int n) {
            super(ctx);
            number = String.valueOf(n);
            // Mutated and tinted once, since every dot keeps its own check.
            check = ctx.getDrawable(R.drawable.ic_check).mutate();
            check.setTint(0xFF0A1400);
            paint.setTypeface(Ui.font(ctx, 700, false));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Unlike Ring.set, this always invalidates, even when the mode is unchanged.
         */
        void set(int m) {
            mode = m;
            invalidate();
        }

        int mode() {
            return mode;
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), d = getResources().getDisplayMetrics().density;
            if (mode == DONE) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF7FE0A0);
                // The radius is reduced by half a dp to match the outlined modes below, so DONE
                // and outlined dots look the same size.
                canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - d / 2f, paint);
                int inset = Math.round(d * 3.5f);
                check.setBounds(inset, inset, Math.round(w) - inset, Math.round(h) - inset);
                check.draw(canvas);
                return;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(d);
            paint.setColor(mode == NOW ? 0xFF62E6FF : 0xFF7C8696);
            float cx = w / 2f, cy = h / 2f;
            canvas.drawCircle(cx, cy, Math.min(w, h) / 2f - d / 2f, paint);
            paint.setStyle(Paint.Style.FILL);
            // scaledDensity makes this 10sp, following the user's font scale.
            paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10f);
            // Shifting the baseline by half of ascent plus descent centres the digit vertically on
            // cy.
            canvas.drawText(number, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    /**
     * -1 marks a value as unknown: show omits seconds below 0 and added at 0 or below.
     */
    static final class Done { int seconds = -1; int added = -1; }

}
