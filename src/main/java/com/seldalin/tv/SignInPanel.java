/*
 * Builds and runs a full-screen sign-in panel: a fixed left hero pane holds a headline and a
 * sentence, and a right-hand column (box) is rebuilt for each step. showChoices, showEmail and the
 * callback inside send each clear box, set the heading, add their own controls, then post a focus
 * request so the D-pad starts on the first control. The typed address lives in email, is edited
 * through the on-screen Keyboard and redrawn by render, and send checks it with plausibleEmail
 * before asking activity.web to mail a link.
 */
package com.seldalin.tv;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class SignInPanel {
    final View view;
    private final MainActivity activity;
    private final LinearLayout box;
    private final TextView headline;
    private final TextView sentence;

    /**
     * Kept when leaving the email step, so Retry or a return to the email screen shows the text
     * typed earlier.
     */
    private String email = "";
    /**
     * Replaced each time showEmail runs, and render writes to the field created last, so render
     * must not run before showEmail has built one.
     */
    private TextView emailView;

    SignInPanel(MainActivity activity) {
        this.activity = activity;

        FrameLayout root = new FrameLayout(activity);
        root.setBackground(Ui.windowBackground(activity));
        // The clickable root takes clicks on its empty areas itself, but it is not focusable, so
        // D-pad focus lands only on controls inside box.
        root.setClickable(true);
        root.setFocusable(false);

        FrameLayout heroPane = new FrameLayout(activity);
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff121824, 0xff07090d});
        GradientDrawable radial = new GradientDrawable();
        radial.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Radial glow centred on the pane's bottom-left corner with a 290dp radius, fading through
        // two alpha steps of one colour to fully transparent; it is layered over the left-to-right
        // base gradient.
        radial.setGradientCenter(0f, 1f);
        radial.setGradientRadius(Ui.dpf(activity, 290f));
        radial.setColors(new int[]{0x2e7fe0a0, 0x147fe0a0, 0x007fe0a0});
        heroPane.setBackground(new LayerDrawable(new Drawable[]{gradient, radial}));

        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(activity);
        mark.setImageResource(R.drawable.logo_mark);
        brand.addView(mark, new LinearLayout.LayoutParams(
                Ui.dp(activity, 28), Ui.dp(activity, 28)));
        ImageView wordmark = new ImageView(activity);
        wordmark.setImageResource(R.drawable.logo_wordmark);
        wordmark.setScaleType(ImageView.ScaleType.FIT_START);
        wordmark.setAdjustViewBounds(true);
        LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 14));
        wordmarkParams.setMarginStart(Ui.dp(activity, 8));
        brand.addView(wordmark, wordmarkParams);
        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 32));
        brandParams.setMargins(Ui.dp(activity, 48), Ui.dp(activity, 27), 0, 0);
        heroPane.addView(brand, brandParams);

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        headline = Ui.display(activity, 34f, 0xfff5f7fb);
        headline.setLineSpacing(0, 0.85950404f);
        headline.setMaxLines(3);
        copy.addView(headline);
        sentence = Ui.text(activity, 13f, 0xffa9b3c2, false);
        sentence.setLineSpacing(0, 1.07438f);
        LinearLayout.LayoutParams sentenceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sentenceParams.topMargin = Ui.dp(activity, 13);
        copy.addView(sentence, sentenceParams);
        FrameLayout.LayoutParams copyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        copyParams.setMargins(Ui.dp(activity, 48), Ui.dp(activity, 150),
                Ui.dp(activity, 20), 0);
        heroPane.addView(copy, copyParams);
        root.addView(heroPane, new FrameLayout.LayoutParams(
                Ui.dp(activity, 370), ViewGroup.LayoutParams.MATCH_PARENT));

        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A 418dp start margin clears the 370dp hero pane with 48dp to spare; content in box is
        // vertically centred between the 27dp top and bottom margins.
        boxParams.setMargins(Ui.dp(activity, 418), Ui.dp(activity, 27),
                Ui.dp(activity, 70), Ui.dp(activity, 27));
        root.addView(box, boxParams);
        Ui.noClip(root, box);

        view = root;
        // Runs last because showChoices writes to box, headline and sentence, which must already
        // be assigned.
        showChoices();
    }

    /**
     * Resolves both string resource ids, then the String overload only swaps the text of the hero
     * pane's two views.
     */
    private void heading(int title, int body) {
        heading(activity.getString(title), activity.getString(body));
    }

    private void heading(String title, String body) {
        headline.setText(title);
        sentence.setText(body);
    }

    /**
     * Appends a 66dp-tall row to box and returns it so the caller can focus it. The title gets a
     * weight-600 face with slight negative tracking; a non-null sub follows on a second line at
     * 11dp in the muted colour, and the two-line cap with end ellipsis trims anything longer.
     */
    private View bigButton(int icon, String title, String sub, View.OnClickListener click) {
        TextView button = Ui.text(activity, 16f, 0xfff5f7fb, false);
        SpannableStringBuilder label = new SpannableStringBuilder(title);
        final Typeface embossedFace = Ui.font(activity, 600, true);
        // The same typeface and spacing are set for measuring and for drawing, so the measured
        // width matches the drawn glyphs.
        label.setSpan(new MetricAffectingSpan() {
            @Override public void updateMeasureState(TextPaint paint) {
                paint.setTypeface(embossedFace);
                paint.setLetterSpacing(-0.01f);
            }

            @Override public void updateDrawState(TextPaint paint) {
                paint.setTypeface(embossedFace);
                paint.setLetterSpacing(-0.01f);
            }
        }, 0, title.length(), 0);
        if (sub != null) {
            label.append("\n").append(sub);
            // The subtitle spans begin at title.length() + 1 to skip the newline; for a 5-char
            // title they run from index 6 to the end.
            label.setSpan(new AbsoluteSizeSpan(Math.round(11f), true),
                    title.length() + 1, label.length(), 0);
            label.setSpan(new ForegroundColorSpan(0xffa9b3c2),
                    title.length() + 1, label.length(), 0);
        }
        button.setText(label);
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setLineSpacing(Ui.dp(activity, 2), 1f);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(Ui.dp(activity, 17), 0, Ui.dp(activity, 17), 0);
        button.setCompoundDrawablePadding(Ui.dp(activity, 13));
        // mutate gives this button its own drawable state, so the tint changes below don't spread
        // to other uses of the same resources.
        Drawable leadingIcon = activity.getDrawable(icon).mutate();
        Drawable trailingIcon = activity.getDrawable(R.drawable.ic_chev).mutate();
        int iconSize = Ui.dp(activity, 23);
        leadingIcon.setBounds(0, 0, iconSize, iconSize);
        trailingIcon.setBounds(0, 0, iconSize, iconSize);
        button.setCompoundDrawablesRelative(leadingIcon, null, trailingIcon, null);
        button.setCompoundDrawableTintList(ColorStateList.valueOf(0xffa9b3c2));
        button.setBackground(Ui.rowBackground(
                activity, 0xff131822, 0x14ffffff, 12f));
        Ui.focusable(button, 12f, 1.02f);
        // Ui.focusable may have installed a focus listener already; it is read back and chained so
        // replacing it here keeps its behaviour, and the icons then switch between the bright and
        // the muted tint.
        final View.OnFocusChangeListener palette = button.getOnFocusChangeListener();
        button.setOnFocusChangeListener((v, hasFocus) -> {
            if (palette != null) palette.onFocusChange(v, hasFocus);
            button.setCompoundDrawableTintList(ColorStateList.valueOf(hasFocus ? 0xfff5f7fb : 0xffa9b3c2));
        });
        button.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 66));
        params.bottomMargin = Ui.dp(activity, 9);
        box.addView(button, params);
        return button;
    }

    private TextView plainButton(String label, View.OnClickListener click) {
        TextView button = Ui.button(activity, label);
        button.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(activity, 9);
        params.setMarginEnd(Ui.dp(activity, 10));
        box.addView(button, params);
        return button;
    }

    /**
     * Entry screen: pair from a phone through the /pair page, go to the email-link step, or close
     * the panel.
     */
    void showChoices() {
        box.removeAllViews();
        heading(R.string.signin_title, R.string.signin_body);
        View phone = bigButton(R.drawable.ic_phone, activity.getString(R.string.signin_phone),
                activity.getString(R.string.signin_phone_sub),
                unused -> activity.openWeb("/pair", 1));
        bigButton(R.drawable.ic_mail, activity.getString(R.string.signin_email),
                activity.getString(R.string.signin_email_sub), unused -> showEmail());
        plainButton(activity.getString(R.string.not_now), unused -> activity.closePanel());
        // post defers the focus request until the views just added to box are in place.
        phone.post(phone::requestFocus);
    }

    /**
     * Rebuilds box as the email step: a 44dp field showing the current text, with the keyboard
     * below it.
     */
    private void showEmail() {
        box.removeAllViews();
        heading(R.string.signin_email_title, R.string.signin_email_body);
        emailView = Ui.line(activity, 16f, 0xfff5f7fb, false);
        emailView.setGravity(Gravity.CENTER_VERTICAL);
        emailView.setBackground(Ui.surface(activity, 0xff131822, 0x29ffffff, 14f));
        emailView.setPadding(Ui.dp(activity, 15), 0, Ui.dp(activity, 15), 0);
        box.addView(emailView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 44)));
        render();
        // Send is caught before Keyboard.apply, so it never edits the text; every other key goes
        // through Keyboard.apply with 120 passed in, and the field is redrawn after each one.
        Keyboard keyboard = new Keyboard(activity, Keyboard.EMAIL, new String[]{"\u232b", "Clear", "Send"}, key -> {
            if ("Send".equals(key)) {
                send();
                return;
            }
            email = Keyboard.apply(email, key, 120);
            render();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(activity, 12);
        box.addView(keyboard, params);
        keyboard.firstKey.post(keyboard.firstKey::requestFocus);
    }

    /**
     * An empty address shows the placeholder string in the muted colour; otherwise the text
     * appears in the bright colour with a trailing glyph after it.
     */
    private void render() {
        emailView.setText(email.isEmpty() ? activity.getString(R.string.signin_email_placeholder)
                : email + "\u258f");
        emailView.setTextColor(email.isEmpty() ? 0xffa9b3c2 : 0xfff5f7fb);
    }

    static boolean plausibleEmail(String value) {
        return value != null && value.length() <= 254 && value.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    /**
     * Invalid input leaves the email screen as it is and shows a long toast.
     */
    private void send() {
        if (!plausibleEmail(email)) {
            Toast.makeText(activity, R.string.signin_email_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        // Copied so the confirmation names the address actually submitted, even if email is edited
        // before the callback runs.
        String target = email;
        activity.web.emailLink(target, sent -> {
            // Either outcome replaces the whole column: success offers showing the pairing code
            // instead, and failure offers Retry, which reopens the email step with the address
            // still filled in.
            box.removeAllViews();
            if (sent) {
                heading(activity.getString(R.string.signin_email_sent_title),
                        activity.getString(R.string.signin_email_sent_body, target));
                View fallback = bigButton(R.drawable.ic_phone, activity.getString(R.string.signin_show_code),
                        null, unused -> activity.openWeb("/pair", 1));
                plainButton(activity.getString(R.string.back), unused -> showChoices());
                fallback.post(fallback::requestFocus);
            } else {
                heading(R.string.signin_email_failed_title, R.string.signin_email_failed_body);
                View retry = bigButton(R.drawable.ic_refresh, activity.getString(R.string.retry),
                        null, unused -> showEmail());
                plainButton(activity.getString(R.string.back), unused -> showChoices());
                retry.post(retry::requestFocus);
            }
        });
    }
}
