/*
 * Draws a TV programme guide as a custom View with two modes: a time-based grid of programme
 * cells, and a two-column Now/Next table. Channel rows come in through setRows, addRows and
 * replaceRow. Before each frame a pre-draw listener renders the visible rows into a ring of cached
 * bitmaps, and records the cursor row with its focus glow into a Picture. onDraw copies those
 * tiles, or draws rows directly when a tile is stale. Key and touch handlers move the cursor
 * (cursorRow, cursorCell, anchorMs), then call changed(), which updates the accessibility text and
 * tells the Listener.
 */
package com.seldalin.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** Programme guide grid: visible rows are cached as bitmap tiles, programme labels
 * ellipsize to their cell, and an in-cell band shows the elapsed part of a
 * programme on air. */
final class GuideGrid extends View {
    /**
     * Callbacks to the host. onCursorChanged comes from changed() and setMode; onInfo from the
     * INFO key and activate; onPlay from activate; onNeedData when a right move leaves the layout
     * needing data past loadedEndMs; onToggleFavorite on a long OK press; onNearEnd when the
     * cursor is within the last 8 rows.
     */
    interface Listener {
        void onCursorChanged();
        void onInfo(int row, Models.Programme programme);
        void onPlay(int row);
        void onNeedData(long untilMs);
        void onToggleFavorite(int row);
        void onNearEnd();
    }

    /**
     * The channel list, indexed by row. It is emptied and refilled in place, so tile slots and
     * cursorRow stay valid indexes only after setRows has re-clamped them.
     */
    final List<Models.Channel> rows = new ArrayList<>();
    /**
     * Channel ids shown with a heart. setFavorites compares this set against the new one to find
     * rows to repaint, and it may hold a FavoriteList's own membership set rather than a copy.
     */
    Set<Integer> favorites = new HashSet<>();
    /**
     * Programmes in one of these languages get no language badge. The tile cache compares this
     * field by reference, so assigning a new list triggers a repaint but mutating the old one does
     * not.
     */
    List<String> viewerLanguages = new ArrayList<>();
    static final int GRID = 0, NOW_NEXT = 1;
    int mode = GRID;
    TimeZone zone = TimeZone.getDefault();
    Listener listener;
    final GuideLayout layout;
    /**
     * Pixel sizes converted from dp once in the constructor; all drawing and hit-testing uses
     * them.
     */
    final int tagH, rulerH, rowH, rowHNowNext, numW, logoW, logoH, channelW, pad, cellPad, radius, gap, hgap;
    int cursorRow;
    int cursorCell = GuideLayout.CHANNEL_CELL; // or a programme cell (0 Now, 1 Next in NOW_NEXT)
    /**
     * Time that landingCell uses to choose a programme cell when the cursor changes rows, so
     * vertical moves stay near the same time column.
     */
    long anchorMs;
    /**
     * When there are no rows and this is set, onDraw shows skeleton bars instead of rows.
     */
    boolean loading;
    /**
     * Counts how many times prepareRows has re-rendered a row tile.
     */
    int rowRecordings;

    /**
     * Fractional index of the first visible row; onDraw eases it toward targetFirstRow one frame
     * at a time.
     */
    private float scrollRows;
    private int targetFirstRow;
    /**
     * Cached current time, refreshed in prepareRows and onDraw and read by cursorProgramme,
     * activate and the drawing code.
     */
    private long now;
    /**
     * Uptime of the previous frame, used to size the scroll-easing step.
     */
    private long lastFrameMs;
    private int focusColumn;
    /**
     * True while drawing the focus overlay. Unfocused cells and channel columns are then skipped,
     * so only the cursor cell is painted over the cached tile, and drawNoGuide adds the OK hint.
     */
    private boolean focusPass;
    /**
     * Set by a long OK press so the matching key-up does not also activate the cursor.
     */
    private boolean longPressed;
    private final TextPaint tag = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One gradient shader per hue for the fallback logo plates, built once and reused for every
     * channel with that hue.
     */
    private final SparseArray<Shader> plateShaders = new SparseArray<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint title = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint small = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint number = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint initials = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch objects shared by all drawing methods to avoid allocating per frame; each method
     * sets them before use.
     */
    private final RectF rect = new RectF();
    private final Rect clip = new Rect(), src = new Rect();
    private final RectF dst = new RectF();
    /**
     * One canvas pointed at each tile bitmap in turn during prepareRows.
     */
    private final Canvas tileCanvas = new Canvas();
    /**
     * Recording of the cursor row drawn in focus mode, taller than a row by focusMargin on each
     * side so the glow is not cut off.
     */
    private final Picture focusTile = new Picture();
    /**
     * focusChannel, focusIndex and focusColumn identify what focusTile holds; setting focusChannel
     * to null forces a new recording.
     */
    private Models.Channel focusChannel;
    private int focusIndex;
    private int focusMargin;
    ValueAnimator focusAnimator;
    /**
     * Focus glow strength, 0 to 1, driven by focusAnimator; the Picture cache is used only when it
     * is exactly 1.
     */
    float focusGlow;
    /**
     * Fade gradients sized to the view, rebuilt in onSizeChanged.
     */
    private Shader rightFade, bottomFade;
    private DashPathEffect noGuideDash;
    /**
     * Ring buffer of row bitmaps: row i lives in slot i % tiles.length, and the slot is only
     * trusted when its index and channel still match.
     */
    private RowTile[] tiles;
    /**
     * References of the languages list and time zone the tiles were drawn with, compared by
     * identity.
     */
    private Object tileLanguages, tileZone;
    /**
     * Layout window values and the 30-second time bucket from the last prepareRows pass, used to
     * detect changes that stale every tile.
     */
    private long tileStart, tileEnd, tileTick, tileVisible;
    /**
     * Reposted from each onDraw with a 30-second delay so the now line and elapsed bands keep
     * moving without input.
     */
    private final Runnable clockTick = this::invalidate;
    /**
     * Passed to ImageLoader.prefetch so the view redraws once a missing logo has loaded.
     */
    private final Runnable loadedLogo = this::invalidate;
    /**
     * Refreshes the tiles before every draw pass so onDraw finds current bitmaps; returning true
     * lets the draw go ahead.
     */
    private final ViewTreeObserver.OnPreDrawListener preDraw = () -> {
        prepareRows();
        return true;
    };
    /**
     * Channel id remembered by clearForReload so the next setRows can put the cursor back on that
     * channel.
     */
    private Integer reloadChannelId;
    // When positive, used as the current time instead of the system clock.
    static long fixedNow;
    /**
     * Lets a fixed instant stand in for the wall clock when fixedNow is set above zero.
     */
    static long clock() { return fixedNow > 0 ? fixedNow : System.currentTimeMillis(); }

