package com.seldalin.tv;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A D-pad keyboard: rows of keys moved between with the arrows, plus a row
 * of extra keys such as space, delete or send.
 */
final class Keyboard extends LinearLayout {

    /** Called with the label of the pressed key. */
    interface Listener { void onKey(String label); }

    static final String BACKSPACE = "⌫";
    static final String SPACE = "Space";
    static final String CLEAR = "Clear";
    static final String DONE = "Send";
    static final String VOICE = "🎤 Voice";

    /**
     * Forty-two keys: at seven a row that is six full rows. EMAIL has the same count.
     */
    static final String[] LETTERS = {
        "a","b","c","d","e","f","g","h","i","j","k","l","m",
        "n","o","p","q","r","s","t","u","v","w","x","y","z",
        "1","2","3","4","5","6","7","8","9","0","-","'","&",":","!","?"
    };

    // The e-mail layout puts the address symbols in the main block.
    static final String[] EMAIL = {
        "a","b","c","d","e","f","g","h","i","j","k","l","m",
        "n","o","p","q","r","s","t","u","v","w","x","y","z",
        "1","2","3","4","5","6","7","8","9","0","@",".","-","_","+",".com"
    };

    // Search: letters and digits only.
    static final String[] SEARCH = chars("abcdefghijklmnopqrstuvwxyz0123456789");

    static String[] chars(String s) {
        String[] out = new String[s.length()];
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(s.charAt(i));
        return out;
    }

    /** First key, for initial focus. */
    final TextView firstKey;

    /**
     * Extras get default weights from their label length.
     */
    Keyboard(Context ctx, String[] keys, String[] extras, Listener listener) {
        // Seven keys a row.
        this(ctx, keys, 7, extras, null, listener);
    }

    /** General layout: any per-row width, any extras and their weights. */
    Keyboard(Context ctx, String[] keys, int perRow, String[] extras,
             float[] extraWeights, Listener listener) {
        super(ctx);
        setOrientation(LinearLayout.VERTICAL);
        TextView first = null;
        // perRow must be positive, or this loop never ends. E.g. SEARCH has 36 keys at 7 a row:
        // rows 0 to 5, the last holding one key.
        for (int r = 0; r * perRow < keys.length; r++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(HORIZONTAL);
            Ui.noClip(row);
            for (int i = r * perRow;
                    i < Math.min(keys.length, (r + 1) * perRow); i++) {
                TextView k = Keyboard.key(ctx, keys[i], listener);
                row.addView(k, Keyboard.keyParams(ctx, 1f));
                if (first == null) first = k;
            }
            addView(row);
        }
        LinearLayout side = new LinearLayout(ctx);
        side.setOrientation(HORIZONTAL);
        Ui.noClip(side, this);
        for (int i = 0; i < extras.length; i++) {
            // Given weights need one entry per extra. By default a label over three characters,
            // like Space or Send, gets 2.2 and a short one like ⌫ gets 1.4.
            float w = extraWeights != null ? extraWeights[i]
                : extras[i].length() > 3 ? 2.2f : 1.4f;
            side.addView(Keyboard.key(ctx, extras[i], listener),
                Keyboard.keyParams(ctx, w));
        }
        addView(side);
        // Null when keys is empty.
        firstKey = first;
    }

    private static LinearLayout.LayoutParams keyParams(Context ctx, float w) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            0, Ui.dp(ctx, 34), w);
        int g = Ui.dp(ctx, 2.5f);
        p.setMargins(g, g, g, g);
        return p;
    }

    private static TextView key(Context ctx, String label, Listener listener) {
        boolean special = SPACE.equals(label) || BACKSPACE.equals(label)
            || CLEAR.equals(label) || VOICE.equals(label) || DONE.equals(label);
        // Sizes: special keys 14, multi-character keys such as ".com" 12, single characters 15.
        TextView k = Ui.line(ctx, special ? 14 : label.length() > 1 ? 12 : 15,
            0xFFF5F7FB, true);
        k.setHorizontallyScrolling(false);
        // Backspace is shown and spoken as "Delete", yet the listener still receives "⌫".
        k.setText(BACKSPACE.equals(label) ? "Delete" : label);
        k.setGravity(Gravity.CENTER);
        k.setBackground(Ui.rowBackground(ctx,
            special ? 0xFF1A2130 : 0xFF131822,
            special ? 0x29FFFFFF : 0x14FFFFFF, 8));
        // Special keys keep their size on focus; the others grow slightly.
        Ui.focusable(k, 8, special ? 1.0f : 1.06f);
        k.setOnClickListener(v -> listener.onKey(label));
        k.setContentDescription(BACKSPACE.equals(label) ? "Delete" : label);
        return k;
    }

    /**
     * Apply a key label to some text, honouring the shared rules.
     * Unknown labels are appended as typed when they fit in maxLen.
     */
    static String apply(String text, String label, int maxLen) {
        // Null text is treated as empty.
        String t = text == null ? "" : text;
        switch (label) {
            case BACKSPACE: return t.isEmpty() ? t : t.substring(0, t.length() - 1);
            case SPACE:
                // No leading space, no double space, and only when there is room.
                return t.length() < maxLen && !t.endsWith(" ") && !t.isEmpty()
                    ? t + " " : t;
            case CLEAR: return "";
            case VOICE:
            case DONE: return t;   // the host acts on it
            default:
                // A multi-character label is added whole or not at all. E.g. with maxLen 10,
                // "abcdefg" plus ".com" would be 11, so the text is unchanged.
                return t.length() + label.length() <= maxLen ? t + label : t;
        }
    }
}
