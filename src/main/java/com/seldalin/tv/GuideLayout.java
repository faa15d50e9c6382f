package com.seldalin.tv;

import java.util.List;

/**
 * Pure geometry for the guide: maps times to pixels and cells to focus
 * targets. Contains no UI or data access.
 *
 * {@link #areaPx} defaults to 1000 and is set from the laid-out grid once it
 * is measured.
 */
final class GuideLayout {
    /** Cell index meaning the channel name column. */
    static final int CHANNEL_CELL = -1;

    /** How far past minStartMs the view may reach. */
    static final long MAX_AHEAD_MS = 7L * 24 * 60 * 60 * 1000;

    /** Share of the grid width below which a cell counts as short. */
    static final double SHORT_CELL_SHARE = 0.11;

    /**
     * Navigation pages by this slot. A 2 h window holds 4 slots.
     */
    static final long SLOT_MS = 30L * 60 * 1000;

    /** Time-window width in ms. */
    long visibleMs = 2 * 60 * 60 * 1000;

    /** Grid width the pixel mapping assumes; set from the measured grid. */
    int areaPx = 1000;
    /** Earliest allowed view start; windows never start before it. */
    long minStartMs;
    long viewStartMs;
    /** Right edge of the loaded data. */
    long loadedEndMs;

    GuideLayout(final long startAtMs) {
        // Example: a start at 14:47 floors to 14:30, so the grid starts on a slot boundary.
        minStartMs = Times.halfHourFloor(startAtMs);
        viewStartMs = minStartMs;
        loadedEndMs = minStartMs;
    }

    long viewEndMs() {
        return viewStartMs + visibleMs;
    }

    double pxPerMs() {
        // Example: 1000 px over 2 h is about 0.000139 px/ms, so one 30-minute slot is about 139 px
        // wide.
        return (double) areaPx / visibleMs;
    }

    /** Time → x, clamped to the viewport. */
    int x(final long ms) {
        // Times outside the window are clamped first, so cells that overrun either edge are cut at
        // the edge.
        return (int) Math.round((Math.max(viewStartMs, Math.min(viewEndMs(), ms)) - viewStartMs)
                * pxPerMs());
    }

    /** Cell pixel bounds, or null when it does not intersect the viewport. */
    int[] span(final Models.Programme programme) {
        if (programme.endMs <= viewStartMs || programme.startMs >= viewEndMs()) return null;
        int left = x(programme.startMs);
        int right = x(programme.endMs);
        // A cell that rounds to zero width is treated as not visible.
        return right > left ? new int[]{left, right} : null;
    }

    boolean isShort(final int[] span) {
        // With 1000 px and a 2 h window, cells under 110 px (about 13.2 minutes on screen) count
        // as short.
        return span == null || span[1] - span[0] < areaPx * SHORT_CELL_SHARE;
    }

    int slotCount() {
        return (int) (visibleMs / SLOT_MS);
    }

    long slotStart(final int slot) {
        return viewStartMs + slot * SLOT_MS;
    }

    /** Cell covering {@code at}, else the last cell that ended by then. */
    static int cellAt(final Models.Channel channel, final long at) {
        List<Models.Programme> programmes = channel.programmes;
        int before = -1;
        // Relies on programmes being in time order. The scan stops at the first cell that ends
        // after `at`.
        for (int i = 0; i < programmes.size(); i++) {
            Models.Programme programme = programmes.get(i);
            if (programme.isOnAt(at)) return i;
            if (programme.endMs > at) break;
            before = i;
        }
        // Nothing ended before `at`: fall back to the first cell.
        return before < 0 && !programmes.isEmpty() ? 0 : before;
    }

    /** First cell that ends after the view start, or -1. */
    int firstVisibleCell(final Models.Channel channel) {
        List<Models.Programme> programmes = channel.programmes;
        for (int i = 0; i < programmes.size(); i++)
            if (programmes.get(i).endMs > viewStartMs) return i;
        return -1;
    }

