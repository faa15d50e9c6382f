/*
 * Runs full-screen playback either of a slice of live channels or of one free movie, chosen by the
 * intent that liveIntent or movieIntent builds. onCreate parses that intent and builds the views,
 * onStart creates the engine and then tunes or starts the movie, and onStop saves progress,
 * cancels the handler's work and releases the engine. Engine callbacks arrive through
 * EngineListener; failures, timeouts and ended live streams funnel into streamFailed, which
 * retries busy servers, fails over to backup streams or copies, or shows the error panel. The
 * counter tuneGen is captured by delayed and background work so that results belonging to an
 * earlier tune or a stopped session are dropped. Keys reach liveKey or movieKey through
 * dispatchKeyEvent, except that a visible actions row or error panel keeps the directional and OK
 * keys for its focused buttons.
 */
package com.seldalin.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Full-screen player for live channels and free movies: OSD, action row,
// channel-number entry and buffering/busy recovery.
public class PlayerActivity extends Activity {

    /** Creates the playback engine; replaceable. */

    static PlayerEngine.Factory engineFactory = ExoEngine.FACTORY;

    /** Wall clock used for the OSD. */
    static Clock clock = System::currentTimeMillis;

    /**
     * Source of the current time for the OSD; the static field above defaults to
     * System.currentTimeMillis and can be reassigned because it is not final.
     */
    interface Clock {
        long now();
    }

    /**
     * Extra keys written by liveIntent and movieIntent and read back in onCreate; the mode extra
     * is "live" or "movie", and any other value, including none, is read as live.
     */
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_CHANNELS = "channels";
    static final String EXTRA_INDEX = "index";
    static final String EXTRA_MOVIE = "movie";
    static final String EXTRA_POSITION = "position";
    static final String EXTRA_AUTOPLAY = "autoplay";

    /**
     * OSD bands hide 4.5 s after a non-pinned show, and a typed channel number is acted on 1.5 s
     * after its last digit.
     */
    static final long OSD_MS = 4500;
    static final long NUMBER_MS = 1500;
    /**
     * Seeks step 10 s per key press and 30 s while the key is held and repeating.
     */
    static final long SEEK_MS = 10_000;
    static final long SEEK_FAST_MS = 30_000;
    /**
     * A live stream that has not reported playing within 15 s fails with code "timeout";
     * startMovie arms the same runnable with 30 s instead.
     */
    static final long START_TIMEOUT_MS = 15_000;
    /**
     * Base delay for a busy-server retry, multiplied by the retry count, so the first retry waits
     * 4000 ms and the second 8000 ms.
     */
    static final long BUSY_RETRY_MS = 4000;

    /**
     * After two busy retries of the same stream, a third busy code is handled like any other
     * failure.
     */
    static final int MAX_BUSY_RETRIES = 2;

    /**
     * Upper bound on channels serialised into the live intent, which keeps the JSON extra bounded
     * for large lists.
     */
    static final int MAX_LIST = 200;

    /**
     * The activity's timers, retries and OSD hides are posted here, so the single
     * removeCallbacksAndMessages(null) in onStop cancels them together.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    AppState state;
    PlayerPresence presence;

    // Live vs movie.
    boolean movieMode;
    Models.Movie movie;
    /**
     * Candidate URLs for the movie, tried in order; movieUrlIndex points at the one being played
     * and moves forward in movieFailed.
     */
    private List<String> movieUrls = new ArrayList<>();
    private int movieUrlIndex;
    /**
     * Position to seek to right after the next play call; set in onStop, on a busy retry and on a
     * failover, and reset to 0 once playback reports playing.
     */
    private long resumeAt;

    // Live.
    LiveSession live;
    /**
     * True when the activity was started with the autoplay extra; together with playingOnce it
     * decides when the autoplay guard in AppState is cleared.
     */
    boolean autoplayStart;
    /**
     * Busy retries spent on the current stream; reset by tune, by onPlaying and when a failure is
     * not treated as busy.
     */
    private int busyRetries;
    /**
     * Tune epoch: raised by each tune and by onStop, and copied into background and delayed
     * callbacks, which return early when the copy no longer matches.
     */
    private int tuneGen;
    /**
     * Set on the first onPlaying of the current stream URL and cleared by playCurrentStream; it
     * gates remember() and stall-based failover in onBuffering.
     */
    private boolean startedThisStream;

    // Engine + picture.
    PlayerEngine engine;
    SurfaceView surface;
    FrameLayout root;
    /**
     * Live channels load a per-channel mode in tune, while movies use one stored mode read in
     * buildViews and saved by cyclePicture.
     */
    PictureMode picture = PictureMode.FIT;
    /**
     * Last video size and pixel aspect reported by the engine; until the first report they stay 0,
     * 0 and 1.
     */
    private int videoWidth, videoHeight;
    private float videoPixelRatio = 1f;

    // OSD.
    LinearLayout osd, topOsd, actions, movieBar, errorPanel;
    TextView osdTitle, osdNow, osdNext, osdTimes, osdEnd, osdLeft, osdStatus,
             osdPicture, sourceLine, liveBadge, yoursBadge, quality, topMeta,
             osdLogo, osdToast, errorText, tip, numberView;
    ProgramProgress liveProgress;
    TextView subtitlesView;
    TextView sourceButton, favButton, pictureButton;
    TextView errorFirst;
    ProgressBar movieProgress;
    TextView movieTime;

    // Channel-number entry.
    private final StringBuilder digits = new StringBuilder();

    /**
     * Leaves both OSD bands up while the actions row is visible; the movie bar is hidden only
     * while playing, so a paused movie keeps its progress and time shown.
     */
    private final Runnable hideOsd = () -> {
        if (actions.getVisibility() != View.VISIBLE) {
            osd.setVisibility(View.GONE);
            topOsd.setVisibility(View.GONE);
        }
        if (movieMode && engine != null && engine.isPlaying()) {
            movieBar.setVisibility(View.GONE);
        }
    };
    /**
     * Posted 8 s after showActions: collapses the row and then lets the OSD fall back to the
     * normal 4.5 s timeout.
     */
    private final Runnable hideActionsLater = () -> {
        hideActions();
        showOsd(false);
    };
    /**
     * Removed by onPlaying and showError and before every re-arm, so it only fires when the stream
     * never reported playing in time.
     */
    private final Runnable startTimeout = () -> streamFailed("timeout");
    private final Runnable numberJump = this::jumpToDigits;

    /**
     * Set when the movie reaches its end so that tickMovie and saveMovie stop writing a resume
     * position after clearMovie has dropped it.
     */
    private boolean movieFinished;
    /**
     * Becomes true on the first onPlaying in this activity's life and is never reset.
     */
    private boolean playingOnce;
    // Refresh the OSD when the current programme ends.
    private final Runnable programmeRefreshTick = () -> {
        // Re-rendering recomputes the current programme from the clock and, via renderChannel,
        // schedules the next tick.
        if (!movieMode && live != null) renderChannel(live.current());
    };
    // Per-channel time of the last guide refresh, rate-limited.
    static final long EPG_REFRESH_COOLDOWN_MS = 60_000;
    /**
     * Time of the last guide refresh per channel id: with a 60 s cooldown, a channel refreshed at
     * time t can be fetched again from t + 60000 ms on.
     */
    private final Map<Integer, Long> epgRefreshAt =
        new HashMap<>();

