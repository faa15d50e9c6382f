/*
 * Plays the Android system's part for an app run under Robolectric, so tests can drive it by keys
 * and taps and read back what it shows. The constructor sets up the device: qualifiers, features,
 * network, codecs, key store and a speech resolver. After that, launch starts the launcher
 * activity. Each input or run step ends in settle, which loops the main looper and turns started
 * activities, services, finished activities and permission requests into lifecycle calls on the
 * controllers kept in stack and services. run and until move the looper clock in step with wall
 * time, and screen reports what is showing.
 */
package com.seldalin.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The Android host's part, under Robolectric: the stand-in servers, a clock that runs with real
 * time, media decoders (the surface comes from {@link HostSurface}), an unmetered network, and
 * an activity manager that starts, stacks, finishes and answers activities and services the way
 * the system would. The speech recogniser and the package installer answer as told.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack with the front activity at the head: push, pop and peek all work on the head, and
     * front() relies on that.
     */
    final Deque<Entry> stack = new ArrayDeque<>();
    /**
     * One controller per service class, so a second start of the same class hands the new intent
     * to the running instance instead of creating another one.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the recogniser hears; null leaves the request unanswered. */
    String voice;
    /** The installer's answer: activity result and EXTRA_INSTALL_RESULT. */
    int installResult = Activity.RESULT_FIRST_USER, installStatus = -7;
    /** Intents for other apps (installer, settings, browser), newest last. */
    final List<Intent> outside = new ArrayList<>();
    /**
     * Number of toasts already reported by screen(), so each call reports only the toasts shown
     * since the last call.
     */
    private int toasts;

    /**
     * One back-stack record. It keeps the intent as the caller sent it, not the copy that may have
     * gained FLAG_ACTIVITY_NEW_TASK, so a result can be returned against that intent. A null
     * requestCode means no result is expected.
     */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Integer requestCode;
        final Intent intent;
        Entry(ActivityController<? extends Activity> controller, Integer requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
        Activity activity() { return controller.get(); }
    }

    /** The stand-ins, decoders, network and recogniser; as a TV or as a phone. */
    Host(boolean tv) throws Exception {
        StandIn.start();
        // The TV is 960x540 dp at xhdpi (2x), so 1920x1080 px. The phone is 411x891 dp, portrait,
        // at xxhdpi (3x).
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-xhdpi" : "w411dp-h891dp-port-xxhdpi");
        PackageManager pm = app.getPackageManager();
        // Leanback and touchscreen are always set opposite to each other, so code that checks
        // either feature sees the same kind of device.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv);
        shadowOf(app.getSystemService(android.app.UiModeManager.class)).setCurrentModeType(
                tv ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Both the older NetworkInfo and NetworkCapabilities are set, so code using either API
        // sees a connected Ethernet link.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // Starting without default capabilities means only the listed ones are present, and
        // NOT_METERED makes the link unmetered.
        NetworkCapabilities caps = NetworkCapabilities.Builder.withoutDefaultCapabilities()
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build();
        // The capabilities are attached to whichever network cm reports as active, so
        // getNetworkCapabilities(getActiveNetwork()) returns them.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // A remote control, not a finger: views take focus as on a TV.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(!tv);
        decoders();
        HostKeyStore.install();
        // With this resolver registered, queries for ACTION_RECOGNIZE_SPEECH find an activity and
        // speech input looks available. The intent itself goes to another package, so start()
        // passes it to answerOutside.
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "host.speech";
        recogniser.activityInfo.name = "host.speech.Recognizer";
        shadowOf(pm).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    /** AVC and AAC decoders; the AAC one puts out silent PCM so the audio sink keeps going. */
    static void decoders() {
        // Clearing first keeps repeated calls, one per Host, from registering the same codec names
        // twice.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
        String[][] codecs = {{"host.avc", MediaFormat.MIMETYPE_VIDEO_AVC}, {"host.aac", MediaFormat.MIMETYPE_AUDIO_AAC}};
        for (String[] c : codecs) {
            // Video or audio is decided by the MIME prefix.
            boolean video = c[1].startsWith("video");
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, c[1]);
            // Only video gets a colour format (flexible YUV 4:2:0) and a profile level (High,
            // 5.1); audio gets empty arrays.
            MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setIsEncoder(false)
                    .setColorFormats(video ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : new int[0])
                    .setProfileLevels(video ? new MediaCodecInfo.CodecProfileLevel[]{level()} : new MediaCodecInfo.CodecProfileLevel[0]).build();
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(c[0])
                    .setIsEncoder(false).setCapabilities(caps).build());
            // Both buffers are 64 KiB. Each decoder marks its whole input as consumed. The video
            // decoder writes nothing, while the audio one writes zero bytes, at most 2048 and
            // never more than the output has room for; with a fresh 64 KiB output that is 2048
            // bytes per input buffer.
            ShadowMediaCodec.addDecoder(c[0], new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                    video ? (in, out) -> in.position(in.limit())
                            : (ByteBuffer in, ByteBuffer out) -> {
                                in.position(in.limit());
                                out.put(new byte[Math.min(2048, out.remaining())]);
                            }));
        }
    }

    private static MediaCodecInfo.CodecProfileLevel level() {
        MediaCodecInfo.CodecProfileLevel l = new MediaCodecInfo.CodecProfileLevel();
        l.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        l.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        return l;
    }

    // ------------------------------------------------------------------ activities

    /** The launcher icon (or a TV's home screen) starts the app. */
    Activity launch() {
        // An explicit component in the app's own package makes start() build the activity rather
        // than treat it as another app's.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, LaunchActivity.class));
        start(i, null);
        // Settling lets the launch activity start whatever it forwards to, so front() may return a
        // different activity than the one launched.
        settle();
        return front();
    }

    Activity front() {
        Entry e = stack.peek();
        return e == null ? null : e.activity();
    }

    /** Runs for this many milliseconds of real time, the clock keeping step. */
    void run(long ms) {
        // The end time comes from the wall clock, while steps are measured with nanoTime, which is
        // monotonic. The do-while loop takes at least one step even when ms is zero or less.
        long end = System.currentTimeMillis() + ms;
        long last = System.nanoTime();
        do {
            try { Thread.sleep(15); } catch (InterruptedException e) { return; }
            long now = System.nanoTime();
            // The looper clock advances by exactly the sleep that really happened, so posted
            // delays fire at real pace; if the 15 ms sleep runs to 17 ms, the clock moves 17 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            settle();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds, at most the given real time; true if it held. */
    boolean until(java.util.function.BooleanSupplier ok, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        // The condition is checked before any running, so it returns true at once if it already
        // holds. Because the check happens between 50 ms runs, the wait can pass maxMs by up to
        // one run.
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(50);
        }
        return true;
    }

    /** What the system does between frames: start what was asked for, end what finished. */
    void settle() {
        // At most ten rounds, so activities that keep starting or finishing one another cannot
        // loop forever. The loop stops early after a round that changes nothing.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Non-short-circuit | runs all four handlers every round, even after an earlier one
            // reports a change.
            boolean changed = startRequested() | services() | reapFinished() | permissions();
            if (!changed) return;
        }
    }

    private boolean startRequested() {
        ShadowApplication sa = shadowOf(app);
        List<Intent> started = new ArrayList<>();
        // Each intent goes in at index 0, so started ends up in the reverse of the order the
        // shadow hands them out, and they are started in that order.
        for (Intent i; (i = sa.getNextStartedActivity()) != null; ) started.add(0, i);
        if (started.isEmpty()) return false;
        // Keyed by object identity, so a request code attaches only to the exact intent object
        // passed with it, even when another intent is equal.
        Map<Intent, Integer> codes = new IdentityHashMap<>();
        Activity from = front();
        // Only the front activity's for-result requests are read. An intent without a recorded
        // code gets null, so no result is sent back for it.
        if (from != null) {
            ShadowActivity shadow = shadowOf(from);
            for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; )
                codes.put(r.intent, r.requestCode);
        }
        for (Intent i : started) start(i, codes.get(i));
        return true;
    }

    private void start(Intent intent, Integer requestCode) {
        ComponentName c = intent.getComponent();
        Activity from = front();
        // An intent without a component, or for another package, counts as another app: it is
        // recorded and perhaps answered, but no activity is built.
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            answerOutside(intent, requestCode, from);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(c.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Single-task or clear-top: the existing instance gets the intent.
        boolean reuse = type == MainActivity.class
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0;
        // The stack is searched from the front for a live instance of the type. Everything above
        // that instance is destroyed; then it is paused, given the intent, resumed and focused. If
        // no instance is found, execution falls through and a new one is built.
        if (reuse) for (Entry e : stack) {
            if (e.activity().getClass() != type || e.activity().isFinishing()) continue;
            while (stack.peek() != e) destroy(stack.pop());
            e.controller.pause();
            e.controller.newIntent(intent);
            e.controller.resume().windowFocusChanged(true);
            return;
        }
        Entry below = stack.peek();
        // The activity below pauses and loses focus before the new one is created. It is stopped
        // only after the new one is set up, and not at all if the new one finished during setup,
        // so it stays started under an activity that is about to be reaped.
        if (below != null) below.controller.pause().windowFocusChanged(false);
        Intent launched = new Intent(intent);
        // Only the first activity of an empty stack gains NEW_TASK, as when launched from home.
        // The flag goes on the copy the activity receives, while the entry keeps the original
        // intent.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0 && stack.isEmpty())
            launched.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(type, launched);
        stack.push(new Entry(ctl, requestCode, intent));
        ctl.setup().windowFocusChanged(true);
        if (below != null && !ctl.get().isFinishing()) below.controller.stop();
    }

    /** Other apps: the recogniser hears {@link #voice}; the installer answers as set. */
    private void answerOutside(Intent intent, Integer requestCode, Activity from) {
        // Every outside intent is recorded, including those that get no answer.
        outside.add(intent);
        if (from == null || requestCode == null) return;
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(intent.getAction())) {
            // When voice is null, the caller receives RESULT_CANCELED with no data.
            if (voice == null) {
                shadowOf(from).receiveResult(intent, Activity.RESULT_CANCELED, null);
                return;
            }
            // The result is a one-element list under EXTRA_RESULTS: voice "news" gives ["news"].
            ArrayList<String> heard = new ArrayList<>();
            heard.add(voice);
            shadowOf(from).receiveResult(intent, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        } else if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())) {
            // The installer returns installResult as the result code and installStatus as
            // EXTRA_INSTALL_RESULT. Other actions are recorded but get no answer.
            shadowOf(from).receiveResult(intent, installResult,
                    new Intent().putExtra(Intent.EXTRA_INSTALL_RESULT, installStatus));
        }
    }

    private boolean reapFinished() {
        boolean changed = false;
        // The loop iterates over a copy because entries are removed inside it. A finishing entry
        // is removed wherever it sits in the stack, not only at the front.
        for (Entry e : new ArrayList<>(stack)) {
            if (!e.activity().isFinishing()) continue;
            boolean wasFront = stack.peek() == e;
            stack.remove(e);
            destroy(e);
            Entry under = stack.peek();
            // The result goes to whichever entry is now on top, keyed by the intent as it was
            // originally sent.
            if (under != null && e.requestCode != null) {
                ShadowActivity done = shadowOf(e.activity());
                shadowOf(under.activity()).receiveResult(e.intent, done.getResultCode(), done.getResultIntent());
            }
            // Only when the removed entry was at the front does the one below come back through
            // restart, resume and focus.
            if (wasFront && under != null) under.controller.restart().resume().windowFocusChanged(true);
            changed = true;
        }
        return changed;
    }

    /** Ends every activity and service, as when the process goes. */
    void close() {
        while (!stack.isEmpty()) destroy(stack.pop());
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        // Clearing means a second close does nothing further to services.
        services.clear();
        // Idling runs work posted by the destroy callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes an activity through pause, stop and destroy, skipping it when it is already destroyed.
     */
    private void destroy(Entry e) {
        Activity a = e.activity();
        try {
            if (!a.isDestroyed()) e.controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // Already past that step.
        }
    }

    /** The permission dialog: the user allows what the front activity asked for, once. */
    private boolean permissions() {
        // Only the front activity's latest request is considered.
        Activity a = front();
        if (a == null) return false;
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || answered.containsKey(r)) return false;
        answered.put(r, true);
        // Every requested permission is granted. The results array starts as zeros, and 0 is
        // PERMISSION_GRANTED, so each permission is reported as granted.
        shadowOf(app).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return true;
    }

    /**
     * Holds answered requests by identity: the same request object is answered once, even though
     * the shadow keeps returning it as the last request, while a new request object is answered
     * again.
     */
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();

    /** Starts and stops services as asked; a service that stopped itself is destroyed. */
    private boolean services() {
        boolean changed = false;
        ShadowApplication sa = shadowOf(app);
        for (Intent i; (i = sa.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> ctl = services.get(type);
                // The first start creates the service. Later starts only swap in the new intent,
                // and both cases then get onStartCommand with flags 0 and start id 1.
                if (ctl == null) {
                    ctl = Robolectric.buildService(type, i).create();
                    services.put(type, ctl);
                } else {
                    ctl.withIntent(i);
                }
                ctl.startCommand(0, 1);
                changed = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // A stop request destroys the running controller whose class name matches the stopped
        // intent's component.
        for (Intent i; (i = sa.getNextStoppedService()) != null; ) {
            for (Class<?> type : new ArrayList<>(services.keySet()))
                if (type.getName().equals(i.getComponent().getClassName())) { services.remove(type).destroy(); changed = true; }
        }
        // A service that stopped itself is destroyed as well. Both loops iterate over key copies
        // because they remove entries.
        for (Class<?> type : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) { services.remove(type).destroy(); changed = true; }
        return changed;
    }

    // ------------------------------------------------------------------ input

    /** A key press on the remote, to the showing dialog or the front activity. */
    void key(int code) {
        // Down and up carry no timing, so handlers see a short press; settle runs once after the
        // up.
        dispatch(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dispatch(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    /** A key held long enough to count as a long press. */
    void hold(int code) {
        // All three events share downTime t. The second down, at t+600, has repeat count 1 and
        // FLAG_LONG_PRESS, and the up comes at t+700, so both isLongPress and the repeat count
        // show a long press.
        long t = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        dispatch(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
        dispatch(new KeyEvent(t, t + 700, KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /** A tap on the first shown view whose text or description contains the words. */
    void tap(String words) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing dialog is searched instead of the front activity.
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
        List<View> found = find(root, words);
        // Views whose whole text equals the words sort first: with "Play", a TextView reading
        // "Play" comes before one reading "Play all". The sort is stable, so tree order holds
        // within each group.
        found.sort((x, y) -> Boolean.compare(!exact(y, words), !exact(x, words)) * -1);
        for (View v : found) {
            if (!v.isShown()) continue;
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            if (!target.isClickable()) continue;
            target.performClick();
            settle();
            return;
        }
        throw new IllegalArgumentException("nothing shows \"" + words + "\"");
    }

    private static boolean exact(View v, String words) {
        return v instanceof TextView && words.equals(String.valueOf(((TextView) v).getText()));
    }

    /** Typed text, one key per character, as from a keyboard. */
    void type(String text) {
        // Text is lowercased. Letters and digits map by offset, since their key codes are
        // contiguous ('c' gives KEYCODE_A + 2), a space gives SPACE, and every other character is
        // dropped. Each key settles before the next.
        for (char ch : text.toLowerCase().toCharArray()) {
            int code = ch == ' ' ? KeyEvent.KEYCODE_SPACE
                    : ch >= 'a' && ch <= 'z' ? KeyEvent.KEYCODE_A + (ch - 'a')
                    : ch >= '0' && ch <= '9' ? KeyEvent.KEYCODE_0 + (ch - '0') : KeyEvent.KEYCODE_UNKNOWN;
            if (code != KeyEvent.KEYCODE_UNKNOWN) key(code);
        }
    }

    /** As the window's input stage does: the key to the window, then arrow keys move focus. */
    private void dispatch(KeyEvent e) {
        Dialog d = ShadowDialog.getLatestDialog();
        boolean dialog = d != null && d.isShowing();
        // With no dialog and no activity, the event is dropped.
        if (!dialog && front() == null) return;
        boolean handled = dialog ? d.dispatchKeyEvent(e) : front().dispatchKeyEvent(e);
        int direction = FOCUS.getOrDefault(e.getKeyCode(), 0);
        // Focus moves only for a DOWN arrow that the window did not handle; other key codes map to
        // direction 0 and never move focus.
        if (handled || direction == 0 || e.getAction() != KeyEvent.ACTION_DOWN) return;
        View focused = (dialog ? d.getWindow() : front().getWindow()).getDecorView().findFocus();
        // The search starts from the current focus in that same window. With nothing focused, no
        // move happens.
        View next = focused == null ? null : focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    /**
     * Maps D-pad key codes to View focus directions.
     */
    private static final Map<Integer, Integer> FOCUS = new HashMap<>();
    static {
        FOCUS.put(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP);
        FOCUS.put(KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN);
        FOCUS.put(KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT);
        FOCUS.put(KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);
    }

    // ------------------------------------------------------------------ what shows

    /** The front activity, the focused view, new toasts and the texts on screen. */
    String screen() {
        StringBuilder s = new StringBuilder();
        Activity a = front();
        s.append("activity: ").append(a == null ? "none" : a.getClass().getSimpleName()).append('\n');
        Dialog d = ShadowDialog.getLatestDialog();
        boolean dialog = d != null && d.isShowing();
        View focus = dialog ? d.getWindow().getDecorView().findFocus()
                : a == null || a.getWindow() == null ? null : a.getWindow().getDecorView().findFocus();
        s.append("focus: ").append(describe(focus)).append('\n');
        // Only the newest toast's text is shown, with a count of the unreported ones before it: if
        // toasts was 2 and count is 5, the line ends "(and 2 earlier)".
        int count = ShadowToast.shownToastCount();
        if (count > toasts) s.append("toast: ").append(ShadowToast.getTextOfLatestToast())
                .append(count > toasts + 1 ? "  (and " + (count - toasts - 1) + " earlier)" : "").append('\n');
        toasts = count;
        List<String> texts = new ArrayList<>();
        // An open panel covers the whole screen.
        View panel = a instanceof MainActivity ? ((MainActivity) a).panel : null;
        if (dialog) texts(d.getWindow().getDecorView(), texts);
        else if (panel != null) texts(panel, texts);
        else if (a != null && a.getWindow() != null) texts(a.getWindow().getDecorView(), texts);
        s.append("texts: ").append(String.join(" | ", texts)).append('\n');
        // Title and text are read under the extras keys "android.title" and "android.text".
        for (android.service.notification.StatusBarNotification n
                : app.getSystemService(android.app.NotificationManager.class).getActiveNotifications())
            s.append("notification: ").append(n.getNotification().extras.getCharSequence("android.title"))
                    .append(" / ").append(n.getNotification().extras.getCharSequence("android.text")).append('\n');
        return s.toString();
    }

    /**
     * Gives the simple class name, then the quoted text with newlines turned to spaces, then any
     * description in brackets, for example Button "OK" (confirm).
     */
    static String describe(View v) {
        if (v == null) return "none";
        String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
        CharSequence desc = v.getContentDescription();
        return v.getClass().getSimpleName() + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"")
                + (desc == null || desc.length() == 0 ? "" : " (" + desc + ")");
    }

    static void texts(View v, List<String> out) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim().replace('\n', ' '));
        } else if (v instanceof GuideGrid) {
            GuideGrid g = (GuideGrid) v;
            // Lists at most the first eight rows, numbered from 1, each with the programme at
            // GuideGrid.clock(); a row with no programme at that time shows only its title.
            for (int i = 0; i < Math.min(g.rows.size(), 8); i++) {
                Models.Programme p = g.rows.get(i).programmeAt(GuideGrid.clock());
                out.add("[" + (i + 1) + " " + g.rows.get(i).title + (p == null ? "" : ": " + p.title) + "]");
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Every view under root whose text contains the given words. */
    static List<View> find(View root, String text) {
        List<View> out = new ArrayList<>();
        CharSequence desc = root.getContentDescription();
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).contains(text)
                || desc != null && desc.toString().contains(text)) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), text));
        return out;
    }
}