    /**
     * Cell horizontal navigation lands on: what airs at {@code now} clamped
     * into the view, moved onto the first visible cell when it already ended.
     */
    int landingCell(final Models.Channel channel, final long now) {
        if (channel.programmes.isEmpty()) return 0;
        // `now` is clamped into the view. The end is exclusive, hence the - 1.
        int cell = cellAt(channel, Math.max(viewStartMs,
                Math.min(viewEndMs() - 1, now)));
        if (cell < 0) return 0;
        if (channel.programmes.get(cell).endMs <= viewStartMs) {
            int firstVisible = firstVisibleCell(channel);
            if (firstVisible >= 0) return firstVisible;
        }
        return cell;
    }

    /** Moves the window, never outside minStartMs and the fixed future horizon. */
    boolean shift(final int slots) {
        // The latest allowed start is minStartMs + 7 days − visibleMs, which with a 2 h window is
        // 6 days 22 h after minStartMs.
        long start = viewStartMs + slots * SLOT_MS;
        long clamped = Math.max(minStartMs,
                Math.min(minStartMs + MAX_AHEAD_MS - visibleMs, start));
        if (clamped == viewStartMs) return false;
        viewStartMs = clamped;
        return true;
    }

    /** Slides to keep [startMs, endMs[ in view; false when already visible. */
    boolean reveal(final long startMs, final long endMs) {
        if (startMs < viewStartMs) {
            // Moving earlier snaps to a half-hour boundary and never goes before minStartMs.
            long next = Math.max(minStartMs, Times.halfHourFloor(startMs));
            if (next == viewStartMs) return false;
            viewStartMs = next;
            return true;
        }
        if (startMs >= viewEndMs()) {
            // Moving later snaps the same way but is capped at the horizon used by shift().
            long next = Math.min(minStartMs + MAX_AHEAD_MS - visibleMs,
                    Math.max(minStartMs, Times.halfHourFloor(startMs)));
            if (next == viewStartMs) return false;
            viewStartMs = next;
            return true;
        }
        return false;
    }

    /** Whether the view reaches past the loaded data and a fetch is needed. */
    boolean needsMoreData() {
        return viewEndMs() > loadedEndMs;
    }

    /** One horizontal focus decision. */
    static final class Move {
        /** CHANNEL_CELL = move onto the channel name column. */
        final int cell;
        final boolean viewMoved;
        Move(final int cell, final boolean viewMoved) {
            this.cell = cell;
            this.viewMoved = viewMoved;
        }
    }

    /** Next cell to the right, sliding the view as needed. */
    Move right(final Models.Channel channel, final int index) {
        List<Models.Programme> programmes = channel.programmes;
        if (index == CHANNEL_CELL) {
            return new Move(programmes.isEmpty() ? 0
                    : Math.max(0, firstVisibleCell(channel)), false);
        }
        // viewMoved is false when the window is already at the horizon, so the caller sees that
        // nothing changed.
        if (!programmes.isEmpty() && index + 1 < programmes.size()) {
            Models.Programme next = programmes.get(index + 1);
            return new Move(index + 1, reveal(next.startMs, next.endMs));
        }
        // Past the last cell: page the view forward; focus stays put.
        return new Move(index, shift(1));
    }

    /**
     * Next cell to the left, or CHANNEL_CELL for the channel name column. Reaching that column
     * never moves the view.
     */
    Move left(final Models.Channel channel, final int index) {
        List<Models.Programme> programmes = channel.programmes;
        if (index == CHANNEL_CELL) return new Move(CHANNEL_CELL, false);
        if (!programmes.isEmpty() && index > 0) {
            Models.Programme previous = programmes.get(index - 1);
            // Previous cell is out of view and the view cannot go earlier:
            // exit to the channel column.
            if (previous.endMs <= viewStartMs && viewStartMs <= minStartMs)
                return new Move(CHANNEL_CELL, false);
            return new Move(index - 1, reveal(previous.startMs, previous.endMs));
        }
        // At minStartMs: exit to the channel column.
        return viewStartMs > minStartMs ? new Move(index, shift(-1))
                : new Move(CHANNEL_CELL, false);
    }
}