    /**
     * Sets up focus and click handling and enables onDraw. The layout and anchor start at the
     * current time. Title and small text follow the system font scale; channel numbers, initials
     * and the time tag do not.
     */
    GuideGrid(Context context) {
        super(context);
        setFocusable(true);
        setClickable(true);
        setWillNotDraw(false);
        now = clock();
        layout = new GuideLayout(now);
        anchorMs = now;
        tagH = Ui.dp(context, 23);
        rulerH = tagH + Ui.dp(context, 22);
        rowH = Ui.dp(context, 50);
        rowHNowNext = Ui.dp(context, 50);
        numW = Ui.dp(context, 28);
        logoW = Ui.dp(context, 46);
        logoH = Ui.dp(context, 28);
        channelW = Ui.dp(context, 186);
        pad = Ui.dp(context, 9);
        cellPad = Ui.dp(context, 11);
        radius = Ui.dp(context, 8);
        gap = Ui.dp(context, 2);
        hgap = Ui.dp(context, 3);
        float fontScale = context.getResources().getConfiguration().fontScale;
        title.setTextSize(Ui.dpf(context, 12.5f) * fontScale);
        title.setTypeface(Ui.font(context, 600, false));
        small.setTextSize(Ui.dpf(context, 10.5f) * fontScale);
        small.setTypeface(Ui.font(context, 500, false));
        number.setTextSize(Ui.dpf(context, 12));
        number.setTypeface(Ui.font(context, 600, false));
        number.setTextAlign(Paint.Align.RIGHT);
        initials.setTextSize(Ui.dpf(context, 11));
        initials.setTypeface(Ui.font(context, 900, true));
        initials.setTextAlign(Paint.Align.CENTER);
        initials.setLetterSpacing(-0.02f);
        initials.setColor(0xFFFFFFFF);
        tag.setTextSize(Ui.dpf(context, 10));
        tag.setTypeface(Ui.font(context, 700, false));
        tag.setTextAlign(Paint.Align.CENTER);
        tag.setColor(0xFF0B0E14);
        // Keeps the hairline at least one pixel wide on low-density screens.
        line.setStrokeWidth(Math.max(1, Ui.dp(context, 1)));
    }

    /**
     * Registers the pre-draw tile refresh; onDetachedFromWindow removes it.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDraw);
    }

    /**
     * Re-renders into its tile only those visible rows whose inputs changed: layout window,
     * languages, zone, row index, channel, width, mode, logo, or, for rows with programmes, the
     * 30-second clock bucket. When the glow is fully on and the cursor row is in range, it also
     * records the focused row into focusTile.
     */
    void prepareRows() {
        int width = getWidth(), height = getHeight(), rh = rowHeight();
        // Tiles are only cached once LowRam is known, and not while attached but hidden.
        if (!LowRam.known() || isAttachedToWindow() && !isShown()) {
            tiles = null;
            return;
        }
        // No caching before layout, when only the ruler fits, or with no rows; onDraw then draws
        // rows directly.
        if (width <= 0 || height <= rulerH || rows.isEmpty()) { tiles = null; return; }
        // Rows that fit plus two, to cover partial rows at the top and bottom while scrolling.
        // Example: height 700, rulerH 100, rh 100 gives 6 + 2 = 8, capped by the number of rows.
        int count = Math.min(rows.size(), (height - rulerH) / rh + 2);
        // Drops caching when the ARGB tiles would exceed 8 MiB, at 4 bytes per pixel. Example: 8
        // rows × 100 px × 1920 px × 4 = 6,144,000 bytes is kept; 12 rows would be 9,216,000, over
        // 8,388,608. The long math avoids int overflow.
        if ((long) count * rh * width * 4L > 8L * 1024 * 1024) { tiles = null; return; }
        now = clock();
        // True when the 30-second bucket changed since the last pass; only rows with programmes
        // are then redrawn, since their elapsed bands move.
        boolean minute = tileTick != now / 30_000;
        boolean layoutChanged = tileStart != layout.viewStartMs || tileEnd != layout.loadedEndMs
                || tileVisible != layout.visibleMs
                || tileLanguages != viewerLanguages || tileZone != zone;
        // The snapshot is stored before the loop so the next pass compares against this frame's
        // values.
        tileTick = now / 30_000;
        tileStart = layout.viewStartMs; tileEnd = layout.loadedEndMs; tileVisible = layout.visibleMs;
        tileLanguages = viewerLanguages; tileZone = zone;
        // A new array is made only when the number of slots changes, and all cached bitmaps are
        // dropped with it.
        if (tiles == null || tiles.length != count) tiles = new RowTile[count];
        int first = (int) scrollRows;
        for (int i = first; i < rows.size() && i < first + count; i++) {
            // With 8 slots, rows 3 and 11 share slot 3, so scrolling reuses the bitmaps of rows
            // that went off-screen.
            int slot = i % count;
            RowTile tile = tiles[slot];
            if (tile == null) { tile = new RowTile(); tiles[slot] = tile; }
            Models.Channel channel = rows.get(i);
            // A logo that has just loaded changes this reference and forces the row to redraw with
            // it.
            Bitmap logo = ImageLoader.peek(channel.logo);
            if (layoutChanged || (minute && !channel.programmes.isEmpty())
                    || tile.channel != channel || tile.index != i || tile.width != width
                    || tile.mode != mode
                    || tile.logo != logo) {
                // The bitmap is reallocated only when the width or row height changes; otherwise
                // it is erased and reused.
                if (tile.pixels == null || tile.width != width || tile.pixels.getHeight() != rh) {
                    tile.pixels = Bitmap.createBitmap(width, rh, Bitmap.Config.ARGB_8888);
                }
                tile.index = i; tile.width = width; tile.mode = mode; tile.logo = logo; tile.channel = channel;
                tile.pixels.eraseColor(0);
                tileCanvas.setBitmap(tile.pixels);
                // Tiles are drawn at y 0 without focus; the focused look is added separately on
                // top.
                drawRow(tileCanvas, channel, i, 0, rh, width, false);
                tileCanvas.setBitmap(null);
                tile.pixels.prepareToDraw();
                rowRecordings++;
                // A re-rendered cursor row makes the focus recording stale.
                if (i == cursorRow) focusChannel = null;
            }
        }
        if (focusGlow == 1 && cursorRow >= first && cursorRow < first + count && cursorRow < rows.size()) {
            Models.Channel channel = rows.get(cursorRow);
            // About 26dp of room above and below the row; drawFocus's outermost glow ring reaches
            // just under 24dp beyond the cell.
            focusMargin = Ui.dp(getContext(), 26);
            if (focusChannel != channel || focusIndex != cursorRow || focusColumn != cursorCell) {
                // The row is recorded at y = focusMargin, and onDraw shifts the Picture up by the
                // same amount.
                Canvas canvas = focusTile.beginRecording(width, rh + focusMargin * 2);
                focusPass = true;
                drawRow(canvas, channel, cursorRow, focusMargin, rh, width, true);
                focusPass = false;
                focusTile.endRecording();
                focusChannel = channel;
                focusIndex = cursorRow;
                focusColumn = cursorCell;
            }
        }
    }

    /**
     * Empties the list and resets the cursor to the top. With keepFocus, it remembers the cursor
     * channel's id for setRows; if there is no cursor channel, any previously remembered id stays.
     */
    void clearForReload(boolean keepFocus) {
        Models.Channel current = cursorChannel();
        if (!keepFocus) reloadChannelId = null;
        else if (current != null) reloadChannelId = current.id;
        rows.clear();
        scrollToTop();
    }

    /**
     * Swaps in a new channel list while keeping the cursor on the same channel id where possible.
     * If there is no cursor channel, it uses the id saved by clearForReload.
     */
    void setRows(List<Models.Channel> next) {
        Models.Channel currentChannel = cursorChannel();
        Integer currentId = currentChannel == null ? reloadChannelId : Integer.valueOf(currentChannel.id);
        reloadChannelId = null;
        rows.clear(); rows.addAll(next);
        // Clamps the old cursor row into the new list, for example row 50 becomes 9 for a list of
        // 10.
        cursorRow = Math.min(cursorRow, Math.max(0, rows.size() - 1));
        if (!rows.isEmpty()) {
            // Searches for the channel only when the row at the clamped index is a different id;
            // the Integer is unboxed, so ids compare by value.
            if (currentId != null && rows.get(cursorRow).id != currentId) {
                for (int i = 0; i < rows.size(); i++) if (rows.get(i).id == currentId) { cursorRow = i; break; }
            }
            cursorCell = layout.landingCell(rows.get(cursorRow), anchorMs);
            // Keeps the old top row when the cursor is still on screen, otherwise scrolls the
            // minimum distance. Example: top 0, cursor 20, 8 visible gives max(min(0,20), 13) =
            // 13.
            scrollTo(Math.max(Math.min(targetFirstRow, cursorRow), cursorRow - visibleRows() + 1), true);
        }
        invalidate();
    }

