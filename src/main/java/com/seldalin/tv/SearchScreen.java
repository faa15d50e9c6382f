/*
 * A TV search screen where an on-screen keyboard, hardware keys or voice build a query of up to 60
 * characters. Each query change starts a debounced search. That search runs a channel lookup
 * through Api.get().timeline and, in parallel, a lookup of the user's sources through
 * privateLookup. Results fill two Group lists, and a status card shows idle, searching, empty or
 * failed states. A shared generation counter is bumped by setQuery, search and onHide, and every
 * background callback drops its result once the number it captured is stale. The pending and
 * privatePending flags hold back updateHint until both lookups have reported.
 */
package com.seldalin.tv;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

final class SearchScreen implements MainActivity.Screen {
    /**
     * Cap on query length, enforced by setQuery and also passed to Keyboard.apply for each key
     * press.
     */
    static final int MAX_QUERY = 60;
    /**
     * Each query change removes the queued runSearch before posting it again, so only an edit
     * followed by 450 ms without another edit starts a search.
     */
    static final long DEBOUNCE_MS = 450;
    final Keyboard keyboard;
    final Group channelRow;
    final Group sourcesRow;
    String query = "";
    /**
     * Applied by sourcesChanged to the trimmed query; the work it returns is run through Bg.run
     * and yields the rows for the sources group.
     */
    Function<String, Bg.Work<List<Models.Channel>>> privateLookup = SourcesAdapter::searchRows;
    private final MainActivity activity;
    private final FrameLayout rootView;
    private final TextView queryView;
    private final LinearLayout statusCard;
    private final TextView statusTitle;
    private final TextView hint;
    private final TextView retry;
    private final boolean voice;
    private final ScrollView results;
    /**
     * Captured by every lookup before it starts and compared again in its callback, so results
     * from an older query or from before onHide are discarded.
     */
    private int generation;
    /**
     * Bumped on each sourcesChanged call so that, within one generation, only the newest source
     * lookup renders its rows.
     */
    private int sourceRevision;
    /**
     * Outstanding channel searches, 0 or 1; updateHint does nothing while this is above zero.
     */
    private int pending;
    /**
     * Generation of the last search that actually started, compared with a source result's
     * generation before that result may refresh the status.
     */
    private int startedGeneration;
    private boolean privatePending;
    private boolean channelFailed;
    /**
     * True while a debounced search is queued or was interrupted by onHide; onShow reschedules it
     * and updateHint clears it.
     */
    private boolean needsSearch;
    private boolean hidden;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel the exact search posted earlier.
     */
    private final Runnable runSearch = this::search;

