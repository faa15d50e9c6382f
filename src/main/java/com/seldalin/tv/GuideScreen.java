/*
 * Builds and drives the Guide and Channels tabs and the movie lanes inside one FrameLayout, then
 * opens on the tab the user last left. reload starts a list over: it bumps generation, resets the
 * paging state and takes one of four paths. The user's own sources are read locally, a group is
 * fetched in id chunks, My TV pages through favourite ids, and any other category is paged by
 * offset. Every background answer carries the generation it was asked under and is dropped if that
 * has moved on. The grid reports back through the listener methods for info, play, favourites, the
 * next page (onNearEnd) and later listings (onNeedData). Changes made elsewhere either reload at
 * once or set loadedAt to 0 so that onShow reloads next time.
 */
package com.seldalin.tv;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The Guide, Channels and Movies tabs. One {@link GuideGrid} shows the
 * chosen list as a timeline (Guide) or as now/next rows (Channels); the
 * "movies" category swaps the grid for poster lanes. Categories and filters
 * sit above the grid, and a menu lists every category.
 *
 * Every load bumps generation, and late answers for an older generation
 * are dropped.
 */
final class GuideScreen implements MainActivity.Screen, GuideGrid.Listener {
    /**
     * onShow reloads once the last load is older than five minutes (5 × 60,000 = 300,000 ms).
     */
    static final long STALE_MS = 5 * 60_000L;
    /**
     * Rows per offset page. nextOffset moves on by this amount even when fewer rows come back.
     */
    static final int PAGE = 60;
    /**
     * Ids per guide request. A 250-id group is fetched as requests of 100, 100 and 50.
     */
    static final int ID_CHUNK = 100;
    /**
     * Hours in the first listings window. 4 × 3,600,000 ms is also the fallback window end when a
     * page reports none.
     */
    static final int HOURS = 4;
    /**
     * How long after the last digit key the typed channel number is jumped to.
     */
    static final long NUMBER_MS = 1500;
    /**
     * Movies per request. Lanes hold MOVIE_LANE tiles each, so a full page of 24 makes three lanes
     * of 8.
     */
    static final int MOVIE_PAGE = 24;
    static final int MOVIE_LANE = 8;
    static final String MOVIES = "movies", MY_TV = "mytv";

    /** "" everything, mytv, sports, news, movies, group:<id> or mine:[<source>:<group>]. */
    String category = "";
    /**
     * Package-visible so the activity can reach the grid.
     */
    final GuideGrid grid;

    private final MainActivity activity;
    private final FrameLayout root;
    private final TextView title, count, hint, numberView;
    private final TextView timelineChip, channelsChip, categoryChip, scheduleChip, languageChip, brokenChip;
    private final LinearLayout filters, empty;
    private final TextView emptyText;
    private final LinearLayout emptyButtons;
    private final ScrollView movieScroll;
    private final LinearLayout movieColumn;
    private final Ui.Row keepRow;
    private final FrameLayout menu;
    private final LinearLayout menuList;

    /**
     * Only GUIDE or CHANNELS is ever stored here, because setTab maps any other tab to GUIDE.
     */
    private MainActivity.Tab tab = MainActivity.Tab.GUIDE;
    /**
     * failed marks a failed first load (offline card), and pageFailed marks a failed later page.
     * pageLoading and windowLoading stop overlapping page and listings requests. hasMore says
     * whether onNearEnd may fetch again.
     */
    private boolean shown, failed, pageLoading, pageFailed, windowLoading, hasMore;
    private boolean myLanguages, showBroken;
    /**
     * loadedAt of 0 forces a reload on the next onShow. pageFailedAt drives the five-second wait
     * in onNearEnd.
     */
    private long loadedAt, pageFailedAt;
    /**
     * total of -1 means the server gave no total. hidden is the page's count of channels kept out
     * of the list, which the broken-channels chip shows.
     */
    private int generation, nextOffset, total = -1, hidden;
    /**
     * -1 while unknown; loaded then shows the plain count instead of the count with a scheduled
     * percentage.
     */
    private double share = -1;
    /** Ids left to page through for My TV. */
    private List<Integer> idList;
    /**
     * Ids already placed in the grid under the current generation. keepNew relies on add returning
     * false for repeats.
     */
    private final Set<Integer> shownIds = new HashSet<>();
    /**
     * May start null when no context is cached. The first page that fetches one stores it here and
     * in state.
     */
    private Models.LocalContext context;
    /**
     * The latest movie request, cancelled whenever the list starts over or the category changes.
     */
    private MovieRequest movieRequest;
    private int movieOffset, movieTotal;
    private boolean moviesHasMore, moviesLoading;
    private InfoPanel info;
    private Models.Channel infoChannel;
    /**
     * Digits typed for a channel jump, at most four.
     */
    private final StringBuilder digits = new StringBuilder();
    private final Runnable numberJump = this::jumpToDigits;

    GuideScreen(MainActivity a) {
        activity = a;
        root = new FrameLayout(a);
        // Starts from the cached context so the language chip can show before any network answer.
        context = a.state.localContext();

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.BOTTOM);
        title = Ui.display(a, 23, Ui.TEXT);
        title.setSingleLine(true);
        head.addView(title);
        count = Ui.line(a, 13, Ui.MUTED, false);
        count.setPadding(Ui.dp(a, 14), 0, 0, Ui.dp(a, 3));
        head.addView(count);
        FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hl.setMargins(0, Ui.dp(a, 66), Ui.dp(a, 48), 0);
        root.addView(head, hl);