    /**
     * Appends rows without moving the cursor; the tiles pick them up on the next pre-draw.
     */
    void addRows(List<Models.Channel> more) { rows.addAll(more); invalidate(); }

    void setLoading(boolean value) { loading = value; invalidate(); }

    /**
     * Swaps one channel in place. A cursor on the channel column stays there; a cursor on a
     * programme cell is re-chosen from anchorMs against the new programmes.
     */
    void replaceRow(int row, Models.Channel channel) {
        if (row >= 0 && row < rows.size()) rows.set(row, channel);
        if (row == cursorRow) cursorCell = cursorCell == GuideLayout.CHANNEL_CELL ? GuideLayout.CHANNEL_CELL : layout.landingCell(channel, anchorMs);
        invalidate();
    }

    /**
     * Repaints only rows whose favourite state flips within the visible range plus two. Clearing a
     * tile's channel makes prepareRows redraw it and makes onDraw draw that row directly until
     * then. Only the channel-column strip of each changed row is invalidated.
     */
    void setFavorites(Collection<Integer> ids) {
        Set<Integer> next = ids instanceof FavoriteList
                ? ((FavoriteList) ids).membership : new HashSet<>(ids);
        int first = Math.max(0, (int) scrollRows), count = visibleRows();
        for (int i = first; i < rows.size() && i < first + count + 2; i++) {
            int id = rows.get(i).id;
            if (favorites.contains(id) != next.contains(id)) {
                if (tiles != null && tiles[i % tiles.length] != null) tiles[i % tiles.length].channel = null;
                if (i == cursorRow) focusChannel = null;
                // Pixel top of row i under the current scroll; for example scrollRows 2.5, i 4 and
                // rowHeight 50 gives rulerH + 75.
                int top = rulerH + (int) Math.floor((i - scrollRows) * rowHeight());
                invalidate(0, top, channelW, top + rowHeight() + 1);
            }
        }
        favorites = next;
    }

    /**
     * Switching to NOW_NEXT puts a programme cursor on Now (cell 0); switching to GRID picks the
     * cell at anchorMs. A cursor on the channel column stays there. The scroll target is
     * re-clamped because visibleRows depends on row height.
     */
    void setMode(int next) {
        if (mode == next) return;
        mode = next;
        if (!rows.isEmpty() && cursorCell != GuideLayout.CHANNEL_CELL) cursorCell = mode == NOW_NEXT
                ? 0 : layout.landingCell(rows.get(cursorRow), anchorMs);
        scrollTo(targetFirstRow, true);
        invalidate();
        if (listener != null) listener.onCursorChanged();
    }

    int rowHeight() { return mode == NOW_NEXT ? rowHNowNext : rowH; }

    /**
     * Returns 8 before the view has a height, and at least 1 afterwards.
     */
    int visibleRows() {
        int height = getHeight() - rulerH;
        return height <= 0 ? 8 : Math.max(1, height / rowHeight());
    }

    /**
     * Clamps cursorRow so a stale index after a shrink still yields a channel.
     */
    Models.Channel cursorChannel() {
        return rows.isEmpty() ? null : rows.get(Math.min(cursorRow, rows.size() - 1));
    }

    /**
     * In NOW_NEXT, cell 0 is the programme at now and cell 1 is the one after the current
     * programme ends, or after now if nothing is on. In GRID the cell is an index into the
     * channel's programmes, and null when out of range.
     */
    Models.Programme cursorProgramme() {
        Models.Channel channel = cursorChannel();
        if (channel == null || cursorCell == GuideLayout.CHANNEL_CELL) return null;
        if (mode == NOW_NEXT) {
            return cursorCell == 0 ? channel.programmeAt(now) : channel.programmeAfter(nextStart(channel));
        }
        return cursorCell < channel.programmes.size() ? channel.programmes.get(cursorCell) : null;
    }

    private long nextStart(Models.Channel channel) {
        Models.Programme current = channel.programmeAt(now);
        return current == null ? now : current.endMs;
    }

    /**
     * Moves the cursor to a clamped row. GRID always lands on the cell at anchorMs, even from the
     * channel column, and any negative landing result is stored as CHANNEL_CELL.
     */
    void jumpTo(int row) {
        if (rows.isEmpty()) return;
        cursorRow = Math.max(0, Math.min(rows.size() - 1, row));
        // Math.min keeps CHANNEL_CELL and caps NOW_NEXT at 1 (Next).
        cursorCell = mode == NOW_NEXT ? Math.min(cursorCell, 1)
                : layout.landingCell(rows.get(cursorRow), anchorMs);
        if (cursorCell < 0) cursorCell = GuideLayout.CHANNEL_CELL;
        ensureCursorVisible();
        changed();
    }

    /**
     * Resets the cursor to row 0 and scrolls there at once, keeping a channel-column cursor in
     * place.
     */
    void scrollToTop() {
        cursorRow = 0;
        if (!rows.isEmpty() && cursorCell != GuideLayout.CHANNEL_CELL) cursorCell = mode == NOW_NEXT
                ? Math.min(cursorCell, 1) : layout.landingCell(rows.get(0), anchorMs);
        scrollTo(0, true);
        changed();
    }

    /**
     * Clamps the target so the last page stays full; for example 30 rows with 8 visible gives a
     * top row between 0 and 22. When the move is immediate or animations are off, scrollRows jumps
     * there; otherwise onDraw eases toward it.
     */
    private void scrollTo(int target, boolean immediate) {
        int max = Math.max(0, rows.size() - visibleRows());
        targetFirstRow = Math.max(0, Math.min(target, max));
        if (immediate || !animationsEnabled()) scrollRows = targetFirstRow;
        postInvalidateOnAnimation();
    }

    /**
     * Scrolls only as far as needed to show the cursor, animated. onNearEnd fires on every call
     * while the cursor is within the last 8 rows, so the host may get it repeatedly.
     */
    private void ensureCursorVisible() {
        int visible = visibleRows();
        if (cursorRow < targetFirstRow) scrollTo(cursorRow, false);
        else if (cursorRow >= targetFirstRow + visible) scrollTo(cursorRow - visible + 1, false);
        if (listener != null && cursorRow >= rows.size() - 8) listener.onNearEnd();
    }

    /**
     * Runs after every cursor change. It restarts the focus pulse when focused, builds the spoken
     * description from the 1-based row number, the channel title and the programme title or a
     * no-guide message, and notifies the listener.
     */
    private void changed() {
        if (isFocused()) animateFocus(true, true);
        Models.Channel channel = cursorChannel();
        if (channel != null) {
            Models.Programme programme = cursorProgramme();
            String description = programme != null ? " " + programme.title
                    : (channel.programmes.isEmpty()
                    ? ", " + getContext().getString(R.string.guide_live_no_guide_long) + ", "
                    + getContext().getString(R.string.guide_ok_to_watch) : "");
            setContentDescription((cursorRow + 1) + " " + channel.title + description);
        }
        invalidate();
        if (listener != null) listener.onCursorChanged();
    }

    @Override protected void onFocusChanged(boolean gained, int direction, Rect previous) {
        super.onFocusChanged(gained, direction, previous);
        // Fades the glow in or out from its current value, with no restart, so quick focus flips
        // reverse smoothly.
        animateFocus(gained, false);
    }

