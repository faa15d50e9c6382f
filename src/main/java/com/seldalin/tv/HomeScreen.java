/*
 * Builds and drives the TV home page: a hero area at the top that describes whichever lane tile
 * has focus, and a vertical column of horizontally scrolling lanes below it. Lanes are filled on a
 * background thread through Bg.run. Each callback refills its lane only when focus is not inside
 * that lane, then calls autoFocus. Each tile's focus listener rebinds the hero through bindInfo or
 * bindChannel, which set heroChannel and heroAction; the Watch and Favourite buttons act on those
 * two fields. The muted HomePreview is queued with heroChannel on focus, scroll and show, and is
 * stopped whenever the hero changes, the screen hides or focus leaves it. Group lanes are rebuilt
 * under a generation counter so that results from replaced lanes are dropped, and onShow, onReturn
 * and load decide when to reload by comparing loadedAt with a five-minute staleness window.
 */
package com.seldalin.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Home: a hero with a muted live preview of the focused channel, then
 * lanes — Continue watching, your own groups (one lane each), your
 * sources, and the shared Live now / Sports / News lanes.
 *
 * The hero follows focus on the lanes; its Watch, Guide and Favourite
 * buttons act on whatever it currently shows. The artwork pad stays
 * anchored top-right while the lanes scroll underneath it.
 */
final class HomeScreen implements MainActivity.Screen {

    /** How long loaded lanes count as fresh before a reload. */
    private static final long STALE_MS = 5 * 60_000L;

    /** Most tiles a group lane (or My TV) shows. */
    static final int GROUP_ROW_MAX = 40;

    /** Most tiles a shared lane or Continue watching shows. */
    static final int ROW_SIZE = 24;

    static final float PREVIEW_NAME_SP = 28.0F;

    /** Layout, in dp. */
    static final int HERO_H = 320;
    /**
     * Lanes begin 12dp above the hero's bottom edge: 320 - 12 = 308dp. The lanes' frame starts a
     * further 12dp higher, at 296dp, and the scroller's 12dp top padding brings the first lane
     * back down to 308dp.
     */
    static final int ROWS_Y = HERO_H - 12;
    static final int ROWS_CLIP_Y = ROWS_Y - 12;  // top of the lanes' frame
    static final int ROWS_BLEED = 48;            // lanes run off the left edge by this much

    /**
     * One lane per group, in the order of activity.groups.live. Each lane's tag holds its group
     * id, which syncGroupRows, groupRow and onGroupsChanged match against.
     */
    final List<Ui.Row> groupRows = new ArrayList<>();

    private final MainActivity activity;
    /**
     * The root's window-focus override stops or requeues the preview. The attach listener below
     * registers a global focus listener only while the view is attached.
     */
    final FrameLayout root;

    // Hero
    final HeroBackdrop backdrop;
    final LinearLayout heroBadges;
    final TextView heroBadge;
    final TextView heroSource;
    final TextView heroTitle;
    final TextView heroMeta;
    /**
     * The visible progress bar in the meta row. Code writes to heroProgress, which forwards its
     * progress and visibility here.
     */
    final Ui.Bar heroBar;
    final TextView heroLeft;
    final ProgressBar heroProgress;
    final TextView heroNext;
    final TextView watch;
    final TextView guide;
    final TextView favourite;
    /**
     * The artwork pad's content. HomePreview is handed this view, and bindChannel and showHero
     * swap its background.
     */
    final FrameLayout heroArt;
    final TextView heroInitials;
    final ImageView heroImage;
    final TextView heroCaption;
    final HomePreview preview;

    // Lanes
    private final ScrollView scroll;
    private final LinearLayout column;
    final LinearLayout offline;
    final Ui.Row continueRow;
    final LinearLayout groupsBox;
    final Ui.Row myTvRow;
    final Ui.Row sourcesRow;
    final Ui.Row liveRow;
    final Ui.Row sportsRow;
    final Ui.Row newsRow;

    /**
     * Bumped on every full rebuild of the group lanes. loadGroup captures the current value, and
     * fillGroup discards any result whose captured value no longer matches.
     */
    private int groupsGeneration;

    /**
     * Set by onShow (and by onReturn when Home is the current tab with no panel), and cleared by
     * onHide. The preview is only requeued on window focus while this is true.
     */
    private boolean shown;
    /**
     * Stays 0 until the first load, and onShow treats 0 as never loaded. load stamps it before its
     * requests start, so a load still in flight already counts as fresh.
     */
    private long loadedAt;
    /**
     * Counts failed lane loads since the last load() call. failed() reads it to decide when to
     * show the offline note.
     */
    private int failures;
    /**
     * Set only by bindChannel, and cleared by every bindInfo. While null, Favourite does nothing
     * and the preview has no channel to queue.
     */
    private Models.Channel heroChannel;
    /**
     * Run by Watch. A null action also leaves Watch disabled (see bindInfo).
     */
    private Runnable heroAction;

    HomeScreen(MainActivity a) {
        activity = a;
        root = new FrameLayout(a) {
            // Losing window focus always stops the preview. Regaining focus requeues the hero's
            // channel only while the screen is shown.
            @Override public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                // Never preview a window nobody is looking at.
                if (!hasFocus) HomeScreen.this.preview.stop();
                else if (shown) HomeScreen.this.preview.queue(heroChannel);
            }
        };

        // — Hero backdrop: channel-tinted radial + legibility gradients.
        backdrop = new HeroBackdrop(a, HERO_H, 0.82f, 0.3f, 0.9f, 1.3f, 34);
        // Added first, so everything after it draws on top of the backdrop.
        root.addView(backdropView(a, backdrop));