    /**
     * Once a second it redraws the movie bar and saves the position when playing with a positive
     * position; it re-posts itself until onEnded removes it or onStop clears the handler.
     */
    private final Runnable tickMovie = new Runnable() {
        @Override public void run() {
            updateMovieBar();
            if (!movieFinished && movie != null && engine != null &&
                engine.isPlaying() && engine.position() > 0) {
                state.saveMoviePosition(movie, engine.position(), engine.duration());
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Builds a live intent carrying up to MAX_LIST channels around index. With 500 channels and
     * index 450, start = max(0, min(350, 300)) = 300 and end = 500, so the slice holds 200
     * channels and the sent index is 150. With 50 channels and index 20, min(-80, -150) clamps to
     * 0, end is 50 and the index stays 20.
     */
    static Intent liveIntent(Context c, List<Models.Channel> channels,
                             int index, boolean autoplay) {
        // Send at most MAX_LIST channels, centred on the chosen one.
        int start = Math.max(0, Math.min(index - MAX_LIST / 2,
            channels.size() - MAX_LIST));
        int end = Math.min(channels.size(), start + MAX_LIST);
        JSONArray arr = new JSONArray();
        for (int i = start; i < end; i++) {
            // A serialisation failure becomes an unchecked exception, so callers need no
            // JSONException handling.
            try { arr.put(channels.get(i).toPlayerJson()); }
            catch (JSONException e) { throw new IllegalStateException(e); }
        }
        // The index extra is relative to the slice, not to the caller's full list.
        return new Intent(c, PlayerActivity.class)
            .putExtra(EXTRA_MODE, "live")
            .putExtra(EXTRA_CHANNELS, arr.toString())
            .putExtra(EXTRA_INDEX, index - start)
            .putExtra("autoplay", autoplay);
    }

    /**
     * Builds a movie intent with the movie as a JSON string and the start position in
     * milliseconds; a serialisation failure is rethrown unchecked.
     */
    static Intent movieIntent(Context c, Models.Movie m, long positionMs) {
        try {
            return new Intent(c, PlayerActivity.class)
                .putExtra(EXTRA_MODE, "movie")
                .putExtra(EXTRA_MOVIE, m.toJson().toString())
                .putExtra(EXTRA_POSITION, positionMs);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the intent into either movie state or a LiveSession; if nothing playable results, it
     * clears the autoplay guard and finishes before views exist. The engine is not created here
     * but in onStart.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Any window area the surface does not cover stays black.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
        state = new AppState(this);
        SourcesAdapter.load(this);
        Intent in = getIntent();
        movieMode = "movie".equals(in.getStringExtra(EXTRA_MODE));
        autoplayStart = in.getBooleanExtra("autoplay", false);

        try {
            if (movieMode) {
                // A malformed extra throws and is caught below, leaving movie null so the activity
                // finishes.
                movie = Models.Movie.parse(new JSONObject(in.getStringExtra(EXTRA_MOVIE)));
                if (movie != null) {
                    movieUrls = movie.urls();
                    // Resume point passed by the caller; 0 when the extra is absent.
                    resumeAt = in.getLongExtra(EXTRA_POSITION, 0);
                }
            } else {
                // Locate the chosen channel by identity within the sent
                // slice, skipping entries that do not parse.
                List<Models.Channel> channels = new ArrayList<>();
                JSONArray arr = new JSONArray(in.getStringExtra(EXTRA_CHANNELS));
                // The target is parsed from the sent index first, and its position is found again
                // below because skipped unparsable entries shift positions: for entries [bad, A,
                // T] with index 2 the list becomes [A, T] and the index 1.
                Models.Channel target = Models.Channel.fromJson(
                    arr.optJSONObject(in.getIntExtra(EXTRA_INDEX, 0)));
                int index = -1;
                for (int i = 0; i < arr.length(); i++) {
                    Models.Channel channel = Models.Channel.fromJson(arr.optJSONObject(i));
                    if (channel == null) continue;
                    // Matches by id; if several entries share the target's id, the last one wins
                    // because index is overwritten on each match.
                    if (target != null && channel.id == target.id) {
                        index = channels.size();
                    }
                    channels.add(channel);
                }
                // No session is made when every entry failed to parse or the target could not be
                // found, which leads to finish below.
                if (!channels.isEmpty() && index >= 0) {
                    live = new LiveSession(channels, index);
                }
            }
        } catch (JSONException | RuntimeException e) {
            Log.w("MainActivity", "bad player intent", e);
        }

        // A movie needs at least one URL; a live start needs a session.
        boolean haveItem = movieMode ? (movie != null && !movieUrls.isEmpty()) : live != null;
        if (!haveItem) {
            // Leaving without ever playing clears the autoplay guard, as onDestroy does for an
            // autoplay start that never reached playing.
            state.setAutoplayGuard(false);
            finish();
            return;
        }

        // Created only on the playable path; onResume, onPause and onStop check it for null
        // because the finishing path returns before this line.
        presence = new PlayerPresence(this, handler);
        buildViews();
    }

    /**
     * Creates a fresh engine on each start because onStop releases it; a movie then resumes from
     * resumeAt and a live channel is resolved again by tune.
     */
    @Override protected void onStart() {
        super.onStart();
        // onCreate may already have called finish, in which case no views exist for the engine to
        // use.
        if (isFinishing()) return;
        // An engine that cannot be created shows an error instead of crashing.
        try {
            // The engine renders into the SurfaceView from buildViews and reports back through a
            // new EngineListener.
            engine = engineFactory.create(this, surface, new EngineListener());
        } catch (RuntimeException e) {
            Log.e("SeldaLin", "player could not start", e);
            showError(getString(R.string.player_unavailable));
            return;
        }
        // startMovie uses the resumeAt saved by onStop; tune resolves the current channel's
        // streams from scratch.
        if (movieMode) startMovie(); else tune();
    }

    @Override protected void onResume() {
        super.onResume();
        // Remote control and foreground playback are registered only between onResume and onPause.
        RemoteControl.attach(this);
        SourcesAdapter.playbackForeground(true);
        if (presence != null) presence.start();
        // Re-applied on each resume so the system bars stay hidden after returning.
        immersive();
    }

    /**
     * Undoes onResume in reverse order before the superclass call.
     */
    @Override protected void onPause() {
        if (presence != null) presence.stop();
        SourcesAdapter.playbackForeground(false);
        RemoteControl.detach(this);
        super.onPause();
    }

    /**
     * Saves progress while the engine still exists, because saveMovie and the resume position both
     * read it; release comes last.
     */
    @Override protected void onStop() {
        if (presence != null) presence.stop();
        saveMovie();
        if (movieMode && engine != null && engine.position() > 0) resumeAt = engine.position();
        // Drop pending work and invalidate callbacks carrying this tune.
        handler.removeCallbacksAndMessages(null);
        // Raising the epoch makes in-flight resolve and guide callbacks and any busy retry compare
        // unequal and return without touching the released engine.
        tuneGen++;
        releaseEngine();
        keepScreenOn(false);
        super.onStop();
    }

    /**
     * Repeats the handler clear and release, which do nothing if onStop already ran; then clears
     * the autoplay guard for an autoplay start that never played.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releaseEngine();
        if (autoplayStart) {
            if (!playingOnce) state.setAutoplayGuard(false);
        }
        super.onDestroy();
    }

    /**
     * A failing release is only logged so teardown continues, and engine is nulled so later
     * callbacks and key handlers see no engine.
     */
    private void releaseEngine() {
        if (engine != null) {
            try { engine.release(); } catch (RuntimeException e) {
                Log.w("SeldaLin", "release failed", e);
            }
            engine = null;
        }
    }

    // -------- views --------

    private void buildViews() {
        // The whole tree is built in code. Children of the FrameLayout stack in the order added:
        // surface, subtitles, top strip, bottom OSD, number box and error panel, which showError
        // also brings to front. The movie bar is attached only in movie mode.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surface = new SurfaceView(this);
        // Clicking the picture toggles the actions row.
        surface.setOnClickListener(v -> {
            if (actions.getVisibility() == View.VISIBLE) hideActions();
            else showActions();
        });
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Live mode starts at FIT here; tune replaces it with the channel's stored mode.
        picture = movieMode ? state.pictureMode() : PictureMode.FIT;
        // The surface size depends on the root's size, so the picture is re-fitted when the root's
        // width or height changes, not on every layout.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (r - l != orr - ol || b - t != ob - ot) applyPicture();
        });

        // Subtitle line: 22sp, light text with a drop shadow.
        subtitlesView = Ui.text(this, 22, 0xFFF5F7FB, true);
        subtitlesView.setGravity(Gravity.CENTER);
        subtitlesView.setMaxLines(3);
        subtitlesView.setShadowLayer(4f, 0f, 2f, 0xFF000000);
        FrameLayout.LayoutParams sub = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        sub.setMargins(dp(80), 0, dp(80), dp(68));
        root.addView(subtitlesView, sub);

        // Top OSD strip: mark+wordmark, quality pill, local clock, toast.
        int padH = dp(48);
        int padV = dp(27);
        topOsd = new LinearLayout(this);
        topOsd.setOrientation(LinearLayout.VERTICAL);
        topOsd.setPadding(padH, padV, padH, dp(60));
        topOsd.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xB8040508, 0x00040508}));
        LinearLayout topRow = new LinearLayout(this);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logoMark = new ImageView(this);
        logoMark.setImageResource(R.drawable.logo_mark);
        topRow.addView(logoMark, new LinearLayout.LayoutParams(dp(28), dp(28)));
        ImageView word = new ImageView(this);
        word.setImageResource(R.drawable.logo_wordmark);
        word.setScaleType(ImageView.ScaleType.FIT_START);
        word.setAdjustViewBounds(true);
        LinearLayout.LayoutParams wordLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(14));
        wordLp.leftMargin = dp(8);
        topRow.addView(word, wordLp);
        // A zero-width weighted spacer pushes the quality pill and the clock to the right edge.
        topRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        quality = Ui.line(this, 12, 0xFFF5F7FB, false);
        quality.setTypeface(Ui.font(this, 600, false));
        quality.setGravity(Gravity.CENTER_VERTICAL);
        quality.setBackground(Ui.surface(this,
            0xCC131822, 0x14ffffff, 12));
        quality.setPadding(dp(11), 0, dp(11), 0);
        topRow.addView(quality, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(24)));
        quality.setVisibility(View.GONE);
        // The pill hides itself whenever its text becomes empty, so setting "" hides it without
        // touching visibility elsewhere.
        quality.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable e) {
                quality.setVisibility(e.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        // Local clock.
        topMeta = Ui.display(this, 14, 0xFFF5F7FB);
        topMeta.setSingleLine(true);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        metaLp.leftMargin = dp(14);
        topRow.addView(topMeta, metaLp);
        // Top row fixed at 32 dp, with the toast below it aligned to the end.
        topOsd.addView(topRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));
        osdToast = Ui.line(this, 12, 0xFFF5F7FB, true);
        osdToast.setBackground(Ui.surface(this,
            0xEB131822, 0x29ffffff, 10));
        osdToast.setPadding(dp(11), dp(6), dp(11), dp(6));
        osdToast.setVisibility(View.GONE);
        LinearLayout.LayoutParams toastLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toastLp.gravity = Gravity.END;
        toastLp.topMargin = dp(8);
        topOsd.addView(osdToast, toastLp);
        root.addView(topOsd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Bottom OSD band.
        osd = new LinearLayout(this);
        osd.setOrientation(LinearLayout.VERTICAL);
        // Transparent at the top to nearly opaque at the bottom, so the text rows stay readable
        // over bright video.
        GradientDrawable shade =
            new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00040508, 0xD1040508, 0xF5040508});
        osd.setBackground(shade);
        osd.setPadding(padH, dp(70), padH, padV);
        // Logo plate, channel name and badges.
        LinearLayout logoRow = new LinearLayout(this);
        logoRow.setGravity(Gravity.CENTER_VERTICAL);
        osdLogo = Ui.display(this, 11, 0xFFFFFFFF);
        osdLogo.setTypeface(Ui.font(this, 900, true));
        osdLogo.setGravity(Gravity.CENTER);
        osdLogo.setSingleLine(true);
        osdLogo.setBackground(Ui.logoPlate(this));
        logoRow.addView(osdLogo, new LinearLayout.LayoutParams(dp(56), dp(32)));
        LinearLayout name = new LinearLayout(this);
        name.setOrientation(LinearLayout.VERTICAL);
        LinearLayout line1 = new LinearLayout(this);
        line1.setGravity(Gravity.CENTER_VERTICAL);
        sourceLine = Ui.display(this, 16, 0xFFF5F7FB);
        sourceLine.setSingleLine(true);
        line1.addView(sourceLine);
        osdNow = Ui.line(this, 13, 0xFFA9B3C2, false);
        osdNow.setPadding(dp(7), 0, 0, 0);
        line1.addView(osdNow, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        name.addView(line1);
        LinearLayout badgeRow = new LinearLayout(this);
        liveBadge = Ui.liveBadge(this);
        badgeRow.addView(liveBadge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(17)));
        yoursBadge = Ui.yoursBadge(this);
        LinearLayout.LayoutParams yLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(17));
        yLp.setMarginStart(dp(5));
        badgeRow.addView(yoursBadge, yLp);
        LinearLayout.LayoutParams br = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        br.topMargin = dp(3);
        name.addView(badgeRow, br);
        // Live and Yours badges belong to live channels only.
        if (movieMode) badgeRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        nLp.setMarginStart(dp(10));
        logoRow.addView(name, nLp);
        osd.addView(logoRow);
        osdTitle = Ui.display(this, 34, 0xFFF5F7FB);
        osdTitle.setSingleLine(true);
        osdTitle.setEllipsize(TextUtils.TruncateAt.END);
        osdTitle.setPadding(0, dp(9), 0, 0);
        osd.addView(osdTitle);
        LinearLayout progRow = new LinearLayout(this);
        progRow.setGravity(Gravity.CENTER_VERTICAL);
        osdTimes = Ui.line(this, 11, 0xFFF5F7FB, false);
        progRow.addView(osdTimes);
        // Draws the elapsed share of the current programme from its fraction field, which
        // renderChannel sets.
        liveProgress = new ProgramProgress(this);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(0, dp(18), 1f);
        pLp.setMargins(dp(4), 0, dp(4), 0);
        progRow.addView(liveProgress, pLp);
        osdEnd = Ui.line(this, 11, 0xFFF5F7FB, false);
        progRow.addView(osdEnd);
        LinearLayout.LayoutParams ptLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ptLp.topMargin = dp(5);
        osd.addView(progRow, ptLp);
        LinearLayout extra = new LinearLayout(this);
        osdNext = Ui.line(this, 11, 0xFFA9B3C2, false);
        extra.addView(osdNext, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        osdLeft = Ui.line(this, 11, 0xFFA9B3C2, false);
        extra.addView(osdLeft);
        LinearLayout.LayoutParams exLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        exLp.topMargin = dp(4);
        osd.addView(extra, exLp);
        // Status line for tuning, loading, busy and backup messages; setStatus(null) hides it.
        osdStatus = Ui.line(this, 11, 0xFFFFC24D, true);
        osdStatus.setPadding(0, dp(5), 0, 0);
        osd.addView(osdStatus);
        // Shown by renderPictureOsd only when the picture mode is not FIT.
        osdPicture = Ui.line(this, 11, 0xFFA9B3C2, false);
        osdPicture.setVisibility(View.GONE);
        osd.addView(osdPicture);

        // Hint line above the actions row.
        FrameLayout tipBand = new FrameLayout(this);
        tip = Ui.line(this, 11, 0xFFF5F7FB, false);
        tip.setTypeface(Ui.font(this, 600, false));
        tip.setGravity(Gravity.CENTER_VERTICAL);
        tip.setBackground(Ui.surface(this, 0xEB131822, 0x29ffffff, 5));
        tip.setPadding(dp(8), 0, dp(8), 0);
        // Hidden until a focused action supplies its hint.
        tip.setVisibility(View.INVISIBLE);
        tipBand.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20)));
        LinearLayout.LayoutParams tbLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20));
        tbLp.setMargins(0, dp(13), 0, 0);
        osd.addView(tipBand, tbLp);
        actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setVisibility(View.GONE);
        // The hint band follows the actions row's visibility.
        tipBand.setVisibility(View.GONE);
        // Runs on each layout pass and copies the actions row's visibility to the hint band;
        // showing or hiding the row triggers a layout, so the band follows it.
        actions.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int want = actions.getVisibility();
            if (tipBand.getVisibility() != want) tipBand.setVisibility(want);
        });
        // Adding order fixes both the left-to-right focus chain built below and which chip
        // showActions focuses by default, the first one.
        if (!movieMode) {
            sourceButton = action("Source", R.drawable.ic_swap,
                "OK switches between your source and the free one",
                v -> toggleSource());
            favButton = action("Favourite", 0,
                "OK adds this channel to My TV, or removes it",
                v -> toggleFavorite());
            action(getString(R.string.action_guide), R.drawable.nav_guide,
                "OK opens the guide", v -> openGuide());
        } else {
            action("\u221210 s", 0, "OK goes back 10 seconds", v -> seek(-SEEK_MS));
            action("Play / Pause", R.drawable.ic_play,
                "OK pauses or plays", v -> movieKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false));
            action("+10 s", 0, "OK skips 10 seconds", v -> seek(SEEK_MS));
        }
        action("Audio", R.drawable.ic_audio, "OK changes the audio track",
            v -> selectTrack(false));
        action("Subtitles", R.drawable.ic_cc, "OK changes the subtitles",
            v -> selectTrack(true));
        // The label is styled with chipLabel once tune or cyclePicture runs; at build time it is
        // plain text.
        pictureButton = action(pictureLabel(), R.drawable.ic_picture,
            "OK changes the picture shape", v -> cyclePicture());
        // Long-pressing the source chip moves to the next stream of the current channel without
        // resolving the channel again; if advanceStream reports no other stream, a toast says so.
        if (!movieMode) (sourceButton != null ? sourceButton : pictureButton)
            .setOnLongClickListener(v -> {
                if (live.advanceStream()) playCurrentStream(getString(R.string.loading));
                else toast(R.string.no_other_stream);
                return true;
            });
        // The actions row scrolls horizontally when it does not fit.
        HorizontalScrollView support = new HorizontalScrollView(this);
        support.setHorizontalScrollBarEnabled(false);
        support.addView(actions);
        Ui.noClip(osd, support, actions);
        actions.setPadding(dp(4), dp(9), dp(4), 0);
        LinearLayout actionsRow = new LinearLayout(this);
        actionsRow.setGravity(Gravity.CENTER_VERTICAL);
        actionsRow.addView(support, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView backHint = Ui.line(this, 13, 0xFFA9B3C2, false);
        backHint.setText("Back to hide");
        backHint.setPadding(dp(12), dp(9), 0, 0);
        actionsRow.addView(backHint);
        backHint.setVisibility(View.GONE);
        // The Back-to-hide hint follows the actions row's visibility the same way as the tip band.
        actions.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int want = actions.getVisibility();
            if (backHint.getVisibility() != want) backHint.setVisibility(want);
        });
        Ui.noClip(actionsRow);
        osd.addView(actionsRow);
        // Chain left/right focus through the actions, stopping at the ends.
        for (int i = 0; i < actions.getChildCount(); i++)
            actions.getChildAt(i).setId(View.generateViewId());
        // Ends point at themselves: with six chips, chip 0 moves left to chip 0 and chip 5 moves
        // right to chip 5, so focus never leaves the row sideways.
        for (int i = 0; i < actions.getChildCount(); i++) {
            View a = actions.getChildAt(i);
            a.setNextFocusLeftId(actions.getChildAt(Math.max(0, i - 1)).getId());
            a.setNextFocusRightId(actions.getChildAt(
                Math.min(actions.getChildCount() - 1, i + 1)).getId());
        }
        root.addView(osd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Channel-number entry.
        numberView = Ui.display(this, 40, 0xFFF5F7FB);
        numberView.setBackground(Ui.surface(this, 0xEB131822, 0x29ffffff, 14));
        numberView.setPadding(dp(20), dp(6), dp(20), dp(6));
        numberView.setVisibility(View.GONE);
        FrameLayout.LayoutParams nl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        nl.setMargins(0, dp(67), dp(48), 0);
        root.addView(numberView, nl);

        // Movie progress bar (only shown in movie mode, inside the OSD band).
        movieBar = new LinearLayout(this);
        movieBar.setOrientation(LinearLayout.VERTICAL);
        movieBar.setBackground(Ui.round(0xD9080A0F, dp(16)));
        movieBar.setPadding(dp(24), dp(14), dp(24), dp(14));
        movieProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        movieProgress.setMax(1000);
        movieProgress.setProgressTintList(ColorStateList.valueOf(0xFFF5F7FB));
        movieProgress.setProgressBackgroundTintList(
            ColorStateList.valueOf(0x29ffffff));
        movieBar.addView(movieProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6)));
        movieTime = Ui.line(this, 11, 0xFFF5F7FB, false);
        movieTime.setPadding(0, dp(8), 0, 0);
        movieBar.addView(movieTime);
        movieBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams ml = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        ml.setMargins(dp(48), 0, dp(48), dp(30));
        if (movieMode) {
            // In movie mode the progress bar sits inside the shared OSD
            // band, replacing the programme rows.
            movieBar.setBackgroundColor(0);
            movieBar.setPadding(0, dp(8), 0, 0);
            // At this point the band holds logoRow, osdTitle, progRow, extra, osdStatus,
            // osdPicture, the tip band and actionsRow, eight children, so index 6 puts the bar
            // after the picture line and before the tip band.
            osd.addView(movieBar, osd.getChildCount() - 2,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progRow.setVisibility(View.GONE);
            extra.setVisibility(View.GONE);
        }

        // Error panel.
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setBackgroundColor(0xF2040508);
        errorPanel.setVisibility(View.GONE);
        errorPanel.setClickable(true);
        // Not focusable itself: focus goes to its buttons.
        errorPanel.setFocusable(false);
        errorText = Ui.display(this, 23, 0xFFF5F7FB);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(dp(80), 0, dp(80), dp(24));
        errorPanel.addView(errorText);
        LinearLayout errRow = new LinearLayout(this);
        errRow.setOrientation(LinearLayout.HORIZONTAL);
        errRow.setGravity(Gravity.CENTER);
        // Focus halos extend beyond the buttons.
        errRow.setClipChildren(false);
        // errorFirst receives focus when the panel appears: Next channel for live, Try again for a
        // movie.
        if (!movieMode) {
            errorFirst = errButton(errRow, getString(R.string.next_channel), v -> {
                hideError(); live.next(); tune(); });
            errButton(errRow, getString(R.string.try_again), v -> {
                hideError(); tune(); });
        } else {
            errorFirst = errButton(errRow, getString(R.string.try_again), v -> {
                // Retrying a movie restarts from its first URL, seeking to the resumeAt saved when
                // the earlier attempt failed.
                hideError(); movieUrlIndex = 0; startMovie(); });
        }
        errButton(errRow, getString(R.string.back), v -> finish());
        errorPanel.addView(errRow);
        root.addView(errorPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }

    /**
     * Creates one chip in the actions row and returns it. Focus scales the chip and moves the
     * shared tip above it with that chip's hint; the source chip's hint is computed when focused,
     * from the current preference.
     */
    private TextView action(String label, int iconRes, String what, View.OnClickListener listener) {
        TextView b = Ui.button(this, label, 12);
        b.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12.5f);
        b.setMinHeight(dp(32));
        b.setPadding(dp(13), 0, dp(13), 0);
        StateListDrawable sel =
            new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused},
            Ui.surface(this, 0xFF263042, 0x14ffffff, 16));
        sel.addState(new int[]{},
            Ui.surface(this, 0xDB131822, 0x14ffffff, 16));
        b.setBackground(sel);
        b.setTextColor(0xFFF5F7FB);
        b.setCompoundDrawableTintList(
            ColorStateList.valueOf(0xFFF5F7FB));
        b.setCompoundDrawablePadding(dp(5));
        b.setForeground(Ui.focusRing(this, 16));
        if (iconRes != 0) Ui.setIcon(b, iconRes, 13);
        b.setOnClickListener(listener);
        // Lift from the bottom edge, not the button centre.
        b.addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, orr, ob) ->
            v.setPivotY(bo - t));
        b.setOnFocusChangeListener((v, hasFocus) -> {
            Ui.applyLift(v, hasFocus, 1.06f);
            if (!hasFocus) return;
            tip.setText(v == sourceButton && live != null
                ? (SourcesAdapter.preferYours(live.current().id)
                    ? "OK switches to the free source" : "OK switches to your source")
                : what);
            tip.setVisibility(View.VISIBLE);
            View band = (View) actions.getParent();
            int scroll = band == null ? 0 : band.getScrollX();
            // Aligns the tip with the chip after horizontal scrolling: a chip at left 400 px in a
            // row scrolled by 150 px puts the tip at 250 px, never below 0.
            tip.setTranslationX(Math.max(0, v.getLeft() - scroll));
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        lp.setMarginEnd(dp(12));
        actions.addView(b, lp);
        return b;
    }

    /**
     * Adds a 36 dp button to the error row with 7 dp margins on each side.
     */
    private TextView errButton(LinearLayout row, String label, View.OnClickListener listener) {
        TextView b = Ui.button(this, label);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
        lp.setMargins(dp(7), 0, dp(7), 0);
        row.addView(b, lp);
        return b;
    }

    // -------- live flow --------

    void tune() {
        // Raised upfront: the source-resolution callback carries this
        // epoch, so a late response for a channel you left is ignored.
        final int gen = ++tuneGen;
        // Each tune gets its own two busy retries.
        busyRetries = 0;
        handler.removeCallbacks(startTimeout);
        Models.Channel ch = live.current();
        // The channel's stored picture mode is applied before any stream resolves.
        picture = state.pictureMode(ch.id);
        applyPicture();
        if (pictureButton != null) pictureButton.setText(chipLabel(pictureLabel(), 8));
        // The OSD is pinned while tuning and is released by a later showOsd(false), for example
        // from onPlaying.
        showOsd(true);
        renderChannel(ch);
        setStatus(getString(R.string.tuning));
        // Stop the previous stream at once so it does not keep playing
        // while the new channel resolves.
        if (engine != null) engine.playPause("pause");
        keepScreenOn(false);
        final int id = ch.id;
        // Resolve the channel's streams in the background.
        Bg.run(() -> SourcesAdapter.resolveWithFree(id), (res, err) -> {
            // Drops the result if another tune or onStop raised the epoch, the activity is
            // finishing, or the engine was released.
            if (gen != tuneGen || isFinishing() || engine == null) return;
            // An error, a missing result, or no URLs without a web-player flag all end in the same
            // error panel.
            if (err != null || res == null || (res.urls.isEmpty() && !res.needsWebPlayer)) {
                Log.w("SeldaLin", "patch for " + id + " unavailable: " + err);
                showError(getString(R.string.cant_play_channel, live.current().title));
                return;
            }
            if (res.needsWebPlayer) {
                // The web-player tier is not available in this build.
                showError("This channel requires a web player and is unavailable in this build.");
                return;
            }
            // Stores the resolved URLs and kinds in the session, which then serves live.url() and
            // live.kind().
            live.setStreams(res.urls, res.kinds);
            playCurrentStream(getString(R.string.loading));
        });
    }

    /**
     * Arms the start timeout and asks the engine to play the session's current URL. A synchronous
     * exception is passed to streamFailed as code "exception", which may move on to a backup
     * stream.
     */
    void playCurrentStream(String status) {
        if (engine == null) return;
        setStatus(status);
        showOsd(true);
        handler.removeCallbacks(startTimeout);
        handler.postDelayed(startTimeout, START_TIMEOUT_MS);
        // Cleared so buffering before this stream first plays shows Loading instead of being
        // counted as a stall.
        startedThisStream = false;
        try {
            engine.play(live.url(), live.kind());
        } catch (RuntimeException e) {
            Log.w("SeldaLin", "play failed", e);
            streamFailed("exception");
        }
    }

    /** 429 and 503 mean the server is busy, not that the source failed. */
    static boolean isBusy(String code) {
        // Engine error codes are compared as strings of the form "http<status>": "http503" counts
        // as busy, "http404" does not.
        return "http429".equals(code) || "http503".equals(code);
    }

    /**
     * Handles a failed start or a failed stream for both modes. Busy codes retry the same stream
     * after a growing delay; other codes report stream health for live, then try the next stream
     * or the next movie copy, and finally show the error panel.
     */
    void streamFailed(String code) {
        handler.removeCallbacks(startTimeout);
        if (isBusy(code) && busyRetries < MAX_BUSY_RETRIES) {
            busyRetries++;
            // A busy movie retry resumes where it stopped instead of from the start.
            if (movieMode && engine != null && engine.position() > 0) resumeAt = engine.position();
            setStatus(getString(R.string.server_busy));
            showOsd(true);
            // The retry runs only if no tune or stop happened during the delay and an engine still
            // exists.
            final int gen = tuneGen;
            handler.postDelayed(() -> {
                if (gen != tuneGen || engine == null) return;
                if (movieMode) startMovie(); else playCurrentStream(getString(R.string.loading));
            }, BUSY_RETRY_MS * busyRetries);
            return;
        }
        // Reset so the next stream, backup or copy, gets its own busy retries.
        busyRetries = 0;
        if (!movieMode && live != null) {
            SourcesAdapter.streamHealth(this, live.current().id,
                live.url(), code);
        }
        if (movieMode) {
            movieFailed();
            return;
        }
        Log.w("SeldaLin", "stream " + live.streamNumber() + "/"
            + live.streamCount() + " failed: " + code);
        // Failover within the session: stream 1 of 3 failing moves to stream 2, with the status
        // showing the new number and total.
        if (live.advanceStream()) {
            playCurrentStream(getString(R.string.trying_backup_n, live.streamNumber(), live.streamCount()));
            return;
        }
        // With no streams left, playback is paused so the released surface shows the error panel
        // alone.
        keepScreenOn(false);
        if (engine != null) engine.playPause("pause");
        showError(getString(R.string.cant_play_channel, live.current().title));
    }

    /**
     * Fills the OSD for a channel from its guide data at clock.now(), and schedules the
     * programme-end refresh or a guide fetch.
     */
    private void renderChannel(Models.Channel ch) {
        // Once streams are known, a kind starting with "private:" means the viewer's own source;
        // before that, a negative channel id stands for it.
        String sourceLabel = live.streamCount() > 0
            ? (live.kind().startsWith("private:") ? "Yours" : "Free")
            : (ch.id < 0 ? "Yours" : "Free");
        if (sourceButton != null)
            sourceButton.setText(chipLabel("Source  " + (
                SourcesAdapter.preferYours(ch.id) ? "Yours" : "Free"), 8));
        long now = clock.now();
        TimeZone tz = TimeZone.getDefault();
        topMeta.setText(Times.clock(now, tz));
        String qualityLabel = engine == null ? "" : engine.qualityLabel();
        // Example results: "Source 2 of 3 · HD" with three resolved streams and a quality label,
        // or just "Free" before resolution with no label.
        String info = (live.streamCount() > 0
            ? ("Source " + live.streamNumber() + " of " + live.streamCount())
            : sourceLabel)
            + (qualityLabel.isEmpty()
                ? "" : " · " + qualityLabel);
        quality.setText(info);
        sourceLine.setText(ch.title);
        yoursBadge.setVisibility("Yours".equals(sourceLabel) ? View.VISIBLE : View.GONE);
        osdLogo.setText(Ui.initialsOf(ch.title));
        osdLogo.setBackground(Ui.logoPlate(this, ch.title));

        Models.Programme current = ch.programmeAt(now);
        // A programme whose end time has already passed is treated as none.
        if (current != null && current.endMs > 0 && current.endMs <= now) current = null;
        // The next programme is searched from the current programme's end, or from now when
        // nothing is on.
        Models.Programme next = ch.programmeAfter(
            current != null && current.endMs > now ? current.endMs : now);
        osdTitle.setText(current != null ? current.title : ch.title);
        // Elapsed share, clamped to 0..1: a programme from 10:00 to 11:00 at 10:15 gives 0.25; a
        // programme without a valid start or end gives 0.
        liveProgress.fraction = current != null && current.endMs > current.startMs
            && current.startMs > 0
            ? Math.max(0, Math.min(1, (float) (now - current.startMs)
                / (current.endMs - current.startMs)))
            : 0f;
        liveProgress.invalidate();
        osdTimes.setText(current == null ? getString(R.string.guide_live_no_guide)
            : current.startMs > 0 ? Times.clock(current.startMs, tz) : "");
        osdEnd.setText(current != null && current.endMs > 0
            ? Times.clock(current.endMs, tz) : "");
        osdLeft.setText(current != null && current.endMs > now
            ? Times.left(now, current.endMs) : "");
        osdNext.setText(next == null ? "" : "Next · " + next.title
            + " · " + Times.clock(next.startMs, tz));
        // For channel 12 with three streams and no region tag this reads "Ch 12 · 2 backups"; with
        // two streams "1 backup", with one stream nothing is appended.
        osdNow.setText("Ch " + live.number() + (ch.regionTag().isEmpty()
            ? "" : " · " + ch.regionTag())
            // Facts only: the action row owns the Source/backup commands.
            + (live.streamCount() > 1
            ? " · " + (live.streamCount() - 1) + (live.streamCount() == 2
                ? " backup" : " backups") : ""));
        osdNow.setVisibility(View.VISIBLE);
        // Favourite state for negative ids comes from SourcesAdapter, for others from the cached
        // favourites in AppState.
        if (favButton != null) favButton.setText(
            ((ch.id < 0
                ? SourcesAdapter.favorite(ch.id)
                : state.cachedFavorites().contains(ch.id)) ? "♥ " : "♡ ")
                + "Favourite");
        renderPictureOsd();
        // Refresh at programme end (capped at six hours), or fetch a
        // schedule when nothing is on now.
        handler.removeCallbacks(programmeRefreshTick);
        // Wakes one second after the programme ends, at least 1 s and at most six hours away:
        // ending in 90 s gives a 91000 ms wait.
        if (current != null && current.endMs > now) {
            long wait = Math.min(21_600_000L,
                Math.max(1000, current.endMs - now + 1000));
            handler.postDelayed(programmeRefreshTick, wait);
        } else {
            maybeRefreshChannelEpg(ch, now);
        }
    }

    /**
     * Fetches fresh guide data for a channel at most once per cooldown. Positive ids ask the guide
     * API for that single channel over four hours; other ids go through SourcesAdapter. A matching
     * result replaces the session's current channel and re-renders.
     */
    private void maybeRefreshChannelEpg(Models.Channel ch, long now) {
        if (ch == null || isFinishing()) return;
        Long last = epgRefreshAt.get(ch.id);
        if (last != null && now - last < EPG_REFRESH_COOLDOWN_MS) return;
        // The time is recorded before the fetch, so a failed or empty fetch also waits out the 60
        // s cooldown.
        epgRefreshAt.put(ch.id, now);
        final int gen = tuneGen;
        final int id = ch.id;
        Bg.run(() -> {
            if (id > 0) {
                Api.GuideQuery guideQuery = new Api.GuideQuery();
                guideQuery.ids = Collections.singletonList(id);
                guideQuery.limit = 1;
                guideQuery.hours = 4;
                guideQuery.showAll = true;
                Api.GuidePage page = Api.get().guide(guideQuery);
                if (page != null) {
                    // Only an item with the same id is used; a page without it yields null and
                    // nothing changes.
                    for (Models.Channel refreshed : page.items) {
                        if (refreshed.id == id) return refreshed;
                    }
                }
                return null;
            }
            return SourcesAdapter.refreshChannelSchedule(id);
        }, (fresh, e) -> {
            // Ignored after an error or empty result, after a new tune or a stop, while finishing,
            // or if the activity is not in live mode.
            if (e != null || fresh == null || gen != tuneGen
                || isFinishing() || movieMode || live == null) return;
            // A stale callback for the channel you already left must
            // not rewrite the OSD of the channel you are on.
            if (live.current().id != id) return;
            live.replaceCurrent(fresh);
            renderChannel(fresh);
        });
    }

    /**
     * The picture line appears only for modes other than FIT, so the default shape adds no OSD
     * text.
     */
    private void renderPictureOsd() {
        if (osdPicture == null) return;
        boolean shown = picture != PictureMode.FIT;
        osdPicture.setText(getString(R.string.picture_osd, picture.label));
        osdPicture.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips the stored source preference for the current channel and tunes it again, so the same
     * channel is resolved with the other source first; focus returns to the source chip.
     */
    void toggleSource() {
        if (live == null || !SourcesAdapter.hasAlternate(live.current().id)) {
            toastText("No alternate source for this channel");
            return;
        }
        int id = live.current().id;
        SourcesAdapter.preferYours(id,
            !SourcesAdapter.preferYours(id));
        // The same channel index with the other source's streams.
        tune();
        showActions(sourceButton);
    }

    /**
     * Lists the engine's audio or subtitle labels in a dialog; the chosen row index is passed back
     * to the engine as the track, and both choosing and dismissing reopen the actions row.
     */
    private void selectTrack(boolean subtitles) {
        if (engine == null) return;
        List<String> labels = engine.trackLabels(subtitles);
        if (labels.isEmpty()) {
            toastText(subtitles ? "No subtitle tracks available" : "No audio tracks available");
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(subtitles ? "Subtitles" : "Audio")
            .setItems(labels.toArray(new String[0]), (d, which) -> {
                if (engine != null) engine.selectTrack(subtitles, which);
                showActions();
            })
            .setOnDismissListener(d -> showActions())
            .show();
    }

    /**
     * Negative ids toggle a favourite held by SourcesAdapter; other ids queue the change in
     * AppState, based on the cached state, and confirm with a toast.
     */
    private void toggleFavorite() {
        Models.Channel ch = live.current();
        if (ch.id < 0) {
            SourcesAdapter.favorite(this, ch.id,
                !SourcesAdapter.favorite(ch.id));
            renderChannel(ch);
            return;
        }
        boolean favorite = state.cachedFavorites().contains(ch.id);
        state.queueFavorite(ch.id, !favorite);
        renderChannel(ch);
        toast(!favorite ? R.string.added_mytv : R.string.removed_mytv);
        showOsd(false);
    }

    /**
     * Called on the first playing report of each stream; negative ids are recorded as watched by
     * SourcesAdapter, others remembered and queued as recent in AppState.
     */
    private void remember() {
        Models.Channel ch = live.current();
        if (ch.id < 0) {
            SourcesAdapter.watched(this, ch.id);
            return;
        }
        state.rememberChannel(ch);
        state.queueRecent(ch.id);
    }

    /**
     * Returns to the existing MainActivity on its guide tab, clearing activities above it, and
     * closes the player.
     */
    private void openGuide() {
        startActivity(new Intent(this, MainActivity.class)
            .putExtra("tab", MainActivity.Tab.GUIDE.name())
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    // -------- channel-number entry --------

    private void jumpToDigits() {
        // Runs 1.5 s after the last digit.
        numberView.setVisibility(View.GONE);
        int number;
        // An empty buffer fails to parse and becomes 0, which is then handed to live.jump like any
        // other number.
        try { number = Integer.parseInt(digits.toString()); }
        catch (NumberFormatException e) { number = 0; }
        // Cleared before the jump so the next digit starts a new number whether or not the jump
        // succeeds.
        digits.setLength(0);
        if (live.jump(number)) tune();
        else toast(R.string.no_such_channel);
    }

    // -------- movie flow --------

    void startMovie() {
        // Does nothing without an engine; the OSD is filled from the movie before playing.
        if (engine == null) return;
        osdTitle.setText(movie.title);
        osdLogo.setText(Ui.initialsOf(movie.title));
        sourceLine.setText("Free movie");
        topMeta.setText(Times.clock(System.currentTimeMillis(),
            TimeZone.getDefault()));
        osdLogo.setBackground(Ui.logoPlate(this, movie.title));
        quality.setText(engine.qualityLabel());
        osdNow.setText(movie.meta);
        setStatus(getString(R.string.loading));
        showOsd(true);
        movieBar.setVisibility(View.VISIBLE);
        handler.removeCallbacks(startTimeout);
        // Movies get a 30 s start window instead of START_TIMEOUT_MS.
        handler.postDelayed(startTimeout, 30_000);
        String url = movieUrls.get(movieUrlIndex);
        try {
            // The URL equal to the movie's hls field is played as "hls"; every other copy as
            // "auto".
            engine.play(url, url.equals(movie.hls) ? "hls" : "auto");
            // The seek is issued right after play so a resumed or failed-over copy continues from
            // resumeAt.
            if (resumeAt > 0) engine.seekTo(resumeAt);
        } catch (RuntimeException e) {
            streamFailed("exception");
            return;
        }
        // Removing first keeps a single tick running when startMovie is called again on retry or
        // failover.
        handler.removeCallbacks(tickMovie);
        handler.post(tickMovie);
    }

    /**
     * Keeps the reached position and moves to the next URL; with three URLs, a failure on index 2
     * has nowhere to go and shows the movie error.
     */
    private void movieFailed() {
        if (engine != null && engine.position() > 0) resumeAt = engine.position();
        if (movieUrlIndex + 1 < movieUrls.size()) {
            movieUrlIndex++;
            startMovie();
            // Set after startMovie because startMovie itself writes the loading status.
            setStatus(getString(R.string.trying_other_copy));
            return;
        }
        keepScreenOn(false);
        showError(getString(R.string.cant_play_movie, movie.title));
    }

    /**
     * Writes the resume point only for an unfinished movie with a positive position.
     */
    private void saveMovie() {
        if (movieFinished || !movieMode || movie == null) return;
        if (engine != null && engine.position() > 0) {
            state.saveMoviePosition(movie, engine.position(), engine.duration());
        }
    }

    private void updateMovieBar() {
        if (engine == null) return;
        long pos = engine.position();
        // Falls back to the movie's metadata duration when the engine does not know one yet.
        long dur = engine.duration() > 0 ? engine.duration() : movie.durationSec * 1000L;
        // Progress is per mille: 30 minutes into a 120-minute movie gives 300000 ms * 1000 /
        // 1200000 ms... that is, 250.
        movieProgress.setProgress(dur > 0 ? (int) Math.min(1000, pos * 1000 / dur) : 0);
        movieTime.setText(Times.duration(pos) + "  /  "
            + (dur > 0 ? Times.duration(dur) : "--:--")
            + (engine.isPlaying() ? "" : "     " + getString(R.string.paused)));
    }

    /**
     * Moves by deltaMs, clamped to 0 and, when the duration is known, to one second before the
     * end: at 55000 ms in a 60000 ms movie, +10000 lands on 59000; at 5000 ms, -10000 lands on 0.
     */
    private void seek(long deltaMs) {
        if (engine == null) return;
        long target = Math.max(0, engine.position() + deltaMs);
        long dur = engine.duration();
        if (dur > 0) target = Math.min(Math.max(0, dur - 1000), target);
        engine.seekTo(target);
        // Seeking also reveals the movie bar and lets the OSD time out.
        movieBar.setVisibility(View.VISIBLE);
        updateMovieBar();
        showOsd(false);
    }

    // -------- picture --------

    /** The engine reported a new video size: remember it and fit. */
    private void fitSurface(int w, int h, float pixelRatio) {
        videoWidth = w;
        videoHeight = h;
        videoPixelRatio = pixelRatio;
        applyPicture();
    }

    /**
     * Sizes the surface from the source dimensions and the current
     * picture mode; the surface may overflow the root and be clipped.
     */
    void applyPicture() {
        // Skipped until buildViews has created the surface and root.
        if (surface == null || root == null) return;
        int[] px = picture.surfaceSize(videoWidth, videoHeight,
            videoPixelRatio, root.getWidth(), root.getHeight());
        // A null size from the picture mode leaves the current layout untouched.
        if (px == null) return;
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        // New layout params are set only when the size changes, which avoids an extra layout pass
        // on repeated calls.
        if (lp == null || lp.width != px[0] || lp.height != px[1]) {
            surface.setLayoutParams(
                new FrameLayout.LayoutParams(px[0], px[1], Gravity.CENTER));
        }
    }

    /**
     * Styles the text from valueFrom to the end in a medium weight and lighter colour; valueFrom
     * is clamped to the length. For "Source  Yours" with 8 the styled part is "Yours".
     */
    private CharSequence chipLabel(String label, int valueFrom) {
        SpannableString s = new SpannableString(label);
        Typeface tf = Ui.font(this, 500, false);
        s.setSpan(new MetricAffectingSpan() {
            @Override public void updateMeasureState(TextPaint p) {
                p.setTypeface(tf);
            }
            @Override public void updateDrawState(TextPaint p) {
                p.setTypeface(tf);
                p.setColor(0xFFC9D1DC);
            }
        }, Math.min(valueFrom, label.length()), label.length(), 0);
        return s;
    }

    String pictureLabel() {
        return "Picture: " + picture.label;
    }

    /**
     * Advances to the next mode; movies store it globally, live channels under the current channel
     * id, then the surface, chip and OSD line are refreshed.
     */
    void cyclePicture() {
        picture = picture.next();
        if (movieMode) state.setPictureMode(picture);
        else state.setPictureMode(live.current().id, picture);
        applyPicture();
        if (pictureButton != null) pictureButton.setText(chipLabel(pictureLabel(), 8));
        renderPictureOsd();
        // If the row is open, the 8 s collapse restarts with focus kept on the picture chip.
        if (actions.getVisibility() == View.VISIBLE) showActions(pictureButton);
    }

    /**
     * Menu first opens the row on the picture chip; a second Menu while that chip has focus cycles
     * the mode.
     */
    private void menuPicture() {
        if (actions.getVisibility() == View.VISIBLE
            && pictureButton != null && pictureButton.isFocused()) cyclePicture();
        else showActions(pictureButton);
    }

    // -------- input --------

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Back is consumed on both down and up here, before the error panel or the actions row can
        // see it.
        int code = e.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) {
            // Back is handled here, on key up.
            if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) onBackKey();
            return true;
        }
        // While the error panel shows, its focused buttons get every key.
        if (errorPanel != null && errorPanel.getVisibility() == View.VISIBLE)
            return super.dispatchKeyEvent(e);
        // Up events of keys the down handlers own are consumed too, so a focused view does not
        // receive an up without its down.
        if (e.getAction() != KeyEvent.ACTION_DOWN)
            return isHandled(code) || super.dispatchKeyEvent(e);
        // Held keys arrive as repeated downs; several handlers ignore repeats or switch to faster
        // seeking on them.
        boolean repeat = e.getRepeatCount() > 0;

        return movieMode
            ? (movieKey(code, repeat) || super.dispatchKeyEvent(e))
            : (liveKey(code, repeat) || super.dispatchKeyEvent(e));
    }

    /**
     * True for the keys whose up event is swallowed: the key set handled on down, minus left,
     * right, center and Enter while the actions row is visible.
     */
    private boolean isHandled(int code) {
        boolean handled = KeyRouter.digit(code) != null
            || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
            || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
            || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE
            || code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            || code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_PAGE_DOWN
            || code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN
            || code == KeyEvent.KEYCODE_LAST_CHANNEL
            || code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO
            || code == KeyEvent.KEYCODE_GUIDE;
        if (!handled) return false;
        // While the actions row is shown, left/right/OK belong to it.
        return actions.getVisibility() != View.VISIBLE
            || (code != KeyEvent.KEYCODE_DPAD_LEFT
            && code != KeyEvent.KEYCODE_DPAD_RIGHT
            && code != KeyEvent.KEYCODE_DPAD_CENTER
            && code != KeyEvent.KEYCODE_ENTER);
    }

    private boolean liveKey(int code, boolean repeat) {
        Integer digit = KeyRouter.digit(code);
        if (digit != null) {
            // Digits past the fourth are dropped but still restart the 1.5 s wait; typing 1 then 2
            // jumps to channel 12 after the pause.
            if (digits.length() < 4) digits.append(digit);
            numberView.setText(digits);
            numberView.setVisibility(View.VISIBLE);
            handler.removeCallbacks(numberJump);
            handler.postDelayed(numberJump, NUMBER_MS);
            return true;
        }
        // Directional and OK keys belong to the actions row only while
        // it is actually shown.
        boolean actionsShown = actions.getVisibility() == View.VISIBLE;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            // Up moves to the next channel and down to the previous, closing the actions row
            // first.
            case KeyEvent.KEYCODE_PAGE_UP: hideActions(); live.next(); tune(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN: hideActions(); live.prev(); tune(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (actionsShown) return false;
                // Left switches to the previously watched channel when live.last() reports one;
                // otherwise it only shows the OSD.
                if (!repeat) { if (live.last()) tune(); else showOsd(false); }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_INFO:
                if (actionsShown) return false;
                // OK and Info open the actions row; repeated presses are ignored.
                if (!repeat) showActions(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (actionsShown) return false;
                if (!repeat) showActions(); return true;
            case KeyEvent.KEYCODE_GUIDE: openGuide(); return true;
            case KeyEvent.KEYCODE_LAST_CHANNEL: if (!repeat && live.last()) tune(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (engine != null && !repeat) {
                    // Play and Pause force their state; the combined key toggles.
                    engine.playPause(code == KeyEvent.KEYCODE_MEDIA_PLAY ? "play"
                        : code == KeyEvent.KEYCODE_MEDIA_PAUSE ? "pause" : "toggle");
                    // The playing state is read 150 ms later to set keep-screen-on after the
                    // engine has reacted.
                    handler.postDelayed(() -> { if (engine != null)
                        keepScreenOn(engine.isPlaying()); }, 150);
                }
                return true;
            case KeyEvent.KEYCODE_MENU: if (!repeat) menuPicture(); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            // Live streams do not seek; these keys only reveal the OSD.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: showOsd(false); return true;
            default: return false;
        }
    }

    private boolean movieKey(int code, boolean repeat) {
        boolean actionsShown = actions.getVisibility() == View.VISIBLE;
        if (actionsShown && (code == KeyEvent.KEYCODE_DPAD_LEFT
            || code == KeyEvent.KEYCODE_DPAD_RIGHT
            || code == KeyEvent.KEYCODE_DPAD_CENTER
            || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_NUMPAD_ENTER))
            return false; // the shown actions row takes these
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left rewinds 10 s, or 30 s per repeat while held.
                seek(-(repeat ? SEEK_FAST_MS : SEEK_MS)); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seek(repeat ? SEEK_FAST_MS : SEEK_MS); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // OK acts as play/pause for movies; the bar is shown at once and refreshed again
                // with the screen flag 150 ms later.
                if (engine != null && !repeat) {
                    engine.playPause(code == KeyEvent.KEYCODE_MEDIA_PLAY ? "play"
                        : code == KeyEvent.KEYCODE_MEDIA_PAUSE ? "pause" : "toggle");
                    handler.postDelayed(() -> { if (engine != null)
                        keepScreenOn(engine.isPlaying()); updateMovieBar(); }, 150);
                    movieBar.setVisibility(View.VISIBLE);
                    updateMovieBar();
                    showOsd(false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_INFO:
                // Show the progress bar and OSD.
                movieBar.setVisibility(View.VISIBLE);
                updateMovieBar();
                showOsd(false);
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (!repeat) menuPicture();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seek(repeat ? SEEK_FAST_MS : SEEK_MS); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seek(-(repeat ? SEEK_FAST_MS : SEEK_MS)); return true;
            default:
                return false;
        }
    }

    @Override public void onBackPressed() {
        onBackKey();
    }

    /**
     * The first Back closes the actions row; with the row hidden, Back leaves the player.
     */
    void onBackKey() {
        if (actions != null && actions.getVisibility() == View.VISIBLE) {
            hideActions();
        } else {
            finish();
        }
    }

    void showActions() { showActions(null); }

    /**
     * Pins the OSD, shows the row and focuses the given chip or the first one; the plain OSD hide
     * is cancelled and the row collapses itself after 8 s.
     */
    void showActions(View focus) {
        showOsd(true);
        actions.setVisibility(View.VISIBLE);
        (focus != null ? focus : actions.getChildAt(0)).requestFocus();
        handler.removeCallbacks(hideOsd);
        handler.removeCallbacks(hideActionsLater);
        handler.postDelayed(hideActionsLater, 8000);
    }

    void hideActions() {
        // Focus moves to the root so the hidden chips lose it; the OSD then times out after 4.5 s.
        if (actions.getVisibility() != View.VISIBLE) return;
        actions.setVisibility(View.GONE);
        root.requestFocus();
        showOsd(false);
    }

    /**
     * With keepVisible the bands stay up until a later showOsd(false) or the actions timeout;
     * otherwise they hide after OSD_MS.
     */
    void showOsd(boolean keepVisible) {
        handler.removeCallbacks(hideOsd);
        osd.setVisibility(View.VISIBLE);
        topOsd.setVisibility(View.VISIBLE);
        // Refresh the live channel's facts each time the OSD shows.
        if (!movieMode && live != null) renderChannel(live.current());
        if (!keepVisible) handler.postDelayed(hideOsd, OSD_MS);
    }

    /**
     * null hides the status line; an empty string shows it blank.
     */
    void setStatus(String text) {
        osdStatus.setText(text == null ? "" : text);
        osdStatus.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    void showError(String message) {
        // The start timeout is cancelled so it cannot call streamFailed behind the panel.
        handler.removeCallbacks(startTimeout);
        errorText.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
        errorPanel.bringToFront();
        osd.setVisibility(View.GONE);
        // Focus the first button once the panel is laid out.
        if (errorFirst != null) errorFirst.post(errorFirst::requestFocus);
    }

    void hideError() {
        errorPanel.setVisibility(View.GONE);
        // Focus goes back to the root so key handling returns to liveKey or movieKey.
        root.requestFocus();
    }

    boolean isErrorVisible() {
        return errorPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Keeps the display awake only while playback is reported as playing.
     */
    void keepScreenOn(boolean on) {
        if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void toast(int res) { toastText(getString(res)); }

    /**
     * Shows the top strip with the toast text for 3 s; a new toast restarts that time, and the
     * strip itself is left to the OSD timer.
     */
    private void toastText(String text) {
        topOsd.setVisibility(View.VISIBLE);
        osdToast.setText(text);
        osdToast.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideToast);
        handler.postDelayed(hideToast, 3000);
    }

    private final Runnable hideToast = () -> osdToast.setVisibility(View.GONE);

    private int dp(float v) { return Ui.dp(this, v); }

    /**
     * API 30 and later hide the system bars through the insets controller, with swipe revealing
     * them briefly; older versions use the sticky immersive flags.
     */
    private void immersive() {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /** Programme progress bar: rounded track, filled part and a
     *  shadowed white playhead dot. */
    static final class ProgramProgress extends View {
        /**
         * Share of the programme elapsed, 0 to 1, set by renderChannel before it calls invalidate.
         */
        float fraction;
        ProgramProgress(Context c) { super(c); }
        /**
         * The track is inset by 6 dp at both ends: if 6 dp is 18 px and the view is 300 px wide, a
         * fraction of 0.5 places the playhead at 18 + 264 * 0.5 = 150 px.
         */
        @Override protected void onDraw(Canvas canvas) {
            Paint p = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            float y = getHeight() / 2f;
            float x0 = Ui.dp(getContext(), 6);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(Ui.dp(getContext(), 4));
            p.setColor(0x29ffffff);
            canvas.drawLine(x0, y, getWidth() - x0, y, p);
            p.setColor(0xFFF5F7FB);
            float x = x0 + (getWidth() - 2 * x0) * fraction;
            canvas.drawLine(x0, y, x, y, p);
            // The shadow is set after both lines are drawn, so only the playhead dot casts it.
            p.setShadowLayer(Ui.dp(getContext(), 4), 0,
                Ui.dp(getContext(), 1), 0x80000000);
            p.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, Ui.dpf(getContext(), 5.5f), p);
        }
    }

    /**
     * Receives the engine's callbacks and turns them into status, screen-on, failover, subtitle
     * and end handling on the activity.
     */
    final class EngineListener implements PlayerEngine.Listener {

        @Override public void onFirstFrame() {
            LowRam.playing();
            // Reports a live stream as healthy for its channel once the first frame arrives.
            if (!movieMode && live != null)
                SourcesAdapter.streamHealth(PlayerActivity.this,
                    live.current().id, live.url(), "live");
        }

        @Override public void onBuffering() {
            // Stalls after a live stream has started go to the session, which decides when to move
            // to the next stream; before the start, buffering only shows Loading.
            keepScreenOn(false);
            // Once a live stream has started, stalls reported by the
            // session move playback on to the next stream.
            if (!movieMode && startedThisStream && live.stall(SystemClock.uptimeMillis())) {
                live.advanceStream();
                playCurrentStream(getString(R.string.trying_backup_n, live.streamNumber(), live.streamCount()));
            } else {
                setStatus(getString(R.string.loading));
            }
        }

        @Override public void onPlaying() {
            // Playing ends the start wait, resets busy retries and keeps the screen on.
            handler.removeCallbacks(startTimeout);
            busyRetries = 0;
            keepScreenOn(true);
            setStatus(null);
            // Runs once per stream: the first playing report remembers the channel.
            if (!movieMode && !startedThisStream) {
                startedThisStream = true;
                remember();
            }
            if (!playingOnce) {
                playingOnce = true;
                // The autoplay guard is cleared on the first successful playback of an autoplay
                // start.
                if (autoplayStart) state.setAutoplayGuard(false);
            }
            // Cleared so a later retry or failover does not seek back to the old resume point.
            resumeAt = 0;
            // Releases the pin set while tuning or loading, letting the OSD hide after 4.5 s.
            showOsd(false);
        }

        @Override public void onError(String code) {
            streamFailed(code);
        }

        @Override public void onVideoSize(int w, int h, float pr) {
            fitSurface(w, h, pr);
        }

        @Override public void onSubtitles(CharSequence text) {
            if (subtitlesView != null) subtitlesView.setText(text);
        }

        @Override public void onEnded() {
            // A finished movie clears its saved position and closes the player; a live stream that
            // ends goes through the failure path and may move to a backup.
            keepScreenOn(false);
            if (movieMode) {
                movieFinished = true;
                handler.removeCallbacks(tickMovie);
                state.clearMovie(movie.id);
                finish();
            } else {
                // A finished live stream counts as a failure.
                streamFailed("ended");
            }
        }
    }
}