    /**
     * Animations are off in low-RAM mode or when the system animator duration scale is 0.
     */
    private boolean animationsEnabled() {
        return !LowRam.on(getContext()) && Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1) != 0;
    }
    /**
     * With animations off, the glow jumps to its end value and a pending scroll snaps to its
     * target. Otherwise a restart drops the glow to 0 first, so each cursor move pulses, and the
     * 120 ms animator runs from the current value.
     */
    private void animateFocus(boolean gained, boolean restart) {
        if (focusAnimator != null) focusAnimator.cancel();
        if (!animationsEnabled()) {
            focusAnimator = null;
            focusGlow = gained ? 1 : 0;
            scrollRows = targetFirstRow;
            invalidate();
            return;
        }
        if (restart) focusGlow = 0;
        focusAnimator = ValueAnimator.ofFloat(focusGlow, gained ? 1 : 0).setDuration(FOCUS_DURATION_MS);
        focusAnimator.addUpdateListener(animator -> {
            focusGlow = (float) animator.getAnimatedValue();
            postInvalidateOnAnimation();
        });
        focusAnimator.start();
    }

    /**
     * OK is only tracked here so a long press can be detected; the action happens on key-up. Page,
     * channel and media keys jump by one screen of rows. Returning false for Up at row 0, for Left
     * on the channel column, or for a Right that moved nothing lets focus leave the view.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (rows.isEmpty()) return super.onKeyDown(keyCode, event);
        Models.Channel channel = rows.get(cursorRow);
        if (isOk(keyCode)) { event.startTracking(); return true; }
        else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            moveRow(Math.max(0, cursorRow - visibleRows())); return true;
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            moveRow(Math.min(rows.size() - 1, cursorRow + visibleRows())); return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (cursorRow == 0) return false; moveRow(cursorRow - 1); return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (cursorRow >= rows.size() - 1) return true; moveRow(cursorRow + 1); return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (cursorCell == GuideLayout.CHANNEL_CELL) return false;
            // From cell 0 this moves to the channel column.
            if (mode == NOW_NEXT) { cursorCell -= 1; changed(); return true; }
            // In GRID, the layout decides the new cell and may shift the visible window; the
            // anchor follows the new cell's start time.
            cursorCell = layout.left(channel, cursorCell).cell;
            anchorMs = anchorFor(channel); changed(); return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (mode == NOW_NEXT) {
                if (cursorCell >= 1) return false; cursorCell += 1; changed(); return true;
            }
            // Window start and cell are captured so a Right at the end of the data can be detected
            // as a no-op.
            long startBefore = layout.viewStartMs; int beforeCell = cursorCell;
            GuideLayout.Move move = layout.right(channel, cursorCell);
            if (move.cell == beforeCell && layout.viewStartMs == startBefore) return false;
            cursorCell = move.cell;
            anchorMs = anchorFor(channel);
            // Asks for more listings past the loaded end when the move brought the window near it.
            if (layout.needsMoreData() && listener != null) listener.onNeedData(layout.loadedEndMs);
            changed(); return true;
        } else if (keyCode == KeyEvent.KEYCODE_INFO) {
            if (listener != null) listener.onInfo(cursorRow, cursorProgramme());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A long OK press toggles the favourite for the cursor row and marks the press so the key-up
     * is swallowed.
     */
    @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (isOk(keyCode) && !rows.isEmpty()) {
            longPressed = true;
            if (listener != null) listener.onToggleFavorite(cursorRow);
            return true;
        } return super.onKeyLongPress(keyCode, event);
    }

    /**
     * After a long press the release is consumed without activating; a cancelled release does
     * nothing.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isOk(keyCode)) {
            if (longPressed) { longPressed = false; return true; }
            if (!rows.isEmpty() && !event.isCanceled()) activate();
            return true;
        } return super.onKeyUp(keyCode, event);
    }

    /**
     * Click activates the cursor, used for accessibility clicks and by the touch path.
     */
    @Override public boolean performClick() { super.performClick(); if (!rows.isEmpty()) activate(); return true; }

    /**
     * Touches on the ruler go to the default handling. DOWN is consumed so UP arrives. On UP the
     * row comes from the scroll position: scrollRows 3.0 and a touch 120 px below the ruler with
     * rowHeight 50 give floor(3 + 2.4) = 5.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (rows.isEmpty() || event.getY() < rulerH) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int row = (int) Math.floor(scrollRows + (event.getY() - rulerH) / rowHeight());
            if (row < 0 || row >= rows.size()) return true;
            cursorRow = row;
            Models.Channel channel = rows.get(row);
            // The column is chosen by x: the channel strip, the Now or Next half split at 56% of
            // the area, or in GRID the time at x.
            if (event.getX() < channelW) cursorCell = GuideLayout.CHANNEL_CELL;
            else if (mode == NOW_NEXT) cursorCell = event.getX() < channelW + layout.areaPx * .56f ? 0 : 1;
            else {
                // Converts x to a time; for example a 2-hour window (7,200,000 ms) over 1200 px
                // with x 300 px past the channel column gives 1,800,000 ms, which is 30 minutes
                // after viewStartMs.
                anchorMs = layout.viewStartMs + (long) ((event.getX() - channelW)
                        * layout.visibleMs / Math.max(1, layout.areaPx));
                // A channel with no listings uses cell 0, the placeholder that spans the whole
                // area.
                cursorCell = channel.programmes.isEmpty() ? 0 : layout.landingCell(channel, anchorMs);
            }
            // A tap both moves the cursor and activates it, through performClick.
            changed(); return performClick();
        }
        return true;
    }

    /**
     * Plays when the cursor is on the channel column, on no programme, or on one airing now, and
     * always for NOW_NEXT's Now cell. A programme that is not on now opens info instead.
     */
    void activate() {
        if (listener == null) return;
        Models.Programme programme = cursorProgramme();
        if (cursorCell == GuideLayout.CHANNEL_CELL || programme == null || programme.isOnAt(now))
            listener.onPlay(cursorRow);
        else if (mode == NOW_NEXT && cursorCell == 0) listener.onPlay(cursorRow);
        else listener.onInfo(cursorRow, programme);
    }

    /**
     * Uses the cell's programme start, but not earlier than the window start, so a show that began
     * before the visible window anchors at its left edge.
     */
    private long anchorFor(Models.Channel channel) {
        if (cursorCell == GuideLayout.CHANNEL_CELL) return layout.viewStartMs;
        if (cursorCell < channel.programmes.size())
            return Math.max(layout.viewStartMs, channel.programmes.get(cursorCell).startMs);
        return layout.viewStartMs;
    }

    /**
     * Keeps a channel-column cursor there; otherwise NOW_NEXT keeps Now or Next, and GRID lands at
     * anchorMs in the new row.
     */
    private void moveRow(int row) {
        cursorRow = row;
        Models.Channel channel = rows.get(row);
        if (cursorCell != GuideLayout.CHANNEL_CELL) cursorCell = mode == NOW_NEXT ? Math.min(cursorCell, 1)
                : layout.landingCell(channel, anchorMs);
        ensureCursorVisible(); changed();
    }

    /**
     * Rebuilds the size-dependent fades and dash pattern. The programme area is at least 100 px.
     * The window shows 3 hours when the view is at least 1400dp wide, otherwise 2: 1920 px at
     * density 1 gives 3 hours, and at density 2 (960dp) gives 2.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int fade = Ui.dp(getContext(), 75), bottom = Ui.dp(getContext(), 60);
        rightFade = new LinearGradient(width - fade, 0, width - fade * .2f, 0,
                0x0007090D, 0xFF07090D, Shader.TileMode.CLAMP);
        bottomFade = new LinearGradient(0, height - bottom, 0, height - bottom * .15f,
                0x0007090D, 0xFF07090D, Shader.TileMode.CLAMP);
        float[] intervals = {Ui.dp(getContext(), 4), Ui.dp(getContext(), 3)};
        noGuideDash = new DashPathEffect(intervals, 0);
        layout.areaPx = Math.max(100, width - channelW);
        layout.visibleMs = width / getResources().getDisplayMetrics().density >= 1400f
                ? 3 * 3_600_000L : 2 * 3_600_000L;
    }

    /**
     * Eases the scroll, draws the ruler, then the now line, rows, fades and finally the focus
     * overlay. It ends by scheduling the next 30-second clock redraw.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        now = clock();
        int width = getWidth(), height = getHeight(), rh = rowHeight();
        long frameTime = SystemClock.uptimeMillis();
        // The first frame assumes 16 ms, and gaps are capped at 50 ms so a stall does not jump the
        // scroll.
        float frameMs = lastFrameMs == 0 ? 16 : Math.min(50, frameTime - lastFrameMs);
        lastFrameMs = frameTime;
        if (scrollRows != targetFirstRow) {
            // Each frame covers frameMs/120 of the remaining distance, at least 2% and at most all
            // of it; at 16 ms that is about 13%, so a scroll from 0 to 8 reaches about 1.07. It
            // snaps within 0.01 and keeps requesting frames until then.
            float t = Math.max(0.02f, frameMs / 120f);
            scrollRows += (targetFirstRow - scrollRows) * Math.min(1f, t);
            if (Math.abs(scrollRows - targetFirstRow) < .01f) scrollRows = targetFirstRow;
            postInvalidateOnAnimation();
        }
        drawRuler(canvas, width);
        canvas.save();
        clip.set(0, rulerH, width, height); canvas.clipRect(clip);
        // Restores the clip before the early return so later drawing on this canvas is not
        // clipped.
        if (rows.isEmpty() && loading) {
            drawSkeleton(canvas, width, height, rh);
            canvas.restore();
            return;
        }
        int first = Math.max(0, (int) Math.floor(scrollRows));
        // Offset for a partly scrolled top row; for example scrollRows 2.25 and rh 50 give first 2
        // and y0 = rulerH - 12.5.
        float y0 = rulerH - (scrollRows - first) * rh;
        boolean hasFocus = isFocused() || focusGlow > 0;
        // The now line is drawn before the rows and only in GRID while now is in the window, and
        // it stops at the bottom of the last row.
        if (mode == GRID && now >= layout.viewStartMs && now < layout.viewEndMs()) {
            fill.setColor(NOW_COLOR);
            float nowX = nowLineX(now);
            canvas.drawRect(nowX, rulerH, nowX + line.getStrokeWidth(),
                    Math.min(height, y0 + (rows.size() - first) * rh), fill);
        }
        for (int i = first; i < rows.size(); i++) {
            float y = y0 + (i - first) * rh;
            if (y > height) break;
            RowTile tile = tiles == null ? null : tiles[i % tiles.length];
            // A slot is trusted only when it still holds this row index and the same channel
            // object; otherwise the row is drawn directly.
            if (tile != null && tile.index == i && tile.channel == rows.get(i)) {
                dst.set(0, y, width, y + rh);
                canvas.drawBitmap(tile.pixels, null, dst, bitmapPaint);
            } else drawRow(canvas, rows.get(i), i, y, rh, width, false);
            if (mode == NOW_NEXT && i == cursorRow) drawNowNextMarker(canvas, y, rh);
        }
        if (mode == GRID) {
            int fade = Ui.dp(getContext(), 75);
            fill.setShader(rightFade);
            canvas.drawRect(width - fade, rulerH, width, height, fill);
        }
        int bottom = Ui.dp(getContext(), 60);
        // The bottom fade is drawn after the row clip is removed, starting left of x 0 and never
        // above the ruler.
        canvas.restore();
        fill.setShader(bottomFade);
        canvas.drawRect(-Ui.dp(getContext(), 104), Math.max(rulerH, height - bottom), width, height, fill);
        fill.setShader(null);
        canvas.save(); canvas.clipRect(clip);
        if (hasFocus && cursorRow >= first && cursorRow < rows.size()) {
            float focusY = y0 + (cursorRow - first) * rh;
            focusPass = true;
            // The recorded Picture is used only when it matches the cursor row, channel and column
            // and the glow is full; during the glow animation the focused row is drawn directly.
            if (focusY <= height && tiles != null && focusTile != null && focusChannel == rows.get(cursorRow)
                    && focusIndex == cursorRow && focusColumn == cursorCell && focusGlow == 1) {
                canvas.save(); canvas.translate(0, focusY - focusMargin);
                canvas.drawPicture(focusTile); canvas.restore();
            } else if (focusY <= height) drawRow(canvas, rows.get(cursorRow), cursorRow, focusY, rh, width, true);
            focusPass = false;
        }
        canvas.restore();
        // Removing first keeps a single pending clock redraw; none is posted once detached.
        removeCallbacks(clockTick);
        if (isAttachedToWindow()) postDelayed(clockTick, 30_000);
    }

    /**
     * Unregisters the pre-draw hook, frees tiles and stops the clock and glow, so a later attach
     * starts with no glow.
     */
    @Override protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(preDraw);
        tiles = null;
        removeCallbacks(clockTick);
        if (focusAnimator != null) focusAnimator.cancel();
        focusGlow = 0;
        super.onDetachedFromWindow();
    }

    int nowLineX(long ms) { return channelW + layout.x(ms); }

    /**
     * Draws up to 12 placeholder rows: a logo block, a title bar and three cell bars whose widths
     * rotate by row (row 0: 28%, 42%, 30%; row 1: 42%, 30%, 28%) so rows do not line up.
     */
    private void drawSkeleton(Canvas canvas, int width, int height, int rh) {
        fill.setColor(0xFF131822);
        int count = Math.min(12, visibleRows() + 1);
        float left = numW + pad;
        for (int i = 0; i < count; i++) {
            float y = rulerH + i * rh;
            if (y > height) break;
            float cy = y + rh / 2f, x = left;
            rect.set(x, cy - logoH / 2f, x + logoW, cy + logoH / 2f);
            canvas.drawRoundRect(rect, Ui.dp(getContext(), 6), Ui.dp(getContext(), 6), fill);
            x += logoW + pad; rect.set(x, cy - Ui.dp(getContext(), 6),
                    channelW - pad * 3, cy + Ui.dp(getContext(), 6));
            canvas.drawRoundRect(rect, 4, 4, fill);
            float start = channelW; float[] widths = {.28f, .42f, .3f};
            for (int b = 0; b < 3 && start < width; b++) {
                float w = layout.areaPx * widths[(i + b) % 3];
                rect.set(start, y + gap, Math.min(width, start + w - hgap), y + rh - gap);
                canvas.drawRoundRect(rect, radius, radius, fill); start += w;
            }
        }
    }

    /**
     * In NOW_NEXT it draws only three column headings, with the Next heading at the same 56% split
     * used by drawNowNext and touch. In GRID it shows the day only when the window is not on
     * today, a tick and time per slot, and the now pill.
     */
    private void drawRuler(Canvas canvas, int width) {
        Context c = getContext();
        small.setColor(0xFFA9B3C2); small.setTypeface(Ui.font(c, 600, false));
        float baseline = rulerH - Ui.dp(c, 11);
        if (mode == NOW_NEXT) {
            canvas.drawText("CHANNEL", numW + pad, baseline, small);
            canvas.drawText("ON NOW", channelW + cellPad, baseline, small);
            canvas.drawText("NEXT", channelW + layout.areaPx * .56f + cellPad, baseline, small);
            // The small paint's weight goes back to 500 because cells and channel tags share it.
            small.setTypeface(Ui.font(c, 500, false)); return;
        }
        String day = Times.dayLabel(layout.viewStartMs, now, zone);
        if (!day.equals(Times.dayLabel(now, now, zone)))
            canvas.drawText(day, numW + pad, baseline, small);
        int slots = layout.slotCount();
        fill.setColor(0x29FFFFFF);
        for (int i = 0; i < slots; i++) {
            long ms = layout.slotStart(i); int x = channelW + layout.x(ms);
            canvas.drawRect(x, tagH, x + Math.max(1, Ui.dp(c, 1)), rulerH - Ui.dp(c, 4), fill);
            canvas.drawText(Times.clock(ms, zone), x + Ui.dp(c, 7), baseline, small);
        }
        small.setTypeface(Ui.font(c, 500, false));
        if (now >= layout.viewStartMs && now < layout.viewEndMs()) {
            int x = nowLineX(now), max = width;
            // AM/PM suffixes are dropped to keep the pill short.
            String label = Times.clock(now, zone).replace(" AM", "").replace(" PM", "");
            float wLabel = Math.max(Ui.dp(c, 45),
                    tag.measureText(label) + Ui.dp(c, 14));
            float h = Ui.dp(c, 17);
            // Centres the pill on the now line but keeps it inside 0 to the view width.
            float left = Math.max(0, Math.min(max - wLabel, x - wLabel / 2f));
            float top = Ui.dp(c, 2), bottom = top + h;
            fill.setColor(0xFFF5F7FB); rect.set(left, top, left + wLabel, bottom);
            canvas.drawRoundRect(rect, h / 2f, h / 2f, fill);
            // Centres the text vertically by offsetting half of ascent plus descent.
            canvas.drawText(label, left + wLabel / 2f, top + h / 2f - (tag.ascent() + tag.descent()) / 2f, tag);
            fill.setColor(NOW_COLOR);
            canvas.drawRect(x, bottom, x + line.getStrokeWidth(), rulerH, fill);
        }
    }

    private void drawNowNextMarker(Canvas canvas, float y, int rh) {
        fill.setColor(0xFFF5F7FB);
        rect.set(0, y + gap + Ui.dp(getContext(), 8),
                Ui.dp(getContext(), 2.5f), y + rh - gap - Ui.dp(getContext(), 8));
        canvas.drawRoundRect(rect, Ui.dp(getContext(), 1.25f), Ui.dp(getContext(), 1.25f), fill);
    }

    /**
     * Cells are drawn first, then the channel column over them; the column gets focus only when
     * the cursor is on the channel cell.
     */
    private void drawRow(Canvas canvas, Models.Channel channel, int index, float y, int rh, int width, boolean focused) {
        if (mode == NOW_NEXT) drawNowNext(canvas, channel, y, rh, focused);
        else drawCells(canvas, channel, y, rh, focused);
        drawChannelColumn(canvas, channel, index, y, rh, focused && cursorCell == GuideLayout.CHANNEL_CELL);
    }

    /**
     * Returns the text unchanged if it fits; otherwise the longest prefix that leaves room for the
     * ellipsis, plus the ellipsis. For example, granted 100 px and an 8 px ellipsis lets breakText
     * fit 92 px. It steps back one char rather than split a surrogate pair, and returns empty when
     * nothing, or only the ellipsis, would not fit.
     */
    static String boundedLabel(String source, TextPaint paint, float granted) {
        if (granted <= 0) return "";
        if (paint.measureText(source) <= granted) return source;
        int fit = paint.breakText(source, true,
                Math.max(0, granted - paint.measureText("…")), null);
        if (fit > 0 && fit < source.length()
                && Character.isHighSurrogate(source.charAt(fit - 1))) fit--;
        if (paint.measureText("…") > granted) return "";
        return source.substring(0, fit) + "…";
    }
    private float labelX() {
        return numW + pad + logoW + pad;
    }
    /**
     * Channel titles get the column width right of the logo less two pads.
     */
    String channelLabel(String source) {
        return boundedLabel(source, title,
                Math.max(0, channelW - labelX() - pad * 2));
    }

    /**
     * Bounds of the channel title exactly as drawChannelColumn draws it, at the same x and
     * baseline (row centre minus 2dp); the two must change together.
     */
    RectF channelLabelBounds(String source, float y, int rh) {
        float x = labelX();
        float baseline = y + rh / 2f - Ui.dp(getContext(), 2);
        String label = channelLabel(source);
        return new RectF(x, baseline + title.ascent(),
                x + title.measureText(label), baseline + title.descent());
    }

    /**
     * Draws the row number, the logo or an initials plate, the title, and a tag line. In the focus
     * pass it draws nothing unless focused, and it clips so text stays inside the column.
     */
    private void drawChannelColumn(Canvas canvas, Models.Channel channel, int index,
                                   float y, int rh, boolean focused) {
        if (focusPass && !focused) return;
        canvas.save();
        float cy = y + rh / 2f;
        if (focused) {
            rect.set(gap, y + gap, channelW - hgap * 2, y + rh - gap);
            drawFocus(canvas, rect.left, rect.top, rect.right, rect.bottom);
            fill.setColor(0xFF263042);
            rect.set(gap, y + gap, channelW - hgap * 2, y + rh - gap);
            canvas.drawRoundRect(rect, radius, radius, fill);
        }
        canvas.clipRect(0, y, channelW - hgap * 2, y + rh);
        number.setColor(0xFFA9B3C2);
        // Numbers are 1-based and right-aligned at numW.
        canvas.drawText(Integer.toString(index + 1), numW, cy + number.getTextSize() * .35f, number);
        float lx = numW + pad, ly = cy - logoH / 2f, radiusPx = Ui.dp(getContext(), 6);
        Bitmap logo = ImageLoader.peek(channel.logo);
        rect.set(lx, ly, lx + logoW, ly + logoH);
        // Fits the logo inside the box less 4dp on each side, scaled uniformly and centred. A
        // 200×100 logo in a 38×20 space scales by min(0.19, 0.2) = 0.19 to 38×19.
        if (logo != null) {
            fill.setColor(LOGO_WELL);
            canvas.drawRoundRect(rect, radiusPx, radiusPx, fill);
            src.set(0, 0, logo.getWidth(), logo.getHeight());
            float padPx = Ui.dp(getContext(), 4);
            float availW = logoW - padPx * 2, availH = logoH - padPx * 2;
            float scale = Math.min(availW / logo.getWidth(), availH / logo.getHeight());
            float w = logo.getWidth() * scale, h = logo.getHeight() * scale;
            dst.set(lx + padPx + (availW - w) / 2, ly + padPx + (availH - h) / 2,
                    lx + padPx + (availW + w) / 2, ly + padPx + (availH + h) / 2);
            canvas.drawBitmap(logo, src, dst, bitmapPaint);
        } else {
            // Starts loading a missing logo at twice the box width, and meanwhile draws a gradient
            // plate with the channel initials.
            if (channel.logo != null) ImageLoader.prefetch(channel.logo, logoW * 2, loadedLogo);
            int hue = Ui.hueOf(channel.title);
            Shader shader = plateShaders.get(hue);
            if (shader == null) {
                // The gradient is built at the origin and the canvas is moved to the plate, so one
                // cached shader per hue fits any row.
                shader = new LinearGradient(0, 0, logoW, logoH,
                        Ui.hsl(hue, .60f, .32f), Ui.hsl(hue + 34, .56f, .15f),
                        Shader.TileMode.CLAMP);
                plateShaders.put(hue, shader);
            }
            canvas.save(); canvas.translate(lx, ly);
            plate.setShader(shader);
            rect.set(0, 0, logoW, logoH);
            canvas.drawRoundRect(rect, radiusPx, radiusPx, plate);
            canvas.restore();
            canvas.drawText(channel.initials, lx + logoW / 2f,
                    cy + initials.getTextSize() * .36f, initials);
        }
        float tx = labelX(), maxWidth = channelW - tx - pad * 2;
        title.setColor(0xFFF5F7FB);
        canvas.drawText(channelLabel(channel.title), tx, cy - Ui.dp(getContext(), 2), title);
        boolean favorite = favorites.contains(channel.id);
        boolean preferYours = channel.id < 0 || SourcesAdapter.preferYours(channel.id);
        // A heart for favourites, then a health label for negative ids or the region tag
        // otherwise.
        String tag = (favorite ? "♥ " : "")
                + (channel.id < 0 ? SourcesAdapter.healthLabel(channel.id) : channel.regionTag());
        String yoursTag = preferYours ? (tag.isEmpty() ? "Yours" : " · Yours") : "";
        float yoursWidth = small.measureText(yoursTag);
        float by = cy + small.getTextSize() + Ui.dp(getContext(), 2);
        // The tag is shortened to leave room for the "Yours" part, which is drawn only if its full
        // width fits the column.
        String visibleTag = TextUtils.ellipsize(tag, small, Math.max(0, maxWidth - yoursWidth), TextUtils.TruncateAt.END).toString();
        small.setColor(0xFFA9B3C2);
        canvas.drawText(visibleTag, tx, by, small);
        if (!yoursTag.isEmpty() && yoursWidth <= maxWidth) {
            float ox = tx + small.measureText(visibleTag);
            // The separator keeps the grey colour and only "Yours" changes colour and weight; the
            // weight is put back afterwards because the paint is shared.
            if (yoursTag.startsWith(" ")) { canvas.drawText(" · ", ox, by, small); ox += small.measureText(" · "); }
            small.setColor(0xFF7FE0A0); small.setTypeface(Ui.font(getContext(), 600, false));
            canvas.drawText("Yours", ox, by, small);
            small.setTypeface(Ui.font(getContext(), 500, false));
        }
        canvas.restore();
    }

    /**
     * Two passes draw the other cells first and the cursor cell last, so its glow sits on top of
     * its neighbours. The loop skips programmes that ended before the window and stops at the
     * first that starts after it, which relies on programmes being ordered by start.
     */
    private void drawCells(Canvas canvas, Models.Channel channel, float y, int rh, boolean focused) {
        float top = y + gap, bottom = y + rh - gap;
        if (channel.programmes.isEmpty()) {
            boolean cursor = focused && cursorCell >= 0;
            drawCell(canvas, channelW, channelW + layout.areaPx - hgap, top, bottom,
                    cursor, placeholderText(channel), "", false, false, 0, true); return;
        }
        List<Models.Programme> items = channel.programmes;
        int selected = focused ? cursorCell : -1;
        boolean any = false;
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < items.size(); i++) {
            Models.Programme programme = items.get(i);
            boolean cursor = i == selected;
            // Reads as (pass == 0) == cursor: pass 0 skips the cursor cell and pass 1 skips
            // everything else.
            if (pass == 0 == cursor) continue;
            if (programme.endMs <= layout.viewStartMs) continue;
            if (programme.startMs >= layout.viewEndMs()) break;
            int[] span = layout.span(programme);
            if (span == null) continue; any = true;
            boolean onAir = programme.isOnAt(now);
            boolean compact = layout.isShort(span);
            // Start time plus length rounded to minutes, at least 1; 44 min 40 s shows as 45 min.
            // Falls back to just the time when that does not fit.
            String meta = compact ? "" : Times.clock(programme.startMs, zone) + " · "
                    + Math.max(1, Math.round((programme.endMs - programme.startMs) / 60_000f)) + " min";
            float metaWidth = span[1] - span[0] - hgap - cellPad * 2;
            if (!meta.isEmpty() && small.measureText(meta) > metaWidth)
                meta = Times.clock(programme.startMs, zone);
            String badge = Languages.isOneOf(programme.language, viewerLanguages)
                    ? "" : Languages.shortCode(programme.language);
            // A programme running past the window end extends beyond the view by two radii, so its
            // right rounded corners fall off-screen.
            float runOn = programme.endMs > layout.viewEndMs() ? getWidth() + radius * 2
                    : channelW + span[1] - hgap;
            drawCell(canvas, channelW + span[0], runOn, top, bottom, cursor,
                    compact ? "" : programme.title, meta, onAir, false,
                    onAir ? programme.progress(now) : 0, false);
            // The badge is right-aligned in the cell and shown only in cells whose text width is
            // over 90dp.
            if (!badge.isEmpty() && !compact && metaWidth > Ui.dp(getContext(), 90)) {
                canvas.save();
                float badgeWidth = small.measureText(badge) + Ui.dp(getContext(), 6) * 2;
                float height = small.getTextSize() + Ui.dp(getContext(), 6);
                float left = channelW + span[1] - hgap - pad - badgeWidth;
                float badgeTop = top + Ui.dp(getContext(), 5);
                fill.setColor(cursor ? 0xFF131822 : 0xFF263042);
                rect.set(left, badgeTop, left + badgeWidth, badgeTop + height);
                canvas.drawRoundRect(rect, height / 2f, height / 2f, fill);
                small.setColor(0xFFA9B3C2);
                canvas.drawText(badge, left + Ui.dp(getContext(), 6), badgeTop + height - Ui.dp(getContext(), 4), small);
                canvas.restore();
            }
        }
        // No programme overlapped the window: one full-width message says listings are loading
        // when more data is needed, or that there are none here.
        if (!any) {
            boolean cursor = focused && cursorCell >= 0;
            String message = layout.needsMoreData()
                    ? getContext().getString(R.string.guide_loading_window)
                    : getContext().getString(R.string.guide_no_listings_window);
            drawCell(canvas, channelW, channelW + layout.areaPx - hgap, top, bottom,
                    cursor, message, "", false, false, 0, true);
        }
    }

    /**
     * Splits the area at 56%: Now shows the current title, time left and elapsed band, or the
     * placeholder; Next shows the start time and title of the following programme. The two passes
     * draw the cursor cell last, as in drawCells.
     */
    private void drawNowNext(Canvas canvas, Models.Channel channel, float y, int rh, boolean focused) {
        float top = y + gap, bottom = y + rh - gap;
        int divider = channelW + (int) (layout.areaPx * .56f);
        Models.Programme current = channel.programmeAt(now);
        Models.Programme next = channel.programmeAfter(nextStart(channel));
        // Blank when nothing is on or the current programme has already ended.
        String remaining = current == null || current.endMs <= now ? "" : Times.left(now, current.endMs);
        String later = next == null ? "" : getContext().getString(R.string.guide_next_at, Times.clock(next.startMs, zone), next.title);
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < 2; i++) {
            boolean cursor = focused && cursorCell == i;
            if (pass == 0 == cursor) continue;
            if (i == 0) drawCell(canvas, channelW, divider - hgap, top, bottom, cursor,
                    current == null ? placeholderText(channel) : current.title, remaining,
                    current != null, false, current == null ? 0 : current.progress(now), current == null);
            else drawCell(canvas, divider, channelW + layout.areaPx - hgap, top, bottom, cursor, later, "", false, false, 0, false);
        }
    }

    /**
     * Skips cells under 2 px wide and, in the focus pass, non-cursor cells. restoreToCount undoes
     * all saves on every return path.
     */
    private void drawCell(Canvas canvas, float left, float right, float top, float bottom,
                          boolean focused, String titleText, String meta, boolean onAir, boolean dim,
                          int progress, boolean placeholder) {
        float width = right - left; if (width < 2 || focusPass && !focused) return;
        Context c = getContext(); int save = canvas.save();
        if (focused) drawFocus(canvas, left, top, right, bottom);
        fill.setColor(cellColor(focused, placeholder, onAir));
        rect.set(left, top, right, bottom); canvas.drawRoundRect(rect, radius, radius, fill);
        if (placeholder) { drawNoGuide(canvas, left, right, top, bottom, titleText); canvas.restoreToCount(save); return; }
        // progress counts thousandths. GRID clips the elapsed band at the now line, while NOW_NEXT
        // uses the fraction: 250 of a 400 px cell is 100 px.
        if (progress > 0) {
            canvas.save();
            canvas.clipRect(left, top, mode == GRID ? Math.min(right, nowLineX(now))
                    : left + width * progress / 1000f, bottom);
            fill.setColor(ELAPSED); rect.set(left, top, right, bottom);
            canvas.drawRoundRect(rect, radius, radius, fill); canvas.restore();
        }
        if (!focused) {
            line.setColor(0x14FFFFFF); line.setStyle(Paint.Style.STROKE);
            // The border is inset by half the stroke so it stays inside the cell.
            float inset = line.getStrokeWidth() / 2; rect.set(left + inset, top + inset, right - inset, bottom - inset);
            canvas.drawRoundRect(rect, radius, radius, line); line.setStyle(Paint.Style.FILL);
        }
        // Text is skipped when under 20dp of inner width or when the title is empty, as for
        // compact grid cells.
        float innerWidth = width - cellPad * 2; if (innerWidth < Ui.dp(c, 20) || titleText.isEmpty()) { canvas.restoreToCount(save); return; }
        title.setColor(0xFFF5F7FB);
        // With no meta line, the title is centred vertically; otherwise it sits near the top with
        // meta below.
        float ty = meta.isEmpty() ? (top + bottom) / 2f + title.getTextSize() * .35f
                : top + Ui.dp(c, 7) + title.getTextSize() * .98f;
        canvas.drawText(TextUtils.ellipsize(titleText, title, innerWidth, TextUtils.TruncateAt.END).toString(), left + cellPad, ty, title);
        if (!meta.isEmpty()) {
            small.setColor(0xFFA9B3C2);
            canvas.drawText(TextUtils.ellipsize(meta, small, innerWidth, TextUtils.TruncateAt.END).toString(), left + cellPad, ty + small.getTextSize() + Ui.dp(c, 4.5f), small);
        }
        canvas.restoreToCount(save);
    }


    /**
     * Paints stroked rings from about 22dp out inward, each brighter toward the cell and scaled by
     * focusGlow, then a mid ring and a solid border. At density 2 and full glow, step is 1 px;
     * ring 43 gets alpha round(0.023 × 40.8) = 1 and ring 0 gets 41. The shared paint's width and
     * style are restored at the end.
     */
    private void drawFocus(Canvas canvas, float left, float top, float right, float bottom) {
        float density = getResources().getDisplayMetrics().density;
        float glow = Math.max(0, Math.min(1, focusGlow));
        if (glow <= 0) return;
        line.setStyle(Paint.Style.STROKE); float spread = 22f * density;
        float step = Math.max(1, density / 2f); float radius = 2f * density;
        float width = line.getStrokeWidth(); line.setStrokeWidth(step);
        for (float ring = spread - step; ring >= 0; ring -= step) {
            int alpha = Math.round((1 - ring / spread) * 40.8f * glow);
            if (alpha <= 0) continue;
            line.setColor((alpha << 24) | 0x00C4FF4D);
            float outset = radius + ring + step / 2;
            rect.set(left - outset, top - outset, right + outset, bottom + outset);
            canvas.drawRoundRect(rect, this.radius + outset, this.radius + outset, line);
        }
        line.setStrokeWidth(2.5f * density); line.setColor((Math.round(51f * glow) << 24) | 0x00C4FF4D);
        float outer = radius + density * 1.25f; rect.set(left - outer, top - outer, right + outer, bottom + outer);
        canvas.drawRoundRect(rect, this.radius + outer, this.radius + outer, line);
        line.setStrokeWidth(radius); line.setColor((Math.round(glow * 255f) << 24) | 0x00C4FF4D);
        float base = radius / 2f; rect.set(left - base, top - base, right + base, bottom + base);
        canvas.drawRoundRect(rect, this.radius + base, this.radius + base, line);
        line.setStrokeWidth(width); line.setStyle(Paint.Style.FILL);
    }


    String placeholderText(Models.Channel channel) {
        return getContext().getString(R.string.guide_live_no_guide);
    }

    float noGuideDotY(float top) {
        return top + Ui.dp(getContext(), 7) + title.getTextSize() * .62f;
    }

    /**
     * Dashed outline plus a dot and text. The live-channel placeholder text gets its own dot
     * colour and bolder, brighter text, and the OK hint appears only in the focus pass. Narrow
     * cells keep just the outline, and the dash is cleared so other strokes stay solid.
     */
    private void drawNoGuide(Canvas canvas, float left, float right, float top, float bottom, String text) {
        Context c = getContext(); line.setColor(0x29FFFFFF); line.setStyle(Paint.Style.STROKE);
        line.setPathEffect(noGuideDash);
        float inset = line.getStrokeWidth() / 2; rect.set(left + inset, top + inset, right - inset, bottom - inset);
        canvas.drawRoundRect(rect, radius, radius, line);
        line.setPathEffect(null); line.setStyle(Paint.Style.FILL);
        float innerWidth = right - left - cellPad * 2 - Ui.dp(c, 13);
        if (innerWidth < Ui.dp(c, 24)) return;
        boolean liveLine = text.equals(placeholderText(null));
        float baseline = top + Ui.dp(c, 7) + title.getTextSize() * .98f;
        fill.setColor(liveLine ? 0xFFD92D4A : 0xFF7C8696);
        canvas.drawCircle(left + cellPad + Ui.dp(c, 3.5f), noGuideDotY(top),
                Ui.dp(c, 3.5f), fill);
        title.setColor(liveLine ? 0xFFF5F7FB : 0xFFA9B3C2);
        title.setTypeface(Ui.font(c, liveLine ? 600 : 500, false));
        canvas.drawText(TextUtils.ellipsize(text, title, innerWidth, TextUtils.TruncateAt.END).toString(),
                left + cellPad + Ui.dp(c, 13), baseline, title);
        title.setTypeface(Ui.font(c, 600, false));
        if (liveLine && focusPass) {
            small.setColor(0xFFA9B3C2);
            canvas.drawText(c.getString(R.string.guide_ok_to_watch), left + cellPad,
                    baseline + small.getTextSize() + Ui.dp(c, 4.5f), small);
        }
    }

    /**
     * Focus takes priority over placeholder, and placeholder over on-air.
     */
    static int cellColor(boolean focused, boolean placeholder, boolean onAir) {
        if (focused) return 0xFF263042; if (placeholder) return CELL_PLACEHOLDER;
        return onAir ? CELL_NOW : CELL;
    }

    /**
     * One cached row bitmap plus the inputs it was drawn from, which prepareRows compares to
     * decide on a redraw.
     */
    private static final class RowTile {
        Bitmap pixels;
        int index;
        int width;
        int mode;
        Bitmap logo;
        Models.Channel channel;
        boolean selected;
    }

    private static final int LOGO_WELL = 0xFF1A2130;
    static final int ELAPSED = 0x0FFFFFFF,
            CELL_NOW = 0xFF1A2130, CELL = 0xFF131822, CELL_PLACEHOLDER = 0xFF07090D,
            NOW_COLOR = 0x73FFFFFF;
    static final long FOCUS_DURATION_MS = 120L;

    /**
     * Centre, Enter and numpad Enter all count as OK.
     */
    static boolean isOk(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
}
