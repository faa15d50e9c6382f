package com.seldalin.tv;

import android.view.KeyEvent;

/**
 * Where a remote key goes, decided in one place.
 *
 * A pure function of the key and whether the overlay is showing, with no
 * state, so the table can be asserted directly. Overlay keys are returned as
 * their own actions rather than the underlying command so the executor can
 * decide what "the overlay" means.
 */
public final class KeyRouter {

    private KeyRouter() {}

    /** What a key means. */
    public static final class Action {
        /** Which kind of outcome; see the constants below. */
        public final Kind kind;
        /** The command to issue, when there is one. */
        public final String command;
        /** Optional numeric argument (digits carry their own). */
        public final Integer value;
        /** Whether holding the key should fire it repeatedly. */
        public final boolean repeatable;

        Action(Kind kind, String command, Integer value, boolean repeatable) {
            this.kind = kind;
            this.command = command;
            this.value = value;
            this.repeatable = repeatable;
        }

        @Override
        public String toString() {
            return kind + (command == null ? "" : "(" + command
                + (value == null ? "" : "," + value) + ")");
        }
    }

    public enum Kind {
        /** Hand the key back to the system untouched. */
        PASS,
        /** Issue a remote command. */
        REMOTE,
        /** Go back. */
        BACK,
        /** Swallow the key. */
        CONSUME,
        /** Overlay only: close the overlay. */
        OVERLAY_CLOSE,
        /** Overlay only: close the overlay, then open the guide. */
        OVERLAY_CLOSE_THEN_GUIDE,
        /** Overlay only: show the player OSD. */
        OVERLAY_OSD,
        /** Overlay only: play, pause or toggle, as the command says. */
        OVERLAY_PLAY_PAUSE,
        /** Overlay only: picture settings. */
        OVERLAY_PICTURE,
    }

    /**
     * Route one key down.
     *
     * @param keycode KeyEvent keycode
     * @param overlayOpen whether the player overlay is currently visible
     */
    public static Action route(int keycode, boolean overlayOpen) {
        // Digits are tested before anything else in both modes, so a digit key always sends a
        // number command.
        Integer digit = digit(keycode);

        // With the overlay open, the overlay table alone decides. Nothing falls through to the
        // table below.
        if (overlayOpen) {
            return routeOverlay(keycode, digit);
        }

        // Not repeatable, so holding a digit enters it once.
        if (digit != null) return remote("number", digit, false);

        switch (keycode) {
            // Channel changes repeat while held, for fast zapping.
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                return remote("channelUp", null, true);
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return remote("channelDown", null, true);
            case KeyEvent.KEYCODE_GUIDE:
            // MENU opens the guide here, but picture settings when the overlay is open.
            case KeyEvent.KEYCODE_MENU:
                return remote("guide", null, false);
            case KeyEvent.KEYCODE_INFO:
                return remote("info", null, false);
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return remote("playPause", null, false);
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                return remote("last", null, false);
            case KeyEvent.KEYCODE_BACK:
                return new Action(Kind.BACK, null, null, false);

            // Listed only to show they pass on purpose: the system keeps D-pad focus movement and
            // OK.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            default:
                return PASS;
        }
    }

    /**
     * Shared instances: Action's fields are final, so one object serves every call. PASS is
     * repeatable so a held D-pad keeps moving focus.
     */
    private static final Action PASS = new Action(Kind.PASS, null, null, true);
    private static final Action CONSUME = new Action(Kind.CONSUME, null, null, false);

    private static Action routeOverlay(int keycode, Integer digit) {
        if (digit != null) return remote("number", digit, false);
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                return new Action(Kind.OVERLAY_CLOSE, null, null, false);
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            // In the overlay, up and down change channel instead of moving focus.
            case KeyEvent.KEYCODE_DPAD_UP:
                return remote("channelUp", null, true);
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return remote("channelDown", null, true);
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The command carries which of toggle, play or pause to apply.
                return new Action(Kind.OVERLAY_PLAY_PAUSE, "toggle", null, false);
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return new Action(Kind.OVERLAY_PLAY_PAUSE, "play", null, false);
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return new Action(Kind.OVERLAY_PLAY_PAUSE, "pause", null, false);
            case KeyEvent.KEYCODE_GUIDE:
                return new Action(Kind.OVERLAY_CLOSE_THEN_GUIDE, "guide", null, false);
            case KeyEvent.KEYCODE_MENU:
                return new Action(Kind.OVERLAY_PICTURE, null, null, false);
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return new Action(Kind.OVERLAY_OSD, null, null, false);
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                return remote("last", null, false);
            // Swallowed in the overlay: left and right neither act nor reach the system.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return CONSUME;
            default:
                return PASS;
        }
    }

    /** 0..9 from KEYCODE_0..9 or KEYCODE_NUMPAD_0..9, or null. */
    static Integer digit(int keycode) {
        // Relies on each keycode range being contiguous, e.g. KEYCODE_7 gives 7 and
        // KEYCODE_NUMPAD_3 gives 3.
        if (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9)
            return keycode - KeyEvent.KEYCODE_0;
        if (keycode >= KeyEvent.KEYCODE_NUMPAD_0 && keycode <= KeyEvent.KEYCODE_NUMPAD_9)
            return keycode - KeyEvent.KEYCODE_NUMPAD_0;
        return null;
    }

    private static Action remote(String command, Integer value, boolean repeatable) {
        return new Action(Kind.REMOTE, command, value, repeatable);
    }
}
