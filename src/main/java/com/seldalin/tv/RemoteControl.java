/*
 * Turns JSON remote commands into actions on the one activity registered through attach, held by a
 * weak reference so registration does not keep that activity alive. apply reads the "action" field
 * and either changes music-stream volume, sends synthetic key presses to the activity, or
 * navigates by starting MainActivity or PlayerActivity. Tuning first asks SourcesAdapter for a
 * matching channel and otherwise falls back to a guide lookup by numeric id. The shared generation
 * counter lets a late guide result detect that attach, detach, open or another tune happened
 * meanwhile, and drop itself.
 */
package com.seldalin.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Routes remote commands to whichever activity is attached. Without an attached
 * activity every command is ignored.
 */
final class RemoteControl {

    /**
     * Starts empty, so active() is false and apply ignores every command until attach is called.
     */
    private static WeakReference<Activity> target = new WeakReference<>(null);

    static String status = "Phone remote: sign in or pair this TV";

    /**
     * Bumped on attach/detach and by the open and tune commands. An asynchronous
     * tune result only navigates if this is still the value it started with.
     */
    private static long generation;

    static void attach(Activity activity) {
        // Bumping here invalidates any tune lookup started for the previously attached activity.
        generation++;
        target = new WeakReference<>(activity);
    }

    static void detach(Activity activity) {
        // Only the currently attached activity can detach, so an older activity finishing after a
        // newer one attached leaves the newer registration in place.
        if (target.get() == activity) {
            generation++;
            target.clear();
        }
    }

    /** True when a consumer is registered. */
    static boolean active() {
        return target.get() != null;
    }

    static void apply(JSONObject command) {
        Activity activity = target.get();
        // A finishing activity is treated as absent, since starting activities or showing toasts
        // from it would act on a screen that is going away.
        if (activity == null || activity.isFinishing()) return;
        switch (command.optString("action")) {
            case "volume":
            case "mute": {
                // STREAM_MUSIC because that is what video audio plays on.
                AudioManager audio =
                        (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (audio == null) break;
                try {
                    if ("mute".equals(command.optString("action"))) {
                        audio.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_TOGGLE_MUTE,
                                AudioManager.FLAG_SHOW_UI);
                    } else {
                        // The value is a percentage clamped to 0..100 and then scaled to the
                        // stream's own range; with a maximum of 15 and value 50, 15 * 50 / 100f =
                        // 7.5, which rounds to 8.
                        int percent = Math.max(0, Math.min(100, command.optInt("value")));
                        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        audio.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                Math.round(max * percent / 100f),
                                AudioManager.FLAG_SHOW_UI);
                    }
                } catch (SecurityException ignored) {
                    // The system may refuse volume changes; the command is then dropped.
                }
                return;
            }
            case "agent_wake": {
                SourcesAdapter.agentWake();
                return;
            }
            case "multiview":
                Toast.makeText(activity, "Multiview is not available in this app", Toast.LENGTH_SHORT).show();
                return;
            case "number": {
                int channel = command.optInt("value", 0);
                // Values outside 1..9999, including a missing value read as 0, are dropped; 42
                // becomes digit key 4 then digit key 2.
                if (channel < 1 || channel > 9999) return;
                for (char digit : Integer.toString(channel).toCharArray()) {
                    // KEYCODE_0 through KEYCODE_9 are consecutive, so adding the digit's offset
                    // from '0' selects its key code.
                    key(activity, KeyEvent.KEYCODE_0 + (digit - '0'));
                }
                return;
            }
            case "play_pause":
                key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                return;
            case "up":
                key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
                return;
            case "down":
                key(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
                return;
            case "last":
                key(activity, KeyEvent.KEYCODE_LAST_CHANNEL);
                return;
            case "guide":
                key(activity, KeyEvent.KEYCODE_GUIDE);
                return;
            case "tune":
                tune(activity, command.optString("value"));
                return;
            case "open": {
                String section = command.optString("value");
                if (!"guide".equals(section) && !"home".equals(section)) return;
                // Opening a section bumps the generation so a guide lookup still pending from an
                // earlier tune will not navigate away afterwards.
                generation++;
                MainActivity.Tab tab = "guide".equals(section)
                        ? MainActivity.Tab.GUIDE : MainActivity.Tab.HOME;
                if (activity instanceof MainActivity) {
                    MainActivity main = (MainActivity) activity;
                    main.closePanel();
                    main.showTab(tab, true);
                } else {
                    // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity in the task and
                    // removes activities above it; the chosen tab travels as the "tab" extra by
                    // enum name.
                    activity.startActivity(new Intent(activity, MainActivity.class)
                            .putExtra("tab", tab.name())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    if (activity instanceof PlayerActivity) activity.finish();
                }
                Toast.makeText(activity, "Agent: opened " + section, Toast.LENGTH_SHORT).show();
                return;
            }
            default:
                return;
        }
    }

    /** Tunes to a source channel by id, else looks up a guide channel by numeric id. */
    private static void tune(Activity activity, String id) {
        // Only ids of 1 to 100 letters, digits, underscores or hyphens proceed, and rejected ids
        // leave the generation unchanged.
        if (!id.matches("[A-Za-z0-9_-]{1,100}")) return;
        // The token records this request's generation; the source-channel path plays at once,
        // while the guide path compares the token when its result arrives.
        long token = ++generation;
        Models.Channel channel = SourcesAdapter.remoteChannel(id);
        if (channel != null) {
            play(activity, channel);
            return;
        }
        // Only a positive number without leading zeros can be a guide id; ten digits may still
        // exceed int, e.g. 9999999999 is above 2147483647, so parseInt throws and the command is
        // dropped.
        if (!id.matches("[1-9][0-9]{0,9}")) return;
        int guideId;
        try { guideId = Integer.parseInt(id); } catch (NumberFormatException ignored) { return; }
        Bg.run(() -> {
            Api.GuideQuery query = new Api.GuideQuery();
            query.ids = Collections.singletonList(guideId);
            query.limit = 1;
            query.showAll = true;
            Api.GuidePage page = Api.get().guide(query);
            // The result is still matched on id, so a returned channel with a different id is
            // never played.
            if (page != null) for (Models.Channel match : page.items) {
                if (match.id == guideId) return match;
            }
            return null;
        }, (resolved, error) -> {
            // Navigation happens only if no attach, detach, open or later tune occurred since the
            // token was taken and the same activity is still attached and not finishing.
            if (generation != token || target.get() != activity || activity.isFinishing()) return;
            if (resolved == null || error != null) {
                Toast.makeText(activity, "Agent: channel unavailable", Toast.LENGTH_SHORT).show();
                return;
            }
            play(activity, resolved);
        });
    }

    private static void play(Activity activity, Models.Channel channel) {
        if (activity instanceof MainActivity) ((MainActivity) activity).closePanel();
        // Starts a live player for a one-channel list at index 0; a current player is finished so
        // the old one does not stay beneath the new one.
        activity.startActivity(
                PlayerActivity.liveIntent(activity, Collections.singletonList(channel), 0, false));
        if (activity instanceof PlayerActivity) activity.finish();
        Toast.makeText(activity, "Agent: tuned to " + channel.title, Toast.LENGTH_SHORT).show();
    }

    private static void key(Activity activity, int keyCode) {
        // A down event followed by an up event forms one complete press for handlers that act on
        // either phase.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