    SearchScreen(MainActivity a) {
        activity = a;
        rootView = new FrameLayout(a);

        var headline = Ui.display(a, 23, 0xffF5F7FB);
        headline.setText("Search");
        var hl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hl.setMargins(0, Ui.dp(a, 73), 0, 0);
        rootView.addView(headline, hl);

        var leftCol = new LinearLayout(a);
        leftCol.setOrientation(LinearLayout.VERTICAL);
        queryView = Ui.line(a, 16, 0xffF5F7FB, true);
        // Ellipsizing at the start keeps the end of a long query, where new characters appear,
        // visible.
        queryView.setEllipsize(TextUtils.TruncateAt.START);
        queryView.setGravity(Gravity.CENTER_VERTICAL);
        queryView.setBackground(Ui.surface(a, 0xff1A2130, 0x29FFFFFF, 10));
        queryView.setPadding(Ui.dp(a, 13), 0, Ui.dp(a, 13), 0);
        var icon = a.getDrawable(R.drawable.nav_search).mutate();
        icon.setBounds(0, 0, Ui.dp(a, 16), Ui.dp(a, 16));
        icon.setTint(0xffA9B3C2);
        queryView.setCompoundDrawables(icon, null, null, null);
        queryView.setCompoundDrawablePadding(Ui.dp(a, 9));
        var qlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 42));
        qlp.setMargins(Ui.dp(a, 2.5f), 0, Ui.dp(a, 2.5f), Ui.dp(a, 8.5f));
        leftCol.addView(queryView, qlp);

        keyboard = new Keyboard(a, Keyboard.SEARCH, 6, new String[]{"Space", "⌫", "Clear"},
                new float[]{1, 1, 1}, this::onKeyboard);
        leftCol.addView(keyboard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        voice = a.voiceAvailable();
        // A single key with weight 6 fills the voice row; its label is matched literally in
        // onKeyboard.
        if (voice) leftCol.addView(new Keyboard(a, new String[0], 6, new String[]{"🎤 Voice"}, new float[]{6}, this::onKeyboard),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        var col = new FrameLayout.LayoutParams(Ui.dp(a, 305), ViewGroup.LayoutParams.WRAP_CONTENT);
        col.setMargins(-Ui.dp(a, 2.5f), Ui.dp(a, 118), 0, 0);
        rootView.addView(leftCol, col);

        results = new ScrollView(a);
        results.setFocusable(false);
        results.setVerticalScrollBarEnabled(false);
        results.setClipChildren(false);
        results.setClipToPadding(false);
        results.setPadding(Ui.dp(a, 22), Ui.dp(a, 22), Ui.dp(a, 22), Ui.dp(a, 14));
        var rightCol = new LinearLayout(a);
        rightCol.setOrientation(LinearLayout.VERTICAL);
        statusCard = new LinearLayout(a);
        statusCard.setGravity(Gravity.CENTER_VERTICAL);
        statusCard.setBackground(Ui.surface(a, 0xff131822, 0x14FFFFFF, 10));
        int pad = Ui.dp(a, 14);
        statusCard.setPadding(pad, Ui.dp(a, 10), pad, Ui.dp(a, 10));
        var status = new LinearLayout(a);
        status.setOrientation(LinearLayout.VERTICAL);
        statusCard.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        statusTitle = Ui.display(a, 15, 0xffF5F7FB);
        status.addView(statusTitle);
        hint = Ui.text(a, 13, 0xffA9B3C2, false);
        hint.setLineSpacing(0, 1.07438f);
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.addView(hint);
        retry = Ui.button(a, "Try again");
        retry.setId(View.generateViewId());
        var letterRow = (LinearLayout) keyboard.firstKey.getParent();
        // Pressing right on the last key of the row holding firstKey moves focus to Try again, so
        // the remote can reach the button from the keyboard.
        letterRow.getChildAt(letterRow.getChildCount() - 1).setNextFocusRightId(retry.getId());
        retry.setOnClickListener(v -> {
            // The button does nothing while a channel search is running or when the last one did
            // not fail.
            if (pending != 0 || !channelFailed) return;
            search(true);
        });
        var rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 36));
        rlp.setMarginStart(Ui.dp(a, 10));
        statusCard.addView(retry, rlp);
        rightCol.addView(statusCard);
        channelRow = new Group(a, a.getString(R.string.search_channels));
        channelRow.setVisibility(View.GONE);
        rightCol.addView(channelRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sourcesRow = new Group(a, "My sources");
        sourcesRow.setVisibility(View.GONE);
        rightCol.addView(sourcesRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        results.addView(rightCol);
        Ui.noClip(leftCol, rightCol);
        results.setVerticalFadingEdgeEnabled(false);
        var fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fl.setMargins(Ui.dp(a, 318), Ui.dp(a, 98), Ui.dp(a, 26), Ui.dp(a, 27));
        rootView.addView(results, fl);
        render();
    }

    /**
     * Builds one focusable result row: a logo plate showing initials, a title and status line, and
     * optional yours and live badges. If the logo image loads, its callback hides the initials and
     * switches to the plain plate. With a null or empty logo no image is requested, so the
     * initials stay.
     */
    private View resultRow(String title, String logo, String status, boolean live, boolean mine,
                            String desc, Runnable click) {
        var row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(activity, 11), 0, Ui.dp(activity, 11), 0);
        row.setBackground(Ui.rowBackground(activity, 0xff131822, 0x14FFFFFF, 10));
        Ui.focusable(row, 10, 1.02f);
        var logoFrame = new FrameLayout(activity);
        logoFrame.setBackground(Ui.logoPlate(activity, title));
        var initialsLabel = Ui.display(activity, 11, 0xffffffff);
        initialsLabel.setTypeface(Ui.font(activity, 900, true));
        initialsLabel.setGravity(Gravity.CENTER);
        initialsLabel.setText(Ui.initialsOf(title));
        logoFrame.addView(initialsLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (logo != null && !logo.isEmpty()) {
            var img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int ip = Ui.dp(activity, 4);
            img.setPadding(ip, ip, ip, ip);
            logoFrame.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoader.load(logo, img, Ui.dp(activity, 56), null, () -> {
                initialsLabel.setVisibility(View.GONE);
                logoFrame.setBackground(Ui.logoPlate(activity));
            });
        }
        row.addView(logoFrame, new LinearLayout.LayoutParams(Ui.dp(activity, 56), Ui.dp(activity, 32)));
        var col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        var primaryLabel = Ui.line(activity, 13.5f, 0xffF5F7FB, true);
        primaryLabel.setText(title);
        col.addView(primaryLabel);
        var secondaryLabel = Ui.line(activity, 11, 0xffA9B3C2, false);
        secondaryLabel.setText(status);
        col.addView(secondaryLabel);
        var clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        clp.setMargins(Ui.dp(activity, 11), 0, Ui.dp(activity, 11), 0);
        row.addView(col, clp);
        if (mine) {
            var badge = Ui.yoursBadge(activity);
            var blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 17));
            blp.setMarginEnd(Ui.dp(activity, 4));
            row.addView(badge, blp);
        }
        if (live) row.addView(Ui.liveBadge(activity),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 17)));
        row.setContentDescription(desc);
        row.setOnClickListener(v -> {
            // The home preview is stopped before the row's own action, such as starting playback,
            // runs.
            activity.home.preview.stop();
            click.run();
        });
        return row;
    }

    /**
     * Builds a row for rows[index]. The status line prefers the programme on now. Otherwise a
     * negative id gets its health label, for example id -3 gives SourcesAdapter.healthLabel(-3),
     * and any other id gets the generic live text. The click passes a copy of the whole list plus
     * the index to playChannels.
     */
    private View channelRowView(List<Models.Channel> rows, int index) {
        var channel = rows.get(index);
        var now = channel.programmeAt(GuideGrid.clock());
        // A negative id or a preferred id marks the row with the yours badge.
        boolean priv = channel.id < 0 || SourcesAdapter.preferYours(channel.id);
        String status = now != null ? "Now · " + now.title
                : channel.id < 0 ? SourcesAdapter.healthLabel(channel.id) : activity.getString(R.string.live_channel);
        return resultRow(channel.title, channel.logo, status, true, priv,
                channel.title + ", live, " + (channel.id < 0 ? "your source" : "free")
                        + (now == null ? "" : ", " + now.title),
                () -> activity.playChannels(new ArrayList<>(rows), index, false));
    }

    private void onKeyboard(String key) {
        if ("🎤 Voice".equals(key)) activity.startVoice();
        else setQuery(Keyboard.apply(query, key, MAX_QUERY));
    }

    /**
     * A null query becomes empty, and a longer one is cut to its first 60 characters. An unchanged
     * query returns early, so there is no generation bump and no new debounce. A search is queued
     * only when the trimmed query has at least two characters, so "a " trims to "a" and queues
     * nothing.
     */
    void setQuery(String next) {
        if (next == null) next = "";
        else if (next.length() > MAX_QUERY) next = next.substring(0, MAX_QUERY);
        if (next.equals(query)) return;
        query = next;
        generation++;
        privatePending = false;
        // Focus returns to the keyboard before the result rows it may sit on are removed.
        if (results.hasFocus()) keyboard.firstKey.requestFocus();
        for (var row : new Group[]{channelRow, sourcesRow}) {
            row.items.removeAllViews();
            row.setVisibility(View.GONE);
        }
        results.scrollTo(0, 0);
        channelFailed = false;
        // Reset here because callbacks from the old generation return early and would never
        // decrement it.
        pending = 0;
        render();
        activity.handler.removeCallbacks(runSearch);
        needsSearch = query.trim().length() >= 2;
        if (needsSearch) activity.handler.postDelayed(runSearch, DEBOUNCE_MS);
    }

    /**
     * Resets the status card to its pre-result state and hides Try again. With a trimmed query of
     * "" the hint prompts for letters or voice, "a" asks for one more letter, and "ab" shows
     * Checking channels.
     */
    private void render() {
        queryView.setText(query.isEmpty() ? "Search terms" : query);
        queryView.setTextColor(query.isEmpty() ? 0xffA9B3C2 : 0xffF5F7FB);
        statusCard.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        boolean idle = query.trim().length() < 2;
        statusTitle.setText(idle ? R.string.search_idle_title : R.string.searching);
        hint.setText(idle ? (query.trim().isEmpty()
                ? (voice ? "Enter at least two letters, or press Voice." : "Enter at least two letters with the remote.")
                : "Enter one more letter to search.") : "Checking channels…");
    }

    /**
     * Asks the timeline for channels matching the query and hands the list or failure to done. A
     * timeout, socket or busy failure on the first attempt waits 500 ms and tries once more with
     * retry off, so there are at most two attempts. Staleness or hiding is checked both before the
     * call and when it completes.
     */
    private void searchChannels(String query, int request, boolean retry, Bg.Done<List<Models.Channel>> done) {
        if (request != generation || hidden) return;
        Bg.run(() -> Api.get().timeline(null, query, null, false, 0, 24).items, (channels, failure) -> {
            if (request != generation || hidden) return;
            if (retry && (failure instanceof java.net.SocketTimeoutException
                    || failure instanceof java.net.SocketException
                    || failure instanceof HttpApi.BusyException)) {
                // Re-entering through searchChannels repeats the generation check, so a newer
                // query typed during the 500 ms cancels this attempt.
                activity.handler.postDelayed(() -> searchChannels(query, request, false, done), 500);
                return;
            }
            done.done(channels, failure);
        });
    }

    private void search() {
        search(false);
    }

    /**
     * The generation is bumped before sourcesChanged runs, so the source lookup captures this
     * search's number and startedGeneration matches it. pending becomes 1 until the channel
     * callback runs.
     */
    private void search(boolean fromRetry) {
        String q = query.trim();
        int request = ++generation;
        if (q.length() < 2) return;
        startedGeneration = request;
        pending = 1;
        channelFailed = false;
        // A retry keeps the source rows and the visible Try again button, and only updates the
        // status text. A source lookup still running belongs to the old generation, so it starts
        // again under the new one.
        if (fromRetry) {
            statusTitle.setText(R.string.searching);
            hint.setText("Checking again…");
            if (privatePending) sourcesChanged();
        } else {
            render();
            sourcesChanged();
        }
        // Replaces the channel rows, updates the count badge, records any failure, then decrements
        // pending; updateHint acts only when the source lookup has also finished.
        searchChannels(q, request, true, (channels, error) -> {
            if (request != generation) return;
            channelRow.items.removeAllViews();
            if (channels != null) for (int i = 0; i < channels.size(); i++) channelRow.add(channelRowView(channels, i));
            channelRow.show(false);
            channelFailed = error != null;
            // Read before updateHint, because updateHint hides Try again after a success and the
            // focus held on that button would otherwise be lost.
            boolean refocusRetry = fromRetry && retry.isFocused();
            pending--;
            updateHint();
            if (refocusRetry && pending == 0) settleRetryFocus();
        });
    }

    /**
     * Moves focus to the first channel row, else the first source row, else the keyboard's first
     * key.
     */
    private void settleRetryFocus() {
        View target = keyboard.firstKey;
        for (var row : new Group[]{channelRow, sourcesRow})
            if (row.count() > 0) {
                target = row.items.getChildAt(0);
                break;
            }
        target.requestFocus();
    }

    /**
     * Rebuilds the sources group for the current query under the current generation. It remembers
     * the tag of a focused source row and restores focus to the row with the same id only if focus
     * has not moved since the lookup began. With fewer than two trimmed characters it only clears
     * the group and leaves privatePending unchanged.
     */
    void sourcesChanged() {
        if (hidden) return;
        String q = query.trim();
        int request = generation;
        int revision = ++sourceRevision;
        var focused = sourcesRow.items.findFocus();
        Object focusedId = focused == null ? null : focused.getTag();
        sourcesRow.items.removeAllViews();
        sourcesRow.show(false);
        if (q.length() < 2) return;
        var searchReturn = activity.getCurrentFocus();
        privatePending = true;
        Bg.run(privateLookup.apply(q), (rows, failure) -> {
            if (hidden || request != generation || revision != sourceRevision) return;
            boolean restore = focusedId != null && activity.getCurrentFocus() == searchReturn;
            if (rows != null && !rows.isEmpty()) sourcesRow.setVisibility(View.VISIBLE);
            // At most 60 rows are added; with 75 results, 60 rows appear and show(true) labels the
            // badge "60 shown".
            for (int i = 0; rows != null && i < Math.min(60, rows.size()); i++) {
                var row = channelRowView(rows, i);
                row.setTag(rows.get(i).id);
                sourcesRow.add(row);
                if (restore && row.getTag().equals(focusedId)) row.requestFocus();
            }
            sourcesRow.show(rows != null && rows.size() > sourcesRow.count());
            privatePending = false;
            // A source result arriving while a newer search is still queued must not flip the
            // status to No matches before channels have been searched.
            if (!needsSearch || request == startedGeneration) updateHint();
        });
    }

    /**
     * Runs only after both lookups have reported. The card is hidden when there are results and no
     * failure. A channel failure shows Try again even alongside source results, adding the
     * connection advice only when nothing is listed.
     */
    private void updateHint() {
        if (pending > 0 || privatePending) return;
        needsSearch = false;
        boolean failed = channelFailed;
        boolean results = channelRow.count() > 0 || sourcesRow.count() > 0;
        statusCard.setVisibility(results && !failed ? View.GONE : View.VISIBLE);
        retry.setVisibility(failed ? View.VISIBLE : View.GONE);
        statusTitle.setText(failed ? "Search interrupted" : "No matches");
        hint.setText(failed
                ? "Channels couldn’t load." + (results ? "" : " Check your connection and try again.")
                : "Try a shorter name or a different spelling.");
    }

    /**
     * Only channel rows are returned, in display order; source rows are excluded.
     */
    List<View> resultTiles() {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < channelRow.count(); i++) out.add(channelRow.items.getChildAt(i));
        return out;
    }

    @Override
    public View view() {
        return rootView;
    }

    /**
     * Clears click listeners on source rows, marks an in-flight channel search for rerun, bumps
     * generation so every pending callback is dropped, and cancels the debounce.
     */
    void onHide() {
        hidden = true;
        for (int i = 0; i < sourcesRow.count(); i++) sourcesRow.items.getChildAt(i).setOnClickListener(null);
        if (pending > 0) needsSearch = true;
        generation++;
        pending = 0;
        privatePending = false;
        activity.handler.removeCallbacks(runSearch);
    }

    @Override
    public void onShow() {
        // Coming back with no search owed reloads the sources group for the existing query. A
        // search owed from onHide or setQuery is then requeued after the debounce delay.
        boolean resumed = hidden;
        hidden = false;
        if (resumed && !needsSearch && query.trim().length() >= 2) {
            sourcesChanged();
            updateHint();
        }
        if (!needsSearch) return;
        activity.handler.removeCallbacks(runSearch);
        activity.handler.postDelayed(runSearch, DEBOUNCE_MS);
    }

    @Override
    public void focusFirst() {
        keyboard.firstKey.requestFocus();
    }

    @Override
    public boolean onBack() {
        // Back from the results moves focus to the keyboard and is consumed; from the keyboard it
        // is left to the caller.
        if (!results.hasFocus()) return false;
        keyboard.firstKey.requestFocus();
        return true;
    }

    @Override
    public boolean onKey(android.view.KeyEvent event) {
        // Delete maps to the backspace key. Characters below 32 and 127 are not consumed, space
        // becomes the Space key name, and any other character is appended, so 'a' (97) adds "a".
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DEL) {
            setQuery(Keyboard.apply(query, "⌫", MAX_QUERY));
            return true;
        }
        int typed = event.getUnicodeChar();
        if (typed < 32 || typed == 127) return false;
        setQuery(Keyboard.apply(query, typed == 32 ? "Space" : String.valueOf((char) typed), MAX_QUERY));
        return true;
    }

    @Override
    public void scrollToTop() {
        results.smoothScrollTo(0, 0);
    }

    /**
     * A titled group of result rows with a count badge beside the heading.
     */
    static final class Group extends LinearLayout {
        /**
         * Holds the result rows; count and show read its children.
         */
        final LinearLayout items;
        final TextView heading;
        final TextView small;

        Group(Context context, String head) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            var headingRow = new LinearLayout(context);
            headingRow.setGravity(Gravity.BOTTOM);
            heading = Ui.display(context, 15, 0xffF5F7FB);
            heading.setText(head);
            headingRow.addView(heading);
            small = Ui.line(context, 13, 0xffF5F7FB, true);
            small.setBackground(Ui.surface(context, 0xff1A2130, 0x14FFFFFF, 10));
            small.setPadding(Ui.dp(context, 7), 0, Ui.dp(context, 7), 0);
            var lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Ui.dp(context, 8);
            headingRow.addView(small, lp);
            headingRow.setPadding(0, 0, 0, Ui.dp(context, 11));
            addView(headingRow);
            items = new LinearLayout(context);
            items.setOrientation(LinearLayout.VERTICAL);
            addView(items, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setPadding(0, 0, 0, Ui.dp(context, 9));
            Ui.noClip(this, items);
        }

        void add(View row) {
            // Each row gets a fixed 52 dp height with a 6 dp gap below.
            var lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 52));
            lp.bottomMargin = Ui.dp(getContext(), 6);
            items.addView(row, lp);
        }

        int count() {
            return items.getChildCount();
        }

        /**
         * Sets the badge and its spoken description and hides the group when empty. For example
         * n=1 uncapped gives "1" and "1 result", while n=60 capped gives "60 shown" and "60
         * results shown".
         */
        void show(boolean capped) {
            int n = count();
            small.setText(capped ? n + " shown" : String.valueOf(n));
            small.setContentDescription(n + (n == 1 ? " result" : " results") + (capped ? " shown" : ""));
            setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