        // — Hero text and buttons, bottom-left
        FrameLayout panel = new FrameLayout(a);
        // Stacks the badge row, title, meta row, next line and buttons. It is pinned to the bottom
        // of the 288dp panel, so a shorter title moves everything down rather than leaving a gap
        // below.
        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        heroBadges = new LinearLayout(a);
        top.addView(heroBadges, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 17)));
        // Never made visible. Its text holds the raw badge string of the last binding, which
        // sourcesChanged checks for "YOURS"; the visible chips live in heroBadges.
        heroBadge = Ui.line(a, 10, 0xFFF5F7FB, true);
        heroBadge.setVisibility(View.GONE);
        top.addView(heroBadge);
        heroSource = Ui.line(a, 11, 0xFFA9B3C2, false);
        // Weight 1 with zero width lets the source name take whatever space the chips leave on the
        // row.
        top.addView(heroSource, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        info.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 17)));

        heroTitle = heroTitle(a);
        heroTitle.setText("Choose something to watch");
        info.addView(heroTitle, top(a, 7));
        LinearLayout meta = new LinearLayout(a);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        heroMeta = Ui.line(a, 12, 0xFFA9B3C2, false);
        meta.addView(heroMeta, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        heroBar = new Ui.Bar(a, false);
        heroBar.setVisibility(View.GONE);
        // The bar is 150x4dp with 8dp on each side, between the programme's time range and the
        // time left.
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(Ui.dp(a, 150), Ui.dp(a, 4));
        barLp.setMargins(Ui.dp(a, 8), 0, Ui.dp(a, 8), 0);
        meta.addView(heroBar, barLp);
        heroLeft = Ui.line(a, 12, 0xFFA9B3C2, false);
        meta.addView(heroLeft, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 16));
        metaLp.topMargin = Ui.dp(a, 10);
        info.addView(meta, metaLp);

        // Never laid out: its progress and visibility are forwarded to
        // `heroBar`, which is what shows.
        heroProgress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal) {
            @Override public void setProgress(int p) {
                super.setProgress(p);
                // Maps the 0..1000 progress to a fraction, e.g. setProgress(250) gives 0.25.
                // Reading getProgress() rather than p uses the value ProgressBar has already
                // clamped to its range.
                if (heroBar != null) heroBar.setFraction(getProgress() / 1000f);
            }
            @Override public void setVisibility(int v) {
                super.setVisibility(v);
                // Anything other than VISIBLE becomes GONE on the real bar, so an INVISIBLE
                // heroProgress closes the gap in the meta row instead of leaving a blank 166dp.
                if (heroBar != null) heroBar.setVisibility(v == VISIBLE ? VISIBLE : View.GONE);
            }
        };
        // The maximum of 1000 matches the division by 1000f above.
        heroProgress.setMax(1000);

        heroNext = Ui.line(a, 11, 0xFFA9B3C2, false);
        info.addView(heroNext, top(a, 8));

        LinearLayout buttons = new LinearLayout(a);
        // Watch runs the hero's action; Guide opens the guide; Favourite
        // toggles the hero's channel in My TV.
        watch = heroButton(a, "Watch", R.drawable.ic_play);
        guide = heroButton(a, "Guide", R.drawable.nav_guide);
        favourite = heroButton(a, "Favourite", R.drawable.ic_heart);
        // Both buttons start disabled. bindInfo enables Watch when an action exists, and
        // bindChannel enables Favourite.
        Ui.setEnabled(watch, false);
        Ui.setEnabled(favourite, false);
        watch.setOnClickListener(v -> {
            // Stops the muted preview before the player or guide takes over.
            stopPreview();
            if (heroAction != null) heroAction.run();
        });
        guide.setOnClickListener(v -> {
            stopPreview();
            a.showGuide(null);
        });
        // Reads the current state, flips it, and then labels the button with the new state: a
        // channel that was a favourite now reads "Favourite".
        favourite.setOnClickListener(v -> {
            Models.Channel c = heroChannel;
            if (c == null) return;
            boolean isFavourite = a.isFavorite(c.id);
            a.setFavorite(c.id, !isFavourite);
            Toast.makeText(a, isFavourite ? R.string.removed_mytv : R.string.added_mytv,
                    Toast.LENGTH_SHORT).show();
            favourite.setText(isFavourite ? "Favourite" : "Favourited");
        });
        // Each button is 36dp tall with 12dp after it.
        for (TextView b : new TextView[]{watch, guide, favourite}) {
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 36));
            blp.setMarginEnd(Ui.dp(a, 12));
            buttons.addView(b, blp);
        }
        info.addView(buttons, top(a, 15));
        panel.addView(info, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // The panel is 420x288dp at the top-left. Because info is bottom-aligned inside it, the
        // buttons sit near the hero's lower edge.
        root.addView(panel, new FrameLayout.LayoutParams(
                Ui.dp(a, 420), Ui.dp(a, 288)));

        // — Artwork pad, anchored top-right.
        FrameLayout art = new FrameLayout(a);
        art.setBackground(Ui.round(0xFF131822, Ui.dpf(a, 14)));
        // Clipping to the rounded outline also rounds whatever the preview or logo draws inside
        // the pad.
        art.setClipToOutline(true);
        // The elevation keeps the pad drawn above the lanes' frame, which is added to root later,
        // so lanes scroll underneath it.
        art.setElevation(Ui.dpf(a, 16));
        art.setForeground(Ui.surface(a, 0, 0x29FFFFFF, 14));

        heroArt = new FrameLayout(a);
        heroArt.setClipToOutline(true);
        // Fallback text shown in the pad until a logo loads, or for info bindings, where it
        // repeats the title.
        heroInitials = Ui.text(a, 28, Color.WHITE, true);
        heroInitials.setTypeface(Ui.font(a, 700, true));
        heroInitials.setLetterSpacing(-0.03f);
        heroInitials.setMaxLines(2);
        heroInitials.setEllipsize(TextUtils.TruncateAt.END);
        heroInitials.setGravity(Gravity.BOTTOM | Gravity.START);
        heroInitials.setShadowLayer(Ui.dpf(a, 6), 0, Ui.dpf(a, 1), 0x59000000);
        heroInitials.setPadding(Ui.dp(a, 18), Ui.dp(a, 17), Ui.dp(a, 18), Ui.dp(a, 15));
        heroArt.addView(heroInitials, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the initials, so a loaded logo covers them.
        heroImage = new ImageView(a);
        heroArt.addView(heroImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        art.addView(heroArt, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only channel bindings show this caption: bindChannel makes it visible and showHero hides
        // it.
        heroCaption = Ui.badge(a, "Live preview · muted", 0xFFF5F7FB, 0xB807090D, 0x00000000);
        heroCaption.setVisibility(View.GONE);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 17), Gravity.END | Gravity.BOTTOM);
        clp.setMargins(0, 0, Ui.dp(a, 10), Ui.dp(a, 10));
        art.addView(heroCaption, clp);

        // A 320x180dp pad (16:9) with its top at 320 - 245 = 75dp and 48dp in from the right edge.
        FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(
                Ui.dp(a, 320), Ui.dp(a, 180), Gravity.TOP | Gravity.END);
        alp.setMargins(0, Ui.dp(a, HERO_H - 245), Ui.dp(a, 48), 0);
        root.addView(art, alp);

        // The preview gets the pad to draw in and a check that is true only while the screen is
        // shown and focus is inside root.
        preview = new HomePreview(a, heroArt, () -> shown && root.hasFocus());

        // — Lanes, one vertical scroller. Focusable off: a DPAD jump
        // must always land on a lane tile carrying its focus listener.
        FrameLayout rowsWrap = new FrameLayout(a);
        scroll = new ScrollView(a);
        scroll.setFocusable(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setSmoothScrollingEnabled(true);
        // The 48dp left padding cancels the frame's -48dp ROWS_BLEED margin, so the first tiles
        // line up with the hero text while tiles scrolled left can run off the screen edge.
        scroll.setPadding(Ui.dp(a, 48), Ui.dp(a, 12), 0, 0);
        column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, 0, 0, Ui.dp(a, 40));
        scroll.addView(column);
        rowsWrap.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The frame starts at ROWS_CLIP_Y (296dp), overlapping the hero's lower part.
        rlp.setMargins(-Ui.dp(a, ROWS_BLEED), Ui.dp(a, ROWS_CLIP_Y), 0, 0);
        root.addView(rowsWrap, rlp);

        // Re-queue the hero's preview as the lanes scroll.
        scroll.setOnScrollChangeListener((s, sx, sy, osx, osy) -> preview.queue(heroChannel));

        // Stop the preview when focus leaves this screen or the view detaches.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Stops the preview as soon as global focus moves to a view outside root, such as the
            // tab bar.
            final ViewTreeObserver.OnGlobalFocusChangeListener focusListener =
                    (o, n) -> { if (!root.hasFocus()) preview.stop(); };
            @Override public void onViewAttachedToWindow(View v) {
                root.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
            }
            @Override public void onViewDetachedFromWindow(View v) {
                preview.stop();
                // Removed on detach so a detached screen's listener does not keep firing on the
                // window's tree.
                root.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
            }
        });

        Ui.noClip(scroll, column);
        Ui.fadeEdges(scroll);
        // A 75dp strip down the right edge, starting 300dp from the top, that fades the lanes into
        // the page colour where they leave the screen.
        View edge = new View(a);
        edge.setBackground(fade(true));
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                Ui.dp(a, 75), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        tlp.topMargin = Ui.dp(a, 300);
        root.addView(edge, tlp);
        // A 60dp fade at the bottom, so the last visible lane dissolves into the page.
        root.addView(bottomFade(a, 60));

        // — Offline: shown after repeated load failures, with a retry.
        offline = new LinearLayout(a);
        offline.setOrientation(LinearLayout.VERTICAL);
        offline.setVisibility(View.GONE);
        TextView msg = Ui.text(a, 16, 0xFFF5F7FB, false);
        msg.setText(R.string.offline_message);
        msg.setPadding(0, Ui.dp(a, 24), Ui.dp(a, 152), Ui.dp(a, 16));
        offline.addView(msg);
        TextView retry = Ui.button(a, a.getString(R.string.retry));
        Ui.setIcon(retry, R.drawable.ic_refresh, 14);
        // load() hides this block again and resets the failure count before retrying.
        retry.setOnClickListener(v -> load());
        offline.addView(retry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 36)));
        Ui.noClip(offline);
        column.addView(offline);

        // row() appends to the column, so the lane order here is the on-screen order: offline,
        // Continue watching, the groups box, sources, Live now, Sports, News.
        continueRow = row(R.string.row_continue);
        // Your own groups sit between Continue watching and the shared
        // lanes, in their own box so they can be rebuilt without
        // touching the lanes around them.
        groupsBox = new LinearLayout(a);
        groupsBox.setOrientation(LinearLayout.VERTICAL);
        Ui.noClip(groupsBox);
        column.addView(groupsBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        myTvRow = new Ui.Row(a, a.getString(R.string.row_my_tv));
        myTvRow.setVisibility(View.GONE);
        // Your sources: a card per added source, then "Add a source" as
        // the final card.
        sourcesRow = new Ui.Row(a, "Your sources");
        sourcesRow.setVisibility(View.GONE);
        column.addView(sourcesRow, rowLp());
        liveRow = row(R.string.row_live_now);
        sportsRow = row(R.string.row_sports);
        newsRow = row(R.string.row_news);

        Ui.noClip(root, panel, info, buttons);

        // Group lanes are excluded because onGroupsChanged wires each one as it is built. Each
        // listener clips tiles scrolled past the left edge and requeues the preview.
        Ui.Row[] lanes = {continueRow, sourcesRow, liveRow, sportsRow, newsRow};
        for (Ui.Row lane : lanes) {
            lane.scroller.setOnScrollChangeListener((s, sx, sy, osx, osy) -> {
                clipRow(lane.scroller, sx);
                preview.queue(heroChannel);
            });
        }
        // Starts with a neutral hero whose backdrop and art are seeded from the prompt text.
        showHero("Choose something to watch", "");
    }

    // — Builders ——————————————————————————————————————————

    /** Hides tiles scrolled past a lane's left edge, keeping a 14dp margin. */
    static void clipRow(HorizontalScrollView scroller, int scrollX) {
        // With no horizontal scroll the clip is removed. Otherwise the clip starts 14dp before
        // scrollX and is effectively unbounded elsewhere; e.g. at density 2 with scrollX 300px,
        // drawing left of 272px is hidden.
        scroller.setClipBounds(scrollX <= 0 ? null : new Rect(
                scrollX - Ui.dp(scroller.getContext(), 14), -1048576, scrollX + 1048576, 1048576));
    }

    /** A hero backdrop that spills 104dp past the left edge. */
    static View backdropView(Context context, HeroBackdrop hero) {
        View view = new View(context);
        view.setBackground(hero);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The -104dp margin lets the gradient run under the lanes' 48dp bleed and beyond the left
        // edge.
        lp.leftMargin = -Ui.dp(context, 104);
        view.setLayoutParams(lp);
        return view;
    }

    /** Transparent → page colour, horizontally or vertically. */
    static Drawable fade(boolean horizontal) {
        PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(new RectShape());
        drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            // The factory is asked for a shader at the drawable's actual size, so the gradient
            // always spans the full view. It is transparent at the start and solid page colour
            // from 85% onward.
            @Override public Shader resize(int w, int h) {
                return new LinearGradient(0, 0, horizontal ? w : 0, horizontal ? 0 : h,
                        new int[]{0x0007090D, 0xFF07090D, 0xFF07090D},
                        new float[]{0f, .85f, 1f}, Shader.TileMode.CLAMP);
            }
        });
        return drawable;
    }

    /**
     * A vertical fade of the given height pinned to the bottom, spilling 104dp left like the
     * backdrop.
     */
    static View bottomFade(Context context, int bottomDp) {
        View v = new View(context);
        v.setBackground(fade(false));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, bottomDp), Gravity.BOTTOM);
        lp.leftMargin = -Ui.dp(context, 104);
        v.setLayoutParams(lp);
        return v;
    }

    /** The 34sp hero headline: at most two tight lines, then ellipsis. */
    static TextView heroTitle(Context context) {
        TextView title = Ui.display(context, 34, 0xFFF5F7FB);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(0, 0.85950404f);
        title.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        return title;
    }

    /** Secondary button with an optional glyph. */
    static TextView heroButton(Context context, String label, int icon) {
        TextView button = Ui.button(context, label);
        // Passing 0 as the icon gives a text-only button.
        if (icon != 0) {
            Ui.setIcon(button, icon, 14);
            button.setCompoundDrawablePadding(Ui.dp(context, 7));
        }
        return button;
    }

    /**
     * Full-width, wrap-height params with the given top gap in dp, used to space the hero's
     * stacked lines.
     */
    static LinearLayout.LayoutParams top(Context c, float gapDp) {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.topMargin = Ui.dp(c, gapDp);
        return l;
    }

    /**
     * The hero's chips, built fresh per binding from a "·"-separated
     * list: LIVE gets the live badge, YOURS reads "Your source".
     */
    static void showBadges(LinearLayout row, String raw) {
        // Removes the previous binding's chips before building new ones; a null string leaves the
        // row empty.
        Context c = row.getContext();
        row.removeAllViews();
        if (raw == null) return;
        // LIVE is shown without FREE.
        boolean live = raw.toUpperCase(Locale.ROOT).startsWith("LIVE");
        // Splits on middle dots with any surrounding whitespace. An empty string gives one empty
        // piece, which is skipped, so no chips appear.
        for (String b : raw.split("\\s*·\\s*")) {
            b = b.trim();
            if (b.isEmpty() || live && b.equalsIgnoreCase("FREE")) continue;
            TextView badge;
            if (b.equalsIgnoreCase("LIVE")) badge = Ui.liveBadge(c);
            else if (b.equalsIgnoreCase("YOURS"))
                badge = Ui.badge(c, "Your source", 0xFF7FE0A0, 0xB807090D, 0x807FE0A0);
            else badge = Ui.badge(c, b, 0xFFF5F7FB, 0xB807090D, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(c, 17));
            lp.setMarginEnd(Ui.dp(c, 7));
            row.addView(badge, lp);
        }
    }

    /** [startMs, endMs] rendered as "10:00 – 12:00". */
    static String shortRange(long startMs, long endMs) {
        // Both ends use the device's default time zone.
        TimeZone zone = TimeZone.getDefault();
        String start = Times.clock(startMs, zone);
        String end = Times.clock(endMs, zone);
        // When both strings share their last three characters, those characters are dropped from
        // the start time. For example, if the clocks read "9:30 PM" and "11:00 PM", the result is
        // "9:30 – 11:00 PM". Strings of three characters or fewer are left whole.
        if (start.length() > 3 && end.endsWith(start.substring(start.length() - 3)))
            start = start.substring(0, start.length() - 3);
        return start + " – " + end;
    }

    /**
     * Full-width lanes with 3dp between them.
     */
    private LinearLayout.LayoutParams rowLp() {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.bottomMargin = Ui.dp(activity, 3);
        return l;
    }

    /**
     * Lanes stay hidden until a fill shows them, and are appended to the column in call order.
     */
    private Ui.Row row(int title) {
        Ui.Row r = new Ui.Row(activity, activity.getString(title));
        r.setVisibility(View.GONE);
        column.addView(r, rowLp());
        return r;
    }

    // — MainActivity.Screen ————————————————————————————————

    @Override public View view() { return root; }

    @Override public void onShow() {
        shown = true;
        // The sources lane always ends in an Add card once built, so a count of 0 means it has
        // never been built.
        if (sourcesRow.count() == 0) sourcesChanged();
        preview.queue(heroChannel);
        // Skips the reload when the last load started at most 5 minutes (300,000ms) ago; a
        // loadedAt of 0 always reloads.
        if (loadedAt != 0 && System.currentTimeMillis() - loadedAt <= STALE_MS) return;
        load();
    }

    void load() {
        loadedAt = System.currentTimeMillis();
        failures = 0;
        offline.setVisibility(View.GONE);
        // A retry brings the skeleton back to empty lanes.
        for (Ui.Row r : new Ui.Row[]{liveRow, sportsRow, newsRow})
            if (r.count() == 0) r.skeleton(6);
        loadContinue();
        // Live now asks for live-first channels across all categories and gets no See all tile.
        // Sports and News pass their category both as the filter and as the guide target for See
        // all.
        loadChannels(liveRow, null, true, null);
        loadChannels(sportsRow, "sports", false, "sports");
        loadChannels(newsRow, "news", false, "news");
    }

    /** Back from the player or guide: refresh what may have changed. */
    void onReturn() {
        // Only marks the screen as shown when Home is the current tab with no panel open.
        if (activity.current == MainActivity.Tab.HOME && activity.panel == null) shown = true;
        sourcesChanged();
        loadContinue();
        // A loadedAt of 0 gives a huge difference here, so a return before any load also triggers
        // one.
        if (System.currentTimeMillis() - loadedAt > STALE_MS) load();
    }

    /** Sources changed: rebuild the sources lane and resync the group lanes. */
    void sourcesChanged() {
        preview.stop();
        syncGroupRows();
        // A hero still describing a source, or a channel badged YOURS, may refer to a source that
        // has just changed, so it is reset to the neutral prompt.
        if (heroBadge.getText().toString().contains("YOURS"))
            bindInfo("Choose something to watch", "", "", null);
        // Focus moves to the tab bar before the focused tile is removed, so focus is not lost with
        // it.
        if (hasFocusIn(sourcesRow)) activity.focusTab();   // the lane is about to be rebuilt
        sourcesRow.items.removeAllViews();
        List<String[]> stats = SourcesAdapter.homeSources();
        for (String[] s : stats) sourcesRow.add(sourceTile(s));
        // The Add card is always last, after one tile per source.
        sourcesRow.add(addSourceTile());
        sourcesRow.setVisibility(View.VISIBLE);
        // The heading detail is worked out from the same stats used to build the tiles.
        sourcesHeading(stats);
    }

    /** A configured source card; clicking opens the sources page. */
    Ui.Tile sourceTile(String[] s) {
        // s[1] is the source's name and s[2] its detail line. sourcesHeading parses s[2] for a
        // channel count.
        Ui.Tile tile = new Ui.Tile(activity, 152);
        tile.setSeed(s[1]);
        tile.title.setText(s[1]);
        tile.subtitle.setText(s[2]);
        tile.setContentDescription(s[1] + ", your source, " + s[2]);
        tile.setOnClickListener(v -> { preview.stop(); SourcesAdapter.openSources(activity); });
        // There is no action, so Watch stays disabled. The YOURS badge seeds the hero's art from
        // the source name.
        bindFocus(tile, () -> bindInfo(s[1], s[2], "YOURS", null));
        return tile;
    }

    /** The final "Add a source" card of the sources lane. */
    Ui.Tile addSourceTile() {
        Ui.Tile tile = new Ui.Tile(activity, 152);
        // The card's art is transparent, with only a dashed 1dp outline.
        GradientDrawable art = Ui.round(0x00000000, Ui.dpf(activity, 10));
        // Dashed outline: 4dp dash, 3dp gap.
        art.setStroke(Ui.dp(activity, 1), 0x29FFFFFF,
                Ui.dpf(activity, 4), Ui.dpf(activity, 3));
        tile.art.setBackground(art);
        plainLabel(tile, "+ Add on your phone");
        tile.title.setText("Add a source");
        tile.setContentDescription("Add a source on your phone");
        tile.setOnClickListener(v -> { preview.stop(); SourcesAdapter.openSources(activity); });
        bindFocus(tile, () -> bindInfo("Your sources",
                "Add a source on your phone", "YOURS", null));
        return tile;
    }

    /** A plain 12sp centred label in a card (no initials styling). */
    private void plainLabel(Ui.Tile tile, String text) {
        // Overrides the initials styling that Ui.Tile gives this text: smaller size, grey colour,
        // medium weight, no tracking, no shadow, and centred gravity.
        tile.initials.setText(text);
        tile.initials.setTextColor(0xFFA9B3C2);
        tile.initials.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
        tile.initials.setTypeface(Ui.font(activity, 500, false));
        tile.initials.setLetterSpacing(0);
        tile.initials.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        tile.initials.setGravity(Gravity.CENTER);
    }

    /** "Your sources   N sources · M channels", the detail set small. */
    void sourcesHeading(List<String[]> stats) {
        int channels = 0;
        for (String[] s : stats) {
            // Counts only detail lines made entirely of a number and "channel(s)". For example,
            // "1,200 channels" and "1 channel" add up to 1201, giving "2 sources · 1,201
            // channels".
            Matcher m = Pattern.compile("^([\\d,]+) channels?$").matcher(s[2]);
            if (m.matches()) {
                // A number that overflows int throws, and that source is then left out of the
                // total.
                try { channels += Integer.parseInt(m.group(1).replace(",", "")); }
                catch (NumberFormatException ignored) {}   // keep a partial count
            }
        }
        String detail = "";
        // With no sources the heading is just "Your sources"; the channel part is added only when
        // the total is above zero.
        if (!stats.isEmpty()) {
            String n = stats.size() == 1 ? "1 source" : stats.size() + " sources";
            detail = n + (channels > 0
                    ? " · " + String.format(Locale.US, "%,d", channels)
                    + (channels == 1 ? " channel" : " channels") : "");
        }
        SpannableStringBuilder heading = new SpannableStringBuilder("Your sources");
        if (!detail.isEmpty()) {
            // The three spans cover only the appended detail, from after "Your sources" to the
            // end. They set an 11sp size (dip=true), grey colour and the 500-weight face.
            int d = heading.length();
            heading.append("   ").append(detail);
            heading.setSpan(new AbsoluteSizeSpan(
                            Math.round(11f), true), d, heading.length(), 0);
            heading.setSpan(new ForegroundColorSpan(0xFFA9B3C2),
                    d, heading.length(), 0);
            heading.setSpan(new HeroSmallSpan(Ui.font(activity, 500, false)),
                    d, heading.length(), 0);
        }
        sourcesRow.heading.setText(heading);
    }

    // — Your groups: one lane per group ——————————————————

    /** Draw a lane per group, in the account's order. */
    void onGroupsChanged() {
        // Remembers which group's lane held focus so that loadGroup can put focus back on that
        // lane's first tile after the rebuild.
        String keep = null;
        for (Ui.Row r : groupRows)
            if (r.hasFocus()) keep = (String) r.getTag();
        // Focus moves to the tab bar before the lanes are removed, so it is not lost.
        if (keep != null) activity.focusTab();
        // Bumping the generation first makes fillGroup drop any load still running for the lanes
        // about to be discarded.
        groupsGeneration++;
        groupRows.clear();
        groupsBox.removeAllViews();
        for (MyGroups.Group g : activity.groups.live) {
            Ui.Row row = new Ui.Row(activity, g.label());
            row.setTag(g.id);
            row.setContentDescription(g.label() + ", your group");
            // Each new lane stays hidden until fillGroup gives it tiles.
            row.setVisibility(View.GONE);
            row.scroller.setOnScrollChangeListener((s, sx, sy, osx, osy) -> {
                clipRow(row.scroller, sx);
                preview.queue(heroChannel);
            });
            groupRows.add(row);
            groupsBox.addView(row, rowLp());
            loadGroup(row, g, groupsGeneration, g.id.equals(keep));
        }
    }

    /** Normal refreshes refill existing lanes; rebuilding is only for membership changes. */
    void syncGroupRows() {
        List<MyGroups.Group> groups = activity.groups.live;
        // A rebuild is needed only if the count, the order of ids or any label differs. For
        // example, renaming one group fails the label check and rebuilds every lane.
        boolean same = groups.size() == groupRows.size();
        for (int i = 0; same && i < groups.size(); i++)
            same = groups.get(i).id.equals(groupRows.get(i).getTag())
                    && groups.get(i).label().contentEquals(groupRows.get(i).heading.getText());
        if (!same) { onGroupsChanged(); return; }
        // Same lanes: each one is refilled in place under the current generation, with no focus
        // restore.
        for (int i = 0; i < groups.size(); i++)
            loadGroup(groupRows.get(i), groups.get(i), groupsGeneration, false);
    }

    Ui.Row groupRow(String id) {
        // A linear search by group id that returns null when no lane matches. The id must not be
        // null.
        for (Ui.Row r : groupRows) if (id.equals(r.getTag())) return r;
        return null;
    }

    /** One group's public channels, in the group's order. */
    private void loadGroup(Ui.Row row, MyGroups.Group g, int generation, boolean focusAfter) {
        Bg.run(() -> {
            // Capped at 40 public ids. An empty list returns without a network call, and fillGroup
            // can still add channels from the user's own sources.
            List<Integer> ids = GroupChannels.publicIds(g);
            if (ids.size() > GROUP_ROW_MAX) ids = new ArrayList<>(ids.subList(0, GROUP_ROW_MAX));
            if (ids.isEmpty()) return new ArrayList<Models.Channel>();
            return GroupChannels.ordered(ids,
                    Api.get().timeline(null, null, ids, false, 0, ids.size()).items);
        }, (channels, err) -> fillGroup(row, g, err == null && channels != null
                ? channels : new ArrayList<>(), generation, focusAfter));
    }

    private void fillGroup(Ui.Row row, MyGroups.Group g, List<Models.Channel> found,
                           int generation, boolean focusAfter) {
        if (generation != groupsGeneration) return;   // the lanes were rebuilt meanwhile
        Set<Integer> public_ = new HashSet<>();
        for (Models.Channel c : found) public_.add(c.id);
        List<Models.Channel> all = new ArrayList<>(found);
        // Adds the user's own sources' channels for this group, given the public ids already
        // found. The merged list is then put into group order.
        all.addAll(SourcesAdapter.groupRows(g, public_, false));
        GroupChannels.sortByGroup(activity, all, g);
        // The cap is applied after sorting, e.g. 35 public plus 10 own channels gives 45 sorted
        // and the first 40 shown. The group's category becomes the See all target.
        fillChannels(row, all.size() > GROUP_ROW_MAX
                ? new ArrayList<>(all.subList(0, GROUP_ROW_MAX)) : all, g.category());
        // Only the lane whose group held focus before a rebuild gets focus back.
        if (focusAfter && row.count() > 0) row.items.getChildAt(0).requestFocus();
    }

    void onAccountChanged() {
        sourcesChanged();
    }

    // — Lanes and hero bindings ———————————————————————————

    /**
     * Three failed loads, with nothing in Continue watching, show the
     * offline note and drop lanes still showing their skeleton.
     */
    private void failed() {
        // Every failed lane since the last load() counts, so a single load where Live, Sports and
        // News all fail shows the note on the third failure. A visible Continue watching lane
        // keeps the page from going offline.
        if (++failures < 3 || continueRow.getVisibility() == View.VISIBLE) return;
        offline.setVisibility(View.VISIBLE);
        // Only lanes still showing their skeleton are dropped; lanes with real tiles stay.
        for (Ui.Row r : new Ui.Row[]{myTvRow, liveRow, sportsRow, newsRow})
            if (r.isSkeleton()) { r.items.removeAllViews(); r.setVisibility(View.GONE); }
    }

    /** A failed load must not leave placeholders hanging about. */
    private static void clearSkeleton(Ui.Row row) {
        // Used after a lane's own load fails, so that lane drops its placeholders even when the
        // page is not yet offline.
        if (row.isSkeleton()) { row.items.removeAllViews(); row.setVisibility(View.GONE); }
    }

    private void loadContinue() {
        // Start with what we remember, then refresh it with guide data
        // once the network answers.
        List<Models.Channel> recent = activity.state.recentChannels();
        // Saved channels show immediately. An empty list hides the lane and needs no request.
        fillContinue(recent);
        if (recent.isEmpty()) return;
        List<Integer> ids = new ArrayList<>();
        // Negative ids belong to the user's own sources (channelTile labels them "your source")
        // and are not sent to the catalogue.
        for (Models.Channel c : recent) if (c.id > 0) ids.add(c.id);  // catalogue ids
        if (ids.isEmpty()) return;
        Bg.run(() -> Api.get().timeline(null, null, ids, false, 0, ids.size()).items,
                (items, err) -> {
                    if (err != null || items == null) return;
                    // The answer may hold fewer channels than asked: keep
                    // the saved ones where no fresh match came back.
                    List<Models.Channel> fresh = new ArrayList<>();
                    for (Models.Channel c : recent) {
                        Models.Channel match = c;
                        // Keeps the saved order and length. When the answer holds the same id more
                        // than once, the last match wins.
                        for (Models.Channel f : items) if (f.id == c.id) match = f;
                        fresh.add(match);
                    }
                    fillContinue(fresh);
                });
    }

    private void fillContinue(List<Models.Channel> channels) {
        // Don't replace the cards under the user's focus.
        if (hasFocusIn(continueRow)) return;
        continueRow.items.removeAllViews();
        // Only the most recent channel gets the "last" badge. The loop stops once the lane holds
        // 24 tiles.
        if (!channels.isEmpty()) continueRow.add(channelTile(channels, 0, activity.getString(R.string.badge_last)));
        for (int k = 1; k < channels.size() && continueRow.count() < ROW_SIZE; k++)
            continueRow.add(channelTile(channels, k, null));
        continueRow.setVisibility(continueRow.count() > 0 ? View.VISIBLE : View.GONE);
        // Runs after every fill, including a fill from saved channels, so focus can land on
        // Continue watching before the network answers.
        autoFocus();
    }

    private void loadMyTv() {
        // Signed out or no favourites: two cards leading to the guide or sign-in.
        List<Integer> ids = new ArrayList<>(activity.favorites.subList(0, Math.min(activity.favorites.size(), 40)));
        if (ids.isEmpty()) {
            // Leaves the two cards alone while the user is on them.
            if (hasFocusIn(myTvRow)) return;
            myTvRow.items.removeAllViews();
            // Signed in, the first card invites picking favourites in the guide; signed out, it
            // leads to sign-in. The second card always opens the guide.
            Ui.Tile opener = infoTile(activity.isSignedIn() ? R.string.mytv_empty_title : R.string.mytv_signin_title,
                    activity.isSignedIn() ? R.string.mytv_empty_body : R.string.mytv_signin_body);
            opener.setOnClickListener(v -> {
                if (activity.isSignedIn()) activity.showGuide(null);
                else activity.showSignIn();
            });
            myTvRow.add(opener);

            Ui.Tile browse = infoTile(R.string.mytv_browse_title, R.string.mytv_browse_body);
            browse.setOnClickListener(v -> activity.showGuide(null));
            myTvRow.add(browse);
            myTvRow.setVisibility(View.VISIBLE);
            autoFocus();
            return;
        }
        Bg.run(() -> Api.get().timeline(null, null, ids, false, 0, ids.size()).items,
                (items, err) -> {
                    if (err != null || items == null) {
                        failed();
                        clearSkeleton(myTvRow);
                        return;
                    }
                    // Keep the favourites' saved order.
                    List<Models.Channel> ordered = new ArrayList<>();
                    // Rebuilds the list in favourites order; favourites missing from the answer
                    // are left out.
                    for (int id : ids)
                        for (Models.Channel c : items) if (c.id == id) ordered.add(c);
                    fillChannels(myTvRow, ordered, null);
                });
    }

    private void loadChannels(Ui.Row row, String category, boolean livePref, String all) {
        // Asks for the first 24 channels, filtered by category when one is given, with live-first
        // ordering when livePref is set.
        Bg.run(() -> Api.get().timeline(category, null, null, livePref, 0, ROW_SIZE).items,
                (channels, err) -> {
                    if (err != null || channels == null) { failed(); clearSkeleton(row); return; }
                    fillChannels(row, channels, all);
                });
    }

    private void fillChannels(Ui.Row row, List<Models.Channel> channels, String all) {
        // A lane holding focus is never repopulated, so the tile under the cursor never
        // disappears.
        if (hasFocusIn(row)) return;
        row.items.removeAllViews();
        for (int k = 0; k < channels.size(); k++) row.add(channelTile(channels, k, null));
        // A "See all" tile continues into the guide.
        if (all != null && !channels.isEmpty()) {
            Ui.Tile more = infoTile(R.string.see_all, 0);
            more.subtitle.setText(activity.getString(R.string.see_all_in_guide));
            more.setOnClickListener(v -> activity.showGuide(all));
            row.add(more);
        }
        // An empty answer hides the lane, and with it any skeleton.
        row.setVisibility(channels.isEmpty() ? View.GONE : View.VISIBLE);
        autoFocus();
    }

    Ui.Tile channelTile(List<Models.Channel> all, int k, String badge) {
        Models.Channel channel = all.get(k);
        Ui.Tile tile = new Ui.Tile(activity, 152);
        tile.setPicture(channel.logo, true, channel.title);

        long now = GuideGrid.clock();
        // Both the tile and the hero use the guide clock rather than the system clock.
        Models.Programme on = channel.programmeAt(now);
        boolean yours = channel.id < 0 || SourcesAdapter.preferYours(channel.id);
        if (on != null) {
            Models.Programme next = channel.programmeAfter(on.endMs);
            tile.title.setText(on.title);
            // Subtitle fallback order: the next programme's title, then the time left while the
            // current one is still running, then the channel name.
            tile.subtitle.setText(next != null ? "Next · " + next.title
                    : (on.endMs > now ? Times.left(now, on.endMs) : channel.title));
            // Progress is shown only when the programme has a real start time; otherwise the bar
            // reads 0.
            tile.setProgress(on.startMs > 0 ? on.progress(now) : 0);
        } else {
            tile.title.setText(channel.title);
            tile.subtitle.setText(channel.id < 0
                    ? SourcesAdapter.healthLabel(channel.id)
                    : activity.getString(R.string.live_channel));
        }
        // An explicit badge such as "last" replaces the LIVE badge. Otherwise channels from the
        // user's sources, or ones the user prefers from their own sources, read "LIVE · YOURS".
        tile.setBadge(badge != null ? badge : yours ? "LIVE · YOURS" : "LIVE");
        tile.setContentDescription(channel.title + ", live, "
                + (channel.id < 0 ? "your source" : "free") + (on == null ? "" : ", " + on.title));

        // The tile plays from its own snapshot of the lane, starting at index k, so later changes
        // to the caller's list do not shift what it plays.
        List<Models.Channel> copy = new ArrayList<>(all);
        Runnable play = () -> activity.playChannels(copy, k, false);
        tile.setOnClickListener(v -> { preview.stop(); play.run(); });
        bindFocus(tile, () -> bindChannel(channel, play));
        return tile;
    }

    Ui.Tile infoTile(int title, int subtitle) {
        Ui.Tile tile = new Ui.Tile(activity, 152);
        // Info tiles show no initials. Their art is a flat surface with a grey chevron centred in
        // it.
        tile.initials.setText("");
        tile.art.setBackground(Ui.surface(activity, 0xFF131822, 0x14FFFFFF, 10));
        tile.image.setScaleType(ImageView.ScaleType.CENTER);
        tile.image.setImageResource(R.drawable.ic_chev);
        tile.image.setImageTintList(ColorStateList.valueOf(0xFFA9B3C2));
        tile.title.setText(title);
        // 0 means no subtitle. fillChannels sets the See all subtitle itself after creating the
        // tile.
        if (subtitle != 0) tile.subtitle.setText(subtitle);
        // The texts are read when the tile gains focus, not when it is built, so a subtitle set
        // later still reaches the hero.
        bindFocus(tile, () -> bindInfo(tile.title.getText().toString(),
                tile.subtitle.getText().toString(), "", null));
        return tile;
    }

    /** Runs `action` when the tile gains focus, after its own focus listener. */
    private void bindFocus(Ui.Tile tile, Runnable action) {
        // Ui.Tile's own focus listener, if any, is kept and runs first. Each call adds one more
        // link to the chain.
        View.OnFocusChangeListener existing = tile.getOnFocusChangeListener();
        tile.setOnFocusChangeListener((v, hasFocus) -> {
            if (existing != null) existing.onFocusChange(v, hasFocus);
            if (hasFocus) action.run();
        });
    }

    private void bindInfo(String title, String meta, String badge, Runnable action) {
        // The hero no longer shows a channel: stop its preview and forget
        // it, so Watch can't hand the player a channel that isn't on screen.
        preview.stop();
        heroChannel = null;
        heroAction = action;
        heroTitle.setText(title);
        heroMeta.setText(meta);
        heroBadge.setText(badge);
        heroNext.setText("");
        // INVISIBLE is forwarded as GONE on heroBar, collapsing the meta row's bar.
        heroProgress.setVisibility(View.INVISIBLE);
        heroImage.setImageDrawable(null);
        heroImage.setTag(R.id.image_url, null);
        heroInitials.setText(title);
        heroInitials.setVisibility(View.VISIBLE);
        Ui.setEnabled(watch, action != null);
        // With no action and no badge (e.g. See all or My TV cards) the hero goes neutral: no
        // seeded backdrop, no art and no initials. Source cards carry YOURS and keep seeded art.
        showHero(action == null && badge.isEmpty() ? null : title, badge);
    }

    /** The shared bits of every hero binding, channel or info tile. */
    private void showHero(String channelName, String badge) {
        // Resets the per-binding parts. bindChannel calls this through bindInfo and then overrides
        // the source name, caption, art and Favourite state.
        showBadges(heroBadges, badge);
        heroSource.setText("");
        heroLeft.setText("");
        heroCaption.setVisibility(View.GONE);
        backdrop.setSeed(channelName);
        heroArt.setBackground(channelName == null
                ? null : Ui.seededArt(activity, channelName, 14));
        if (channelName == null) heroInitials.setVisibility(View.GONE);
        // Info tiles have nothing to save.
        favourite.setText("Favourite");
        Ui.setEnabled(favourite, false);
    }

    private void bindChannel(Models.Channel channel, Runnable action) {
        long now = GuideGrid.clock();
        Models.Programme on = channel.programmeAt(now);
        // With no current programme, the next programme is the first one after now.
        Models.Programme next = channel.programmeAfter(on == null ? now : on.endMs);
        boolean yours = channel.id < 0 || SourcesAdapter.preferYours(channel.id);
        // The title reads "Programme: Subtitle" when a subtitle exists, and the badge gains
        // "backup ready" when the channel has an alternate stream.
        bindInfo(on == null ? channel.title
                        : on.subtitle.isEmpty() ? on.title : on.title + ": " + on.subtitle,
                on == null ? "Live · no guide"
                        : shortRange(on.startMs, on.endMs),
                "LIVE · " + (yours ? "YOURS" : "FREE")
                        + (SourcesAdapter.hasAlternate(channel.id) ? " · backup ready" : ""), action);
        // Must follow bindInfo, which clears heroChannel and stops the preview.
        heroChannel = channel;

        heroSource.setText(channel.title);
        heroLeft.setText(on == null ? "" : Times.left(now, on.endMs));
        heroInitials.setText(channel.title);
        // Reseeds from the channel name, replacing the seed bindInfo took from the programme
        // title, so the tint stays the same across programmes.
        backdrop.setSeed(channel.title);
        heroArt.setBackground(Ui.seededArt(activity, channel.title, 14));
        heroCaption.setVisibility(View.VISIBLE);
        favourite.setText(activity.isFavorite(channel.id) ? "Favourited" : "Favourite");
        Ui.setEnabled(favourite, true);
        // The logo sits centred and padded in the artwork pad; once it
        // loads, the initials give way to a plain card.
        heroImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        heroImage.setPadding(Ui.dp(activity, 40), Ui.dp(activity, 28), Ui.dp(activity, 40), Ui.dp(activity, 28));
        // The logo is loaded at the pad's 320dp width. Once it arrives, the initials are hidden
        // and the seeded art becomes a flat rounded card behind it.
        ImageLoader.load(channel.logo, heroImage, Ui.dp(activity, 320), null, () -> {
            heroInitials.setVisibility(View.GONE);
            heroArt.setBackground(Ui.round(0xFF1A2130, Ui.dpf(activity, 14)));
        });

        heroProgress.setVisibility(on == null ? View.INVISIBLE : View.VISIBLE);
        heroProgress.setProgress(on == null ? 0 : on.progress(now));
        heroNext.setText(next == null ? ""
                : "Next · " + next.title + " · "
                + Times.clock(next.startMs, TimeZone.getDefault()));

        // Queued last, after heroChannel and the pad are set for this channel.
        preview.queue(channel);
    }

    private void stopPreview() {
        preview.stop();
    }

    void onHide() {
        shown = false;
        preview.stop();
    }

    // — Input ————————————————————————————————————————————

    /**
     * A finished load puts focus on the first lane, but only if the user
     * has not already moved it and we are still on this screen.
     */
    private void autoFocus() {
        // Jumps to the first lane only if the user has not moved focus, Home is still current with
        // no panel open, and focus is not already in the lanes. Otherwise the activity decides via
        // ensureFocus.
        if (!activity.userMoved && activity.current == MainActivity.Tab.HOME
                && activity.panel == null && !scroll.hasFocus()) focusFirst();
        else activity.ensureFocus();
    }

    private static boolean hasFocusIn(View v) {
        // True when the view itself or any descendant holds focus.
        return v.hasFocus();
    }

    @Override public void focusFirst() {
        // Same order as the column: Continue watching, each group lane, then sources, Live now,
        // Sports and News.
        List<Ui.Row> lanes = new ArrayList<>();
        lanes.add(continueRow);
        lanes.addAll(groupRows);
        lanes.addAll(Arrays.asList(sourcesRow, liveRow, sportsRow, newsRow));
        for (Ui.Row r : lanes) {
            // Picks the first visible lane whose first tile can take focus.
            if (r.getVisibility() == View.VISIBLE && r.count() > 0
                    && r.items.getChildAt(0).isFocusable()) { r.items.getChildAt(0).requestFocus(); return; }
        }
        // Offline with no cards: the Retry button is the only focusable
        // thing on the page.
        if (offline.getVisibility() == View.VISIBLE) offline.getChildAt(1).requestFocus();
    }

    @Override public void scrollToTop() {
        scroll.smoothScrollTo(0, 0);
    }

    /**
     * Returning false leaves Back and keys to the caller.
     */
    @Override public boolean onBack() { return false; }

    void onFavoritesChanged() {}

    @Override public boolean onKey(KeyEvent e) { return false; }

    /** A compact heading label: the given face, no extra tracking. */
    static final class HeroSmallSpan extends MetricAffectingSpan {
        private final Typeface face;

        HeroSmallSpan(Typeface face) { this.face = face; }

        @Override public void updateMeasureState(TextPaint p) {
            p.setTypeface(face);
            p.setLetterSpacing(0);
        }
        @Override public void updateDrawState(TextPaint p) {
            p.setTypeface(face);
            p.setLetterSpacing(0);
        }
    }

    /**
     * Channel-tinted hero backdrop: a radial glow plus legibility
     * gradients over the hero, then a tail fading out below it.
     */
    static final class HeroBackdrop extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float cx, cy, rx, ry;
        private final int hueShift, heroPx, tailPx;
        /**
         * All four shaders are cached together and rebuilt on the next draw once radial is cleared
         * by a new seed or new bounds.
         */
        private Shader radial, down, across, tail;
        private int hue = -1;

        HeroBackdrop(Context context, int heroDp, float cx, float cy, float rx, float ry, int hueShift) {
            this.cx = cx;
            this.cy = cy;
            this.rx = rx;
            this.ry = ry;
            this.hueShift = hueShift;
            heroPx = Ui.dp(context, heroDp);
            tailPx = Ui.dp(context, 220);
        }

        void setSeed(String seed) {
            hue = seed == null ? -1 : Ui.hueOf(seed);
            radial = null;
            invalidateSelf();
        }

        @Override protected void onBoundsChange(Rect bounds) { radial = null; }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The hero layers cover at most heroPx from the top, and the tail fills up to 220dp
            // below that.
            Rect hero = new Rect(bounds.left, bounds.top,
                    bounds.right, Math.min(bounds.bottom, bounds.top + heroPx));
            float w = hero.width();
            float h = hero.height();
            // An empty hero area draws nothing and leaves the shaders unbuilt until a real size
            // arrives.
            if (w <= 0 || h <= 0) return;
            if (radial == null) {
                // Seeded hue, or a neutral pair when there's no seed.
                int inner = hue < 0 ? 0xFF263042 : Ui.hsl(hue, .6f, .3f);
                int outer = hue < 0 ? 0xFF0C1016 : Ui.hsl(hue + hueShift, .58f, .12f);
                // A unit-radius gradient that the matrix stretches into an ellipse. For example,
                // at 1920px wide with a 640px hero, the centre is at about (1574, 192) with radii
                // 1728 and 832.
                radial = new RadialGradient(0, 0, 1, new int[]{inner, outer, outer},
                        new float[]{0f, .7f, 1f}, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                matrix.setScale(rx * w, ry * h);
                matrix.postTranslate(hero.left + cx * w, hero.top + cy * h);
                radial.setLocalMatrix(matrix);
                int page = 0xFF07090D;
                // Darkens the top edge, is clear by 30% and reaches solid page colour by 97%, so
                // the hero merges into the page.
                down = new LinearGradient(0, hero.top, 0, hero.bottom,
                        new int[]{0x8007090D, 0x0007090D, page, page},
                        new float[]{0f, .3f, .97f, 1f}, Shader.TileMode.CLAMP);
                // Solid page colour over the left 14%, easing to light toward the right, keeps the
                // left-hand text legible over the glow.
                across = new LinearGradient(hero.left, 0, hero.right, 0,
                        new int[]{page, page, 0x8C07090D, 0x2607090D},
                        new float[]{0f, .14f, .52f, 1f}, Shader.TileMode.CLAMP);
                tail = new LinearGradient(0, hero.bottom, 0, hero.bottom + tailPx,
                        page, 0x0007090D, Shader.TileMode.CLAMP);
            }
            // Drawn in order: glow first, then the vertical and horizontal overlays on top of it.
            Shader[] shaders = {radial, down, across};
            for (Shader shader : shaders) {
                paint.setShader(shader);
                canvas.drawRect(hero, paint);
            }
            // The tail fades from page colour to transparent and is clipped to the drawable's
            // bounds.
            paint.setShader(tail);
            canvas.drawRect(bounds.left, hero.bottom, bounds.right,
                    Math.min(bounds.bottom, hero.bottom + tailPx), paint);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        /**
         * TRANSLUCENT because the overlays and the tail include transparent colours.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