        // Focusable chips above the grid, so Up from the grid's first row lands here.
        LinearLayout chips = new LinearLayout(a);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        timelineChip = chip(chips, "Timeline", v -> setTab(MainActivity.Tab.GUIDE));
        channelsChip = chip(chips, "Channels", v -> setTab(MainActivity.Tab.CHANNELS));
        categoryChip = chip(chips, "", v -> openMenu());
        filters = new LinearLayout(a);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        chips.addView(filters);
        // The schedule-only choice is saved in state and survives restarts. It reloads with the
        // cursor kept on its channel.
        scheduleChip = chip(filters, "", v -> {
            a.state.setGuideScheduleOnly(!a.state.guideScheduleOnly());
            reload(true);
        });
        // The languages filter lives only on this screen object and is not saved.
        languageChip = chip(filters, "", v -> { myLanguages = !myLanguages; reload(true); });
        brokenChip = chip(filters, "", v -> {
            showBroken = !showBroken;
            Toast.makeText(a, showBroken ? R.string.guide_show_broken : R.string.guide_hide_broken,
                    Toast.LENGTH_SHORT).show();
            reload(true);
        });
        HorizontalScrollView chipScroll = new HorizontalScrollView(a);
        chipScroll.setHorizontalScrollBarEnabled(false);
        // The scroll container takes no focus itself, so D-pad focus lands straight on the chips.
        chipScroll.setFocusable(false);
        chipScroll.addView(chips);
        Ui.noClip(chips, filters, chipScroll);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 40));
        cl.setMargins(0, Ui.dp(a, 106), 0, 0);
        root.addView(chipScroll, cl);

        grid = new GuideGrid(a);
        grid.listener = this;
        FrameLayout.LayoutParams gl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The grid starts at 152 dp, just under the chip row (106 + 40 = 146 dp). Its bottom
        // margin of 34 dp leaves room for the 24 dp hint line.
        gl.setMargins(0, Ui.dp(a, 152), 0, Ui.dp(a, 34));
        root.addView(grid, gl);

        empty = new LinearLayout(a);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setVisibility(View.GONE);
        emptyText = Ui.text(a, 16, Ui.TEXT, false);
        emptyText.setPadding(0, 0, Ui.dp(a, 152), Ui.dp(a, 16));
        empty.addView(emptyText);
        emptyButtons = new LinearLayout(a);
        empty.addView(emptyButtons);
        Ui.noClip(empty, emptyButtons);
        FrameLayout.LayoutParams el = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The empty card sits at 214 dp, inside the grid's area, so it appears where rows would
        // be.
        el.setMargins(0, Ui.dp(a, 214), 0, 0);
        root.addView(empty, el);

        movieScroll = new ScrollView(a);
        movieScroll.setFocusable(false);
        movieScroll.setVerticalScrollBarEnabled(false);
        movieScroll.setVisibility(View.GONE);
        movieColumn = new LinearLayout(a);
        movieColumn.setOrientation(LinearLayout.VERTICAL);
        movieColumn.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 40));
        movieScroll.addView(movieColumn);
        keepRow = new Ui.Row(a, a.getString(R.string.keep_watching));
        keepRow.setVisibility(View.GONE);
        // keepRow is always child 0 of movieColumn. loadMovies removes children only from index 1
        // up, so this row survives every reload.
        movieColumn.addView(keepRow);
        Ui.noClip(movieScroll, movieColumn);
        Ui.fadeEdges(movieScroll);
        FrameLayout.LayoutParams ml = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ml.setMargins(0, Ui.dp(a, 152), 0, 0);
        root.addView(movieScroll, ml);

        hint = Ui.line(a, 11, Ui.MUTED, false);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 24), Gravity.BOTTOM));

        numberView = Ui.display(a, 28, Ui.TEXT);
        numberView.setBackground(Ui.surface(a, Ui.CARD, Ui.STROKE, 14));
        numberView.setPadding(Ui.dp(a, 20), Ui.dp(a, 10), Ui.dp(a, 20), Ui.dp(a, 10));
        numberView.setVisibility(View.GONE);
        FrameLayout.LayoutParams nl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        nl.setMargins(0, Ui.dp(a, 60), Ui.dp(a, 48), 0);
        root.addView(numberView, nl);

        // The category menu: a column over the left of the screen.
        menu = new FrameLayout(a);
        menu.setBackgroundColor(0xC7040508);
        // Clickable so the scrim takes clicks meant for the views beneath it while the menu is
        // open.
        menu.setClickable(true);
        menu.setVisibility(View.GONE);
        ScrollView menuScroll = new ScrollView(a);
        menuScroll.setFocusable(false);
        menuScroll.setVerticalScrollBarEnabled(false);
        menuScroll.setBackground(Ui.surface(a, Ui.CARD, Ui.STROKE, 14));
        menuList = new LinearLayout(a);
        menuList.setOrientation(LinearLayout.VERTICAL);
        menuList.setPadding(Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14));
        menuScroll.addView(menuList);
        Ui.noClip(menu, menuScroll, menuList);
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(Ui.dp(a, 300), ViewGroup.LayoutParams.MATCH_PARENT);
        mlp.setMargins(0, Ui.dp(a, 66), 0, Ui.dp(a, 34));
        menu.addView(menuScroll, mlp);
        // Added last so the menu draws above the grid, the movie lanes and the number overlay.
        root.addView(menu, Ui.match());

        Ui.noClip(root, head);
        render();
        // setTab sets the grid mode and the chip selection, and renders again. It does not load
        // anything; onShow does.
        setTab(a.state.lastGuideTabIsList() ? MainActivity.Tab.CHANNELS : MainActivity.Tab.GUIDE);
    }

    /**
     * Adds a 28 dp chip with an 8 dp gap after it to the given row and returns it so its label can
     * change later.
     */
    private TextView chip(LinearLayout parent, String text, View.OnClickListener click) {
        TextView c = Ui.chip(activity, text);
        c.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 28));
        lp.setMarginEnd(Ui.dp(activity, 8));
        parent.addView(c, lp);
        return c;
    }

    // — MainActivity.Screen ————————————————————————————————

    @Override public View view() { return root; }

    @Override public void onShow() {
        shown = true;
        refreshHearts();
        if (isMovies()) fillKeepWatching();
        // moved catches a half-hour boundary crossed since the last load. For example, a list
        // loaded at 10:14 has minStartMs 10:00, and showing it at 10:31 floors to 10:30, so it
        // reloads. Movies skip this because they do not use the grid.
        boolean moved = !isMovies() && Times.halfHourFloor(GuideGrid.clock()) != grid.layout.minStartMs;
        if (loadedAt == 0 || System.currentTimeMillis() - loadedAt > STALE_MS || moved) reload(true);
    }

    void onHide() {
        shown = false;
        // A number typed but not yet jumped to is dropped when the screen goes away.
        cancelNumber();
    }

    private void cancelNumber() {
        activity.handler.removeCallbacks(numberJump);
        digits.setLength(0);
        numberView.setVisibility(View.GONE);
    }

    /**
     * In Movies, focus goes to the first visible lane with tiles, which may be the keep-watching
     * row. Otherwise it goes to the grid when it has rows. Failing both, it goes to the empty
     * card's first button, else the category chip.
     */
    @Override public void focusFirst() {
        if (isMovies()) {
            for (int i = 0; i < movieColumn.getChildCount(); i++) {
                View lane = movieColumn.getChildAt(i);
                if (lane instanceof Ui.Row && lane.getVisibility() == View.VISIBLE
                        && ((Ui.Row) lane).count() > 0) {
                    ((Ui.Row) lane).items.getChildAt(0).requestFocus();
                    return;
                }
            }
        } else if (!grid.rows.isEmpty()) {
            grid.requestFocus();
            return;
        }
        if (empty.getVisibility() == View.VISIBLE && emptyButtons.getChildCount() > 0)
            emptyButtons.getChildAt(0).requestFocus();
        else categoryChip.requestFocus();
    }

    @Override public boolean onKey(KeyEvent ev) {
        // Movies lanes get no key handling here, so digits and Menu fall through to the caller.
        if (isMovies()) return false;
        if (ev.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // Menu flips between Timeline and Channels.
            setTab(tab == MainActivity.Tab.CHANNELS ? MainActivity.Tab.GUIDE : MainActivity.Tab.CHANNELS);
            return true;
        }
        Integer digit = KeyRouter.digit(ev.getKeyCode());
        if (digit == null) return false;
        // A fifth digit is ignored, but the key still restarts the 1.5 s timer and is consumed.
        if (digits.length() < 4) digits.append(digit);
        numberView.setText(activity.getString(R.string.go_to_channel) + "  " + digits);
        numberView.setVisibility(View.VISIBLE);
        activity.handler.removeCallbacks(numberJump);
        activity.handler.postDelayed(numberJump, NUMBER_MS);
        return true;
    }

    /**
     * The number is a 1-based position in the grid's current rows, not a channel id. Typing "12"
     * focuses row index 11 when there are at least 12 rows; otherwise a toast shows. An empty
     * buffer parses as 0 and also toasts.
     */
    private void jumpToDigits() {
        int n;
        try { n = Integer.parseInt(digits.toString()); } catch (NumberFormatException e) { n = 0; }
        digits.setLength(0);
        numberView.setVisibility(View.GONE);
        if (n >= 1 && n <= grid.rows.size()) {
            grid.jumpTo(n - 1);
            grid.requestFocus();
        } else {
            Toast.makeText(activity, R.string.no_such_channel, Toast.LENGTH_SHORT).show();
        }
    }

    @Override public boolean onBack() {
        // Back closes the menu first, then cancels a typed number. Only when neither applies does
        // it return false to the caller.
        if (isMenuOpen()) { closeMenu(); return true; }
        if (digits.length() > 0) { cancelNumber(); return true; }
        return false;
    }

    @Override public void scrollToTop() {
        if (isMovies()) movieScroll.smoothScrollTo(0, 0);
        else grid.scrollToTop();
    }

    boolean isMenuOpen() { return menu.getVisibility() == View.VISIBLE; }

    // — Category, tab and filters ——————————————————————————

    private boolean isMovies() { return MOVIES.equals(category); }

    /** Null keeps the current category; the same one keeps its data. */
    void select(String next) {
        // Choosing the same category again keeps its rows and its loaded time.
        if (next == null || next.equals(category)) return;
        category = next;
        // Bumping generation here makes answers still in flight for the old category drop
        // themselves.
        generation++;
        if (movieRequest != null) movieRequest.cancel();
        grid.clearForReload(false);
        // With loadedAt at 0, a screen not on show reloads when it is next shown.
        loadedAt = 0;
        render();
        activity.syncGuideRail();
        if (shown) reload(false);
    }

    /** Timeline or Channels; remembered for the next visit. Never changes the category. */
    void setTab(MainActivity.Tab t) {
        // Switching tabs only changes how the same rows are drawn; nothing reloads.
        tab = t == MainActivity.Tab.CHANNELS ? t : MainActivity.Tab.GUIDE;
        grid.setMode(tab == MainActivity.Tab.CHANNELS ? GuideGrid.NOW_NEXT : GuideGrid.GRID);
        activity.state.setLastGuideTabIsList(tab == MainActivity.Tab.CHANNELS);
        timelineChip.setSelected(tab == MainActivity.Tab.GUIDE);
        channelsChip.setSelected(tab == MainActivity.Tab.CHANNELS);
        render();
    }

    /** Titles, chips and which of grid or movie lanes shows. */
    private void render() {
        boolean movies = isMovies();
        String label = label(category);
        title.setText(label);
        categoryChip.setText(label + "  ▾");
        categoryChip.setContentDescription("Category: " + label);
        grid.setVisibility(movies ? View.GONE : View.VISIBLE);
        movieScroll.setVisibility(movies ? View.VISIBLE : View.GONE);
        timelineChip.setVisibility(movies ? View.GONE : View.VISIBLE);
        channelsChip.setVisibility(movies ? View.GONE : View.VISIBLE);
        filters.setVisibility(movies ? View.GONE : View.VISIBLE);
        scheduleChip.setText(activity.state.guideScheduleOnly()
                ? R.string.guide_with_guide : R.string.guide_everything);
        // The languages chip appears only once the context knows both a country and languages.
        boolean languages = context != null && !context.country.isEmpty() && !context.languages.isEmpty();
        languageChip.setVisibility(languages ? View.VISIBLE : View.GONE);
        languageChip.setText(myLanguages ? R.string.guide_lang_mine : R.string.guide_lang_all);
        // Three labels: one while broken channels are shown, one with the hidden count when some
        // were hidden, and a plain one otherwise.
        brokenChip.setText(showBroken ? activity.getString(R.string.guide_hide_off)
                : hidden > 0 ? activity.getString(R.string.guide_hide_on_count, hidden)
                : activity.getString(R.string.guide_hide_on));
        brokenChip.setContentDescription(activity.getString(showBroken
                ? R.string.guide_hide_broken : R.string.guide_show_broken));
        hint.setText(movies ? "" : activity.getString(tab == MainActivity.Tab.CHANNELS
                ? R.string.guide_hint_list : R.string.guide_hint_grid));
    }

    /** Every category the menu offers: id, label. */
    private List<String[]> categories() {
        // Fixed entries come first, then the user's groups, then the user's source categories. The
        // menu shows them in this order.
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{"", label("")});
        out.add(new String[]{MY_TV, label(MY_TV)});
        out.add(new String[]{"news", label("news")});
        out.add(new String[]{"sports", label("sports")});
        out.add(new String[]{MOVIES, label(MOVIES)});
        for (MyGroups.Group g : activity.groups.live) out.add(new String[]{g.category(), g.label()});
        for (String[] c : SourcesAdapter.categories()) out.add(new String[]{c[0], c[1]});
        return out;
    }

    private String label(String id) {
        switch (id) {
            case "": return "All channels";
            case MY_TV: return "My TV";
            case MOVIES: return "Movies";
            case "news": return "News";
            case "sports": return "Sports";
            default:
                MyGroups.Group g = activity.groups.forCategory(id);
                if (g != null) return g.label();
                if (id.equals(SourcesAdapter.MY_CATEGORY)) return activity.getString(R.string.guide_my_sources);
                for (String[] c : SourcesAdapter.categories()) if (c[0].equals(id)) return c[1];
                // Unknown ids fall back to a capitalised id, so "weather" reads "Weather".
                return id.isEmpty() ? "" : Character.toUpperCase(id.charAt(0)) + id.substring(1);
        }
    }

    private void openMenu() {
        // The menu is rebuilt on each open so new groups and sources appear. Focus starts on the
        // current category, or on the first entry when none matches.
        menuList.removeAllViews();
        TextView current = null;
        for (String[] c : categories()) {
            TextView item = Ui.chip(activity, c[1]);
            item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            item.setSelected(c[0].equals(category));
            // The menu closes before select, so closeMenu's focus request comes before select
            // rebuilds the view.
            item.setOnClickListener(v -> { closeMenu(); select(c[0]); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 36));
            lp.bottomMargin = Ui.dp(activity, 6);
            menuList.addView(item, lp);
            if (item.isSelected()) current = item;
        }
        menu.setVisibility(View.VISIBLE);
        (current != null ? current : menuList.getChildAt(0)).requestFocus();
    }

    private void closeMenu() {
        menu.setVisibility(View.GONE);
        // Focus returns to the chip that opened the menu.
        categoryChip.requestFocus();
    }

    // — Loading ——————————————————————————————————————————

    /** Starts the current list over; keepFocus keeps the cursor on its channel. */
    private void reload(boolean keepFocus) {
        // The new generation is captured in gen, and each callback compares it before touching the
        // screen.
        int gen = ++generation;
        loadedAt = System.currentTimeMillis();
        failed = false; pageFailed = false; pageLoading = false; windowLoading = false;
        // All paging state goes back to unknown: no id list, total and share at -1, and no hidden
        // count.
        hasMore = false; idList = null; total = -1; share = -1; hidden = 0;
        shownIds.clear();
        empty.setVisibility(View.GONE);
        if (movieRequest != null) movieRequest.cancel();
        // Movies return before the grid is touched; loadMovies keeps its own offset.
        if (isMovies()) { loadMovies(gen, true); return; }
        grid.clearForReload(keepFocus);
        // Listings start at the half hour before now: 10:47 gives 10:30.
        long start = Times.halfHourFloor(GuideGrid.clock());
        grid.layout.minStartMs = grid.layout.viewStartMs = start;
        // Setting loadedEndMs to start marks no hours as loaded yet. The first page then sets it
        // from its window end.
        grid.layout.loadedEndMs = start;
        grid.anchorMs = GuideGrid.clock();
        grid.setLoading(true);
        count.setText("");
        // Copies taken now, because the callbacks below run later and the fields may have changed
        // by then.
        boolean broad = showBroken;
        String cat = category;
        // The user's own sources carry their listings, so their rows are built here without a
        // request. The window is set to the full MAX_AHEAD_MS, and schedule-only drops rows with
        // no programmes.
        if (cat.startsWith(SourcesAdapter.MY_CATEGORY)) {
            List<Models.Channel> rows = SourcesAdapter.guideRows(cat, broad);
            if (activity.state.guideScheduleOnly()) rows.removeIf(c -> c.programmes.isEmpty());
            grid.layout.loadedEndMs = start + GuideLayout.MAX_AHEAD_MS;
            loaded(gen, rows, true);
            return;
        }
        MyGroups.Group group = activity.groups.forCategory(cat);
        if (cat.startsWith(MyGroups.CATEGORY_PREFIX)) {
            // A group that no longer exists shows as an empty list.
            if (group == null) { loaded(gen, new ArrayList<>(), true); return; }
            Bg.run(() -> {
                List<Integer> ids = GroupChannels.publicIds(group);
                List<Models.Channel> found = new ArrayList<>();
                // Public ids are fetched in chunks of ID_CHUNK and put back in group order. The
                // callback then adds the group's private rows, skipping ids already found
                // publicly, and sorts everything by the group.
                for (int k = 0; k < ids.size(); k += ID_CHUNK)
                    found.addAll(fetchIds(ids.subList(k, Math.min(ids.size(), k + ID_CHUNK)), start).items);
                return GroupChannels.ordered(ids, found);
            }, (found, error) -> {
                if (gen != generation) return;
                // Any failed chunk fails the whole group and shows the offline card.
                if (error != null) { offline(); return; }
                Set<Integer> publicIds = new HashSet<>();
                for (Models.Channel c : found) publicIds.add(c.id);
                List<Models.Channel> all = new ArrayList<>(found);
                all.addAll(SourcesAdapter.groupRows(group, publicIds, broad));
                GroupChannels.sortByGroup(activity, all, group);
                grid.layout.loadedEndMs = start + HOURS * 3_600_000L;
                loaded(gen, all, true);
            });
            return;
        }
        // My TV pages through a copy of the favourites, so later favourite changes cannot shift
        // the offsets of this load.
        if (MY_TV.equals(cat)) idList = new ArrayList<>(activity.favorites);
        nextOffset = 0;
        loadPage(gen, true);
    }

    private Api.GuidePage fetchIds(List<Integer> ids, long start) throws Exception {
        Api.GuideQuery q = new Api.GuideQuery();
        q.ids = new ArrayList<>(ids);
        // The limit matches the chunk size so one request returns every id asked for, with a floor
        // of 1.
        q.limit = Math.max(1, ids.size());
        q.hours = HOURS;
        q.startMs = start;
        q.showAll = true;
        return Api.get().guide(q);
    }

    /** The first or next page: an offset in the list, or the next chunk of My TV ids. */
    private void loadPage(int gen, boolean first) {
        // Everything the request needs is copied into locals before the background call.
        pageLoading = true;
        long start = grid.layout.minStartMs;
        int offset = nextOffset;
        List<Integer> ids = idList;
        Models.LocalContext known = context;
        boolean lang = myLanguages, broken = showBroken, scheduleOnly = activity.state.guideScheduleOnly();
        String cat = category;
        // Later pages cover as many hours as the window already shows (the API takes 2 to 8).
        int hours = Math.max(2, Math.min(8, (int) Math.ceil(
                Math.max(HOURS * 3_600_000L, grid.layout.loadedEndMs - start) / 3_600_000d)));
        Bg.run(() -> {
            Models.LocalContext ctx = known;
            // The context is fetched once if unknown. A failure leaves it null and the query goes
            // out with an empty country and no languages.
            if (ctx == null) {
                try {
                    ctx = Api.get().localContext(TimeZone.getDefault().getID(),
                            Locale.getDefault().toLanguageTag());
                } catch (Exception unknown) {
                    ctx = null;
                }
            }
            if (ids != null) {
                // An offset past the end gives an empty chunk, so no request is made and the page
                // is null.
                List<Integer> chunk = ids.subList(Math.min(offset, ids.size()),
                        Math.min(ids.size(), offset + ID_CHUNK));
                Api.GuidePage page = chunk.isEmpty() ? null : fetchIds(chunk, start);
                return new Object[]{ctx, page == null ? new ArrayList<Models.Channel>()
                        : GroupChannels.ordered(chunk, page.items), page};
            }
            Api.GuideQuery q = new Api.GuideQuery();
            q.category = cat;
            q.country = ctx == null ? "" : ctx.country;
            q.languages = lang && ctx != null ? ctx.languagesParam() : "";
            q.scheduleOnly = scheduleOnly;
            q.showAll = broken;
            q.offset = offset;
            q.limit = PAGE;
            q.hours = hours;
            q.startMs = start;
            Api.GuidePage page = Api.get().guide(q);
            return new Object[]{ctx, page.items, page};
        }, (result, error) -> {
            if (gen != generation) return;
            pageLoading = false;
            if (error != null) {
                // A failed first page shows the offline card. A failed later page keeps the rows
                // shown, toasts, and makes onNearEnd wait five seconds.
                if (first) { offline(); return; }
                pageFailed = true;
                pageFailedAt = System.currentTimeMillis();
                Toast.makeText(activity, R.string.guide_retry_page, Toast.LENGTH_LONG).show();
                return;
            }
            Models.LocalContext ctx = (Models.LocalContext) result[0];
            // The context is stored only the first time it arrives. Later answers never replace
            // it.
            if (ctx != null && context == null) {
                context = ctx;
                activity.state.cacheLocalContext(ctx);
            }
            // A new list only when the languages change: the grid redraws its tiles on a new one.
            if (context != null && !grid.viewerLanguages.equals(context.languages))
                grid.viewerLanguages = new ArrayList<>(context.languages);
            @SuppressWarnings("unchecked") List<Models.Channel> items = (List<Models.Channel>) result[1];
            Api.GuidePage page = (Api.GuidePage) result[2];
            if (ids != null) {
                // For example, 230 favourites are asked as offsets 0, 100 and 200. After the
                // third, nextOffset is 300 ≥ 230, so hasMore turns false.
                nextOffset = offset + ID_CHUNK;
                hasMore = nextOffset < ids.size();
            } else {
                // The limit, not the item count: the parser drops rows it refuses.
                nextOffset = offset + PAGE;
                hasMore = page.hasMore;
                total = page.total;
                hidden = page.hiddenCount;
                share = page.scheduledShare();
            }
            long end = page != null && page.windowEndMs > 0 ? page.windowEndMs : start + HOURS * 3_600_000L;
            // The first page sets the window end outright. Later pages only extend it, never
            // shorten it.
            if (first || end > grid.layout.loadedEndMs) grid.layout.loadedEndMs = end;
            // My TV adds the user's own favourite rows only after its last chunk. Other lists go
            // through merged.
            List<Models.Channel> rows = MY_TV.equals(cat)
                    ? (hasMore ? items : withTail(items, SourcesAdapter.guideRows(MY_TV, broken)))
                    : merged(items, !hasMore);
            if (first) loaded(gen, rows, false);
            else { keepNew(rows); grid.addRows(rows); refreshHearts(); }
        });
    }

    /** The page's free rows with a private match's listings, plus private rows on the last page. */
    private List<Models.Channel> merged(List<Models.Channel> items, boolean last) {
        // The result keeps as many leading rows as the page has distinct free ids. For example,
        // with 60 free ids and 65 merged rows, only 60 are kept unless this is the last page.
        List<Models.Channel> all = SourcesAdapter.mergeRows(items, category, showBroken);
        Set<Integer> free = new HashSet<>();
        for (Models.Channel c : items) free.add(c.id);
        return last ? all : new ArrayList<>(all.subList(0, Math.min(all.size(), free.size())));
    }

    private static List<Models.Channel> withTail(List<Models.Channel> rows, List<Models.Channel> tail) {
        List<Models.Channel> out = new ArrayList<>(rows);
        out.addAll(tail);
        return out;
    }

    /** Drops rows already in the grid; later pages may repeat a channel. */
    private void keepNew(List<Models.Channel> rows) {
        // This mutates the given list. Set.add returns false for an id already shown, so the row
        // is removed.
        rows.removeIf(c -> !shownIds.add(c.id));
    }

    /** A whole list arrived: show it, its counts and, if empty, why. */
    private void loaded(int gen, List<Models.Channel> rows, boolean local) {
        if (gen != generation) return;
        // Copied so that keepNew never changes the caller's list.
        rows = new ArrayList<>(rows);
        keepNew(rows);
        grid.setRows(rows);
        grid.setLoading(false);
        refreshHearts();
        // Local lists, or pages with no share, show a single count: the server total when it is
        // positive, else the rows kept. Otherwise the count comes with a rounded percentage, so a
        // share of 0.416 shows 42.
        if (local || share < 0) count.setText(activity.getString(R.string.guide_count,
                !local && total > 0 ? total : rows.size()));
        else count.setText(activity.getString(R.string.guide_count_v2, total, (int) Math.round(share * 100)));
        render();
        // showEmpty runs after render, so the empty card is decided last.
        if (rows.isEmpty()) showEmpty();
        autoFocus();
    }

    private void autoFocus() {
        // Focus is moved only when the user has not moved it, the Guide tab is current and no
        // panel is open. Otherwise focus is only made sure to exist.
        if (!activity.userMoved && activity.current == MainActivity.Tab.GUIDE && activity.panel == null)
            focusFirst();
        else activity.ensureFocus();
    }

    private void offline() {
        failed = true;
        grid.setLoading(false);
        showCard(activity.getString(R.string.offline_message));
        // Retry starts the whole list over with the cursor kept.
        TextView retry = cardButton(activity.getString(R.string.retry), v -> reload(true));
        Ui.setIcon(retry, R.drawable.ic_refresh, 14);
        autoFocus();
    }

    private void showEmpty() {
        // Only My TV gets tailored empty cards. In order: sign in, the one-time North American
        // nudge, then a plain empty message.
        if (!MY_TV.equals(category)) { showCard(activity.getString(R.string.guide_none)); return; }
        if (!activity.isSignedIn()) {
            showCard(activity.getString(R.string.guide_mytv_signin));
            cardButton(activity.getString(R.string.sign_in), v -> activity.showSignIn());
            return;
        }
        if (!activity.state.myTvNudgeDone() && context != null && context.isNorthAmerica()) {
            showCard(activity.getString(R.string.guide_nudge_body));
            // Canadian viewers get a differently worded add button.
            cardButton(activity.getString("CA".equals(context.country)
                    ? R.string.guide_nudge_add_ca : R.string.guide_nudge_add_us), v -> nudge());
            cardButton(activity.getString(R.string.not_now), v -> {
                // Marking the nudge done makes the redrawn card fall through to the plain My TV
                // empty message.
                activity.state.setMyTvNudgeDone(true);
                showEmpty();
                focusFirst();
            });
            return;
        }
        showCard(activity.getString(R.string.guide_mytv_empty));
    }

    /** Adds the first channels with listings near the viewer to My TV. */
    private void nudge() {
        Models.LocalContext ctx = context;
        // Captured so the answer is dropped if the list started over meanwhile.
        int gen = generation;
        Bg.run(() -> {
            Api.GuideQuery q = new Api.GuideQuery();
            q.country = ctx.country;
            // Up to 12 channels with listings in the viewer's country are added to My TV.
            q.limit = 12;
            q.scheduleOnly = true;
            List<Integer> ids = new ArrayList<>();
            for (Models.Channel c : Api.get().guide(q).items) ids.add(c.id);
            return ids;
        }, (ids, error) -> {
            if (gen != generation) return;
            // An error and an empty answer both show the offline message.
            if (error != null || ids.isEmpty()) {
                Toast.makeText(activity, R.string.offline_message, Toast.LENGTH_LONG).show();
                return;
            }
            // Only after the favourites are added is the nudge marked done and My TV reloaded,
            // with focus not kept.
            activity.addFavorites(ids, () -> {
                Toast.makeText(activity, R.string.guide_nudge_added, Toast.LENGTH_SHORT).show();
                activity.state.setMyTvNudgeDone(true);
                reload(false);
            });
        });
    }

    private void showCard(String text) {
        emptyText.setText(text);
        // Old buttons are cleared. Callers add their buttons after this call, so the first one
        // added is the one focusFirst picks.
        emptyButtons.removeAllViews();
        empty.setVisibility(View.VISIBLE);
    }

    private TextView cardButton(String label, View.OnClickListener click) {
        TextView b = Ui.button(activity, label);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 36));
        lp.setMarginEnd(Ui.dp(activity, 14));
        emptyButtons.addView(b, lp);
        return b;
    }

    /** Hearts for public favourites and for your own sources' favourites alike. */
    private void refreshHearts() {
        List<Models.Channel> mine = SourcesAdapter.favoriteRows();
        // With no favourites among the user's own sources, the favourite set is passed as it is,
        // without building a union.
        if (mine.isEmpty()) { grid.setFavorites(activity.favorites); return; }
        Set<Integer> all = new HashSet<>(activity.favorites);
        for (Models.Channel c : mine) all.add(c.id);
        grid.setFavorites(all);
    }

    // — Changes from elsewhere ———————————————————————————

    void onFavoritesChanged() {
        refreshHearts();
        // Only My TV's rows depend on favourites; other lists only repaint their hearts.
        if (MY_TV.equals(category)) refresh();
    }

    void onGroupsChanged() {
        if (category.startsWith(MyGroups.CATEGORY_PREFIX)) {
            // A deleted group falls back to all channels. A changed group reloads now, or when
            // next shown.
            if (activity.groups.forCategory(category) == null) select("");
            else refresh();
        }
        render();
        // The info panel's group chips are repainted only while that panel is the one showing.
        if (info != null && activity.panel == info.view)
            for (TextView c : info.groupChips)
                InfoPanel.paintGroupChip(activity, c, (String) c.getTag(), infoChannel);
    }

    void onNetworkRestored() {
        // A whole-list failure reloads. A failed later page clears its flag first, so onNearEnd
        // retries at once without waiting out the five seconds.
        if (failed) reload(true);
        else if (pageFailed) { pageFailed = false; onNearEnd(); }
    }

    void sourcesChanged() {
        refreshHearts();
        // A sub-category of the user's sources that no longer exists falls back to the parent
        // category.
        if (category.startsWith(SourcesAdapter.MY_CATEGORY) && !category.equals(SourcesAdapter.MY_CATEGORY)) {
            boolean exists = false;
            for (String[] c : SourcesAdapter.categories()) exists |= c[0].equals(category);
            if (!exists) { select(SourcesAdapter.MY_CATEGORY); return; }
        }
        if (isMovies()) return;
        // Lists made only of yours, or with your favourites, follow at once; the rest when next shown.
        if (MY_TV.equals(category) || category.startsWith(SourcesAdapter.MY_CATEGORY)
                || category.startsWith(MyGroups.CATEGORY_PREFIX)) refresh();
        else loadedAt = 0;
        render();
    }

    /** Reload now when on screen, else when next shown. */
    private void refresh() {
        // Reloads now only when this screen is visible with no panel over it. Otherwise loadedAt
        // is cleared so onShow reloads.
        if (shown && activity.current == MainActivity.Tab.GUIDE && activity.panel == null) reload(true);
        else loadedAt = 0;
    }

    // — GuideGrid.Listener ———————————————————————————————

    @Override public void onCursorChanged() {
        // The back-to-top hint is toasted once, the first time the cursor reaches row 20, and the
        // shown flag is saved in state.
        if (!activity.state.backToTopHintShown() && grid.cursorRow >= 20) {
            activity.state.setBackToTopHintShown(true);
            Toast.makeText(activity, R.string.guide_back_to_top_hint, Toast.LENGTH_LONG).show();
        }
    }

    @Override public void onInfo(int row, Models.Programme programme) {
        // A row outside the current rows, for example after a reload replaced them, gets a toast
        // instead of a panel.
        if (row < 0 || row >= grid.rows.size()) {
            Toast.makeText(activity, R.string.guide_programme_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        Models.Channel c = grid.rows.get(row);
        // With no programme given, the panel shows what is on at the grid's clock.
        Models.Programme shownProgramme = programme != null ? programme : c.programmeAt(GuideGrid.clock());
        // Play from the panel uses a copy of the rows as they were when it opened, so later grid
        // changes do not shift the row index.
        List<Models.Channel> list = new ArrayList<>(grid.rows);
        // The channel number shown is the 1-based row position, the same numbering the digit jump
        // uses.
        info = new InfoPanel(activity, c, shownProgramme, row + 1,
                () -> activity.playChannels(list, row, false), () -> toggleFavorite(c));
        infoChannel = c;
        activity.showPanel(info.view);
    }

    @Override public void onPlay(int row) {
        if (row < 0 || row >= grid.rows.size()) return;
        // Playback gets a copy of the rows, so the player's list is not changed by later reloads.
        activity.playChannels(new ArrayList<>(grid.rows), row, false);
    }

    @Override public void onToggleFavorite(int row) {
        if (row >= 0 && row < grid.rows.size()) toggleFavorite(grid.rows.get(row));
    }

    private void toggleFavorite(Models.Channel c) {
        // The toast reports the new state, based on the favourite state read before the change.
        boolean on = activity.isFavorite(c.id);
        activity.setFavorite(c.id, !on);
        Toast.makeText(activity, on ? R.string.removed_mytv : R.string.added_mytv, Toast.LENGTH_SHORT).show();
    }

    @Override public void onNearEnd() {
        // Nothing is fetched when the list has no more rows, when a page is already loading, or
        // while in Movies.
        if (!hasMore || pageLoading || isMovies()) return;
        // After a failed page, further requests wait five seconds from the failure.
        if (pageFailed && System.currentTimeMillis() - pageFailedAt < 5000) return;
        pageFailed = false;
        loadPage(generation, false);
    }

    /** Listings for the loaded rows from untilMs on, merged into each row. */
    @Override public void onNeedData(long untilMs) {
        // Your own sources carry their listings already.
        if (windowLoading || category.startsWith(SourcesAdapter.MY_CATEGORY)) return;
        // Set before the request and cleared in the callback, so overlapping window requests are
        // skipped. A stale generation leaves it set until reload clears it.
        windowLoading = true;
        int gen = generation;
        List<Integer> ids = new ArrayList<>();
        // Only rows with positive ids are asked for. Rows with an id of 0 or less keep their
        // listings as they are.
        for (Models.Channel c : grid.rows) if (c.id > 0) ids.add(c.id);
        Bg.run(() -> {
            Map<Integer, List<Models.Programme>> found = new HashMap<>();
            long end = 0;
            for (int k = 0; k < ids.size(); k += ID_CHUNK) {
                Api.GuidePage page = fetchIds(ids.subList(k, Math.min(ids.size(), k + ID_CHUNK)), untilMs);
                for (Models.Channel c : page.items) found.put(c.id, c.programmes);
                end = Math.max(end, page.windowEndMs);
            }
            // The furthest window end across the chunks, or untilMs plus four hours when no page
            // reports one.
            return new Object[]{found, end > 0 ? end : untilMs + HOURS * 3_600_000L};
        }, (result, error) -> {
            if (gen != generation) return;
            windowLoading = false;
            // On error only the busy flag clears, so a later onNeedData can try again.
            if (error != null) return;
            @SuppressWarnings("unchecked")
            Map<Integer, List<Models.Programme>> found = (Map<Integer, List<Models.Programme>>) result[0];
            for (int i = 0; i < grid.rows.size(); i++) {
                Models.Channel c = grid.rows.get(i);
                List<Models.Programme> more = found.get(c.id);
                if (c.id <= 0 || more == null || more.isEmpty()) continue;
                // Rows are rebuilt with merged listings rather than changed in place, so the grid
                // gets a new Channel.
                grid.replaceRow(i, new Models.Channel(c.id, c.title, c.logo, c.country, c.categories,
                        c.now, c.next, c.languages, mergeProgrammes(c.programmes, more), c.placeholder));
            }
            // The window only ever grows.
            grid.layout.loadedEndMs = Math.max(grid.layout.loadedEndMs, (Long) result[1]);
            grid.invalidate();
        });
    }

    /** Start order kept; a programme that starts before the last one ends is dropped. */
    static List<Models.Programme> mergeProgrammes(List<Models.Programme> have, List<Models.Programme> more) {
        // The sort is stable, so among equal start times the existing programme comes first and
        // wins. For example, existing 10:00–10:30 and 10:30–11:00 plus incoming 10:30–11:00 and
        // 11:00–12:00 give 10:00, 10:30 and 11:00. The duplicate 10:30 is dropped because it
        // starts before 11:00, while 11:00 starts exactly at the last end and is kept.
        List<Models.Programme> all = new ArrayList<>(have);
        all.addAll(more);
        all.sort((x, y) -> Long.compare(x.startMs, y.startMs));
        List<Models.Programme> out = new ArrayList<>();
        long lastEnd = Long.MIN_VALUE;
        for (Models.Programme p : all) {
            if (p.startMs < lastEnd) continue;
            out.add(p);
            lastEnd = p.endMs;
        }
        return out;
    }

    // — Movies ——————————————————————————————————————————

    private void loadMovies(int gen, boolean first) {
        if (first) {
            movieOffset = 0;
            // Removes every lane except child 0, the keep-watching row. Then a placeholder lane is
            // added at the end while the first page loads.
            for (int i = movieColumn.getChildCount() - 1; i > 0; i--) movieColumn.removeViewAt(i);
            fillKeepWatching();
            Ui.Row ghost = new Ui.Row(activity, "");
            ghost.heading.setVisibility(View.GONE);
            ghost.skeleton(6);
            movieColumn.addView(ghost);
            count.setText("");
        }
        moviesLoading = true;
        // The request object is passed to the API call and kept, so reload or select can cancel
        // it.
        MovieRequest request = movieRequest = new MovieRequest();
        int offset = movieOffset;
        Bg.run(() -> Api.get().movies(null, null, null, offset, MOVIE_PAGE, request), (page, error) -> {
            // Also dropped when the user has left Movies, even if the generation still matches.
            if (gen != generation || !isMovies()) return;
            moviesLoading = false;
            // The placeholder lane is the last child at this point and is removed on success and
            // on error alike.
            if (first) movieColumn.removeViewAt(movieColumn.getChildCount() - 1);
            if (error != null) {
                if (first) offline();
                return;
            }
            // The offset advances by the page size, so the next page starts where this one ended.
            movieOffset = offset + MOVIE_PAGE;
            moviesHasMore = page.hasMore;
            movieTotal = page.total;
            count.setText(movieTotal == 1 ? activity.getString(R.string.movies_count_one)
                    : activity.getString(R.string.movies_count, movieTotal));
            // Items are cut into lanes of MOVIE_LANE: 20 movies make lanes of 8, 8 and 4.
            for (int k = 0; k < page.items.size(); k += MOVIE_LANE) {
                Ui.Row lane = new Ui.Row(activity, "");
                lane.heading.setVisibility(View.GONE);
                for (int i = k; i < Math.min(page.items.size(), k + MOVIE_LANE); i++)
                    lane.add(movieTile(page.items.get(i), false));
                movieColumn.addView(lane);
            }
            // The empty card appears only when the first page has no movies and there is nothing
            // to resume.
            if (first && page.items.isEmpty() && keepRow.count() == 0) showCard(activity.getString(R.string.guide_none));
            if (first) autoFocus();
        });
    }

    /** Movies you stopped part way, newest first; rebuilt on every show. */
    private void fillKeepWatching() {
        // Left alone while it has focus, so rebuilding it never pulls focus out from under the
        // user.
        if (keepRow.hasFocus()) return;
        keepRow.items.removeAllViews();
        for (Models.Movie m : activity.state.moviesInProgress()) keepRow.add(movieTile(m, true));
        keepRow.setVisibility(keepRow.count() > 0 ? View.VISIBLE : View.GONE);
    }

    private Ui.Tile movieTile(Models.Movie m, boolean resume) {
        Ui.Tile tile = new Ui.Tile(activity, 152);
        tile.setPicture(m.poster, false, m.title);
        tile.title.setText(m.title);
        tile.subtitle.setText(m.meta);
        tile.setContentDescription(m.title + (m.meta.isEmpty() ? "" : ", " + m.meta));
        if (resume) {
            tile.setBadge(activity.getString(R.string.badge_resume));
            if (m.durationSec > 0) tile.setProgress((int) (activity.state.moviePosition(m.id) / m.durationSec));
        }
        tile.setOnClickListener(v -> openMovie(m));
        // The tile's own focus listener is kept and called first, then the paging check runs after
        // it.
        View.OnFocusChangeListener lift = tile.getOnFocusChangeListener();
        tile.setOnFocusChangeListener((v, has) -> {
            lift.onFocusChange(v, has);
            // Focus in the last lane asks for the next page.
            View lane = (View) v.getParent().getParent().getParent();
            // Focus entering a non-resume tile in the last child of movieColumn asks for the next
            // page, unless one is loading or none is left.
            if (has && !resume && moviesHasMore && !moviesLoading
                    && movieColumn.indexOfChild(lane) == movieColumn.getChildCount() - 1)
                loadMovies(generation, false);
        });
        return tile;
    }

    private void openMovie(Models.Movie m) {
        Ui.Dialog d = new Ui.Dialog(activity, "Movie", m.title, m.description.isEmpty()
                ? activity.getString(R.string.movie_no_description) : m.description, 440);
        TextView first;
        // A saved position offers Resume and Start over, with Resume focused. Otherwise only Play
        // is offered.
        if (activity.state.moviePosition(m.id) > 0) {
            first = d.addButton(activity.getString(R.string.movie_resume), false, v -> play(m, true));
            d.addButton(activity.getString(R.string.movie_start_over), false, v -> play(m, false));
        } else {
            first = d.addButton(activity.getString(R.string.movie_play), false, v -> play(m, false));
        }
        d.addButton(activity.getString(R.string.back), false, v -> activity.closePanel());
        activity.showPanel(d);
        first.requestFocus();
    }

    private void play(Models.Movie m, boolean resume) {
        // The dialog closes before playback starts.
        activity.closePanel();
        activity.playMovie(m, resume);
    }
}
