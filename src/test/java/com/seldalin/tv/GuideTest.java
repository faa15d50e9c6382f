/*
 * Covers the guide grid and channel list, category and schedule filters, the local timeline,
 * number entry, the info card with favourites, and the movies page. Each test reaches MainActivity
 * through HostTest's home(). The guide() helper presses GUIDE and uses host.until to wait up to 10
 * s for the first page of rows. The tests then drive GuideGrid with jumpTo, keys and taps, and
 * check rows, mode, cursor, favourites and the intents given to PlayerActivity. The default
 * TimeZone is saved and restored around every test, because one test changes it.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The guide timeline and channel list, movies, the info card, number entry and
 *  favourites, from the app's own screen against the stand-in API. */
public class GuideTest extends HostTest {
    /**
     * JUnit makes a new instance per test, so this captures the zone before that test runs.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Restores the zone so the Toronto setting cannot leak into later tests.
     */
    @After
    public void zoneBack() { TimeZone.setDefault(zone); }

    private MainActivity guide() throws Exception {
        MainActivity a = home();
        host.key(KeyEvent.KEYCODE_GUIDE);
        host.until(() -> !a.guide.grid.rows.isEmpty(), 10_000);
        return a;
    }

    @Test
    public void theTimelinePagesNearTheEndAndFetchesTheNextWindow() throws Exception {
        MainActivity a = guide();
        GuideGrid grid = a.guide.grid;
        // The first fetch returns exactly PAGE rows.
        assertEquals(GuideScreen.PAGE, grid.rows.size());
        assertEquals(grid.rows.get(0).title, "Lime News");
        // Landing three rows before the end triggers the fetch of the next page.
        grid.jumpTo(GuideScreen.PAGE - 3);
        host.until(() -> grid.rows.size() > GuideScreen.PAGE, 10_000);
        // After the second page there are 72 rows with distinct ids, so merging adds no
        // duplicates. Ids of 190 and above are filtered out.
        assertEquals(72, grid.rows.size());
        assertEquals(72, grid.rows.stream().map(c -> c.id).distinct().count());
        assertTrue("restricted channels are dropped", grid.rows.stream().noneMatch(c -> c.id >= 190));

        grid.requestFocus();
        grid.jumpTo(0);
        // The end of the loaded time window, recorded before scrolling right.
        long loaded = grid.layout.loadedEndMs;
        long lastEnd = grid.rows.get(0).programmes.get(grid.rows.get(0).programmes.size() - 1).endMs;
        // Presses RIGHT at most 40 times, 100 ms apart, stopping once the window has been
        // extended.
        for (int i = 0; i < 40 && grid.layout.loadedEndMs == loaded; i++) {
            host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            host.run(100);
        }
        assertTrue(grid.layout.loadedEndMs > loaded);
        Models.Channel first = grid.rows.get(0);
        assertTrue(first.programmes.get(first.programmes.size() - 1).endMs > lastEnd);
        // Merged programmes stay ordered and never overlap: each one starts at or after the
        // previous one's end.
        for (int i = 1; i < first.programmes.size(); i++)
            assertTrue(first.programmes.get(i).startMs >= first.programmes.get(i - 1).endMs);
    }

    @Test
    public void categoriesAndFiltersChangeTheList() throws Exception {
        MainActivity a = guide();
        a.guide.select("sports");
        host.until(() -> !a.guide.grid.rows.isEmpty(), 10_000);
        for (Models.Channel c : a.guide.grid.rows) assertTrue(c.categories.contains("sports"));
        // Choosing a category keeps the guide tab in front.
        assertEquals(MainActivity.Tab.GUIDE, a.current);

        // An empty string clears the category.
        a.guide.select("");
        host.until(() -> !a.guide.grid.rows.isEmpty(), 10_000);
        // Tapping "Everything" switches to schedule-only. Every remaining channel then has
        // programmes, and the chip reads "With guide".
        host.tap("Everything");
        host.until(() -> !a.guide.grid.rows.isEmpty(), 10_000);
        assertTrue(a.state.guideScheduleOnly());
        for (Models.Channel c : a.guide.grid.rows) assertFalse(c.title, c.programmes.isEmpty());
        assertNotNull(text(a.guide.view(), "With guide"));
    }

    @Test
    public void aLocalContextUsesTheLocalTimelineAndItsBrokenCount() throws Exception {
        // A Toronto time zone makes the app choose a CA local context for the guide.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        MainActivity a = guide();
        for (Models.Channel c : a.guide.grid.rows) assertEquals("CA", c.country);
        assertEquals("CA", a.state.localContext().country);
        assertTrue(text(a.guide.view(), "Hiding 3 broken").isShown());
        assertTrue(text(a.guide.view(), "All languages").isShown());
        int hiding = a.guide.grid.rows.size();
        // The chip's count is exact: including the hidden channels adds three rows.
        host.tap("Hiding 3 broken");
        host.until(() -> a.guide.grid.rows.size() > hiding, 10_000);
        assertEquals(hiding + 3, a.guide.grid.rows.size());
    }

    @Test
    public void menuSwitchesToTheChannelListAndItIsRemembered() throws Exception {
        MainActivity a = guide();
        // MENU switches to the NOW_NEXT list, and the state remembers that choice.
        host.key(KeyEvent.KEYCODE_MENU);
        assertEquals(GuideGrid.NOW_NEXT, a.guide.grid.mode);
        assertTrue(a.state.lastGuideTabIsList());
        // Nothing on now, something later: the Next cell shows it.
        long now = System.currentTimeMillis();
        // Replaces the rows with one channel whose only programme starts in 30 minutes (1,800,000
        // ms) and ends in 60.
        a.guide.grid.setRows(java.util.Collections.singletonList(Models.Channel.parse(new org.json.JSONObject()
                .put("id", 9001).put("title", "Gap TV").put("programmes", new org.json.JSONArray().put(new org.json.JSONObject()
                .put("title", "Late Film").put("start_utc", PrivateGuide.iso(now + 1_800_000)).put("end_utc", PrivateGuide.iso(now + 3_600_000)))))));
        java.util.List<String> drawn = new java.util.ArrayList<>();
        // This Canvas subclass records every string passed to drawText instead of drawing pixels.
        a.guide.grid.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(a.guide.grid.getWidth(),
                a.guide.grid.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, android.graphics.Paint paint) { drawn.add(text); }
        });
                assertTrue(drawn.toString(), drawn.stream().anyMatch(t -> t.startsWith("Next ") && t.contains("Late")));
        // Two BACK presses return to HOME, and GUIDE then reopens in the remembered NOW_NEXT mode.
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(MainActivity.Tab.HOME, a.current);
        host.key(KeyEvent.KEYCODE_GUIDE);
        assertEquals(GuideGrid.NOW_NEXT, a.guide.grid.mode);
        // MENU switches back to GRID and clears the remembered list choice.
        host.key(KeyEvent.KEYCODE_MENU);
        assertEquals(GuideGrid.GRID, a.guide.grid.mode);
        assertFalse(a.state.lastGuideTabIsList());
    }

    @Test
    public void numbersJumpToAChannel() throws Exception {
        MainActivity a = guide();
        // Number entry is 1-based: "12" moves the cursor to row index 11 once NUMBER_MS has
        // passed. The extra 300 ms is a margin.
        host.key(KeyEvent.KEYCODE_1);
        host.key(KeyEvent.KEYCODE_2);
        host.run(GuideScreen.NUMBER_MS + 300);
        assertEquals(11, a.guide.grid.cursorRow);
        // 999 matches no channel. A toast appears and the cursor stays where it was.
        host.key(KeyEvent.KEYCODE_9);
        host.key(KeyEvent.KEYCODE_9);
        host.key(KeyEvent.KEYCODE_9);
        host.run(GuideScreen.NUMBER_MS + 300);
        assertEquals(a.getString(R.string.no_such_channel), ShadowToast.getTextOfLatestToast());
        assertEquals(11, a.guide.grid.cursorRow);
        // BACK while a number is pending discards it, so 4 never takes effect.
        host.key(KeyEvent.KEYCODE_4);
        host.key(KeyEvent.KEYCODE_BACK);
        host.run(GuideScreen.NUMBER_MS + 300);
        assertEquals("Back cancels the number", 11, a.guide.grid.cursorRow);
    }

    @Test
    public void theInfoCardWatchesAndHoldingOkMakesAFavourite() throws Exception {
        MainActivity a = guide();
        GuideGrid grid = a.guide.grid;
        grid.requestFocus();
        grid.jumpTo(2);
        // INFO on row index 2 opens a card that shows number 3 (index plus one) next to the title.
        host.key(KeyEvent.KEYCODE_INFO);
        assertNotNull(a.panel);
        assertTrue(text(a.panel, "3  " + grid.rows.get(2).title).isShown());
        // One tap records the favourite in three places: the activity's set, the cached AppState
        // and the grid.
        host.tap("Add to My TV");
        int id = grid.rows.get(2).id;
        assertTrue(a.favorites.contains(id));
        assertTrue(a.state.cachedFavorites().contains(id));
        assertTrue(grid.favorites.contains(id));
        // The player receives the channel list as an extra that contains the chosen title.
        host.tap("Watch now");
        assertEquals(PlayerActivity.class, host.front().getClass());
        Intent player = host.front().getIntent();
        assertTrue(player.getStringExtra(PlayerActivity.EXTRA_CHANNELS).contains(grid.rows.get(2).title));

        host.key(KeyEvent.KEYCODE_BACK);
        host.run(300);
        assertEquals(MainActivity.class, host.front().getClass());
        grid.requestFocus();
        grid.jumpTo(2);
        // Holding OK on the same row toggles the favourite off again.
        host.hold(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(a.favorites.contains(id));
        assertFalse(grid.favorites.contains(id));
        assertEquals(a.getString(R.string.removed_mytv), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moviesPageKeepWatchingAndResume() throws Exception {
        MainActivity a = home(MainActivity.Tab.MOVIES);
        // Waits for the movie count label that appears once the first page has loaded.
        host.until(() -> !Host.find(a.guide.view(), "29 movies").isEmpty(), 10_000);
        View last = a.guide.view().findFocus();
        assertNotNull(last);
        // Focus into the last lane of the first page asks for the next one.
        int before = Host.find(a.guide.view(), "The Quiet Harbor").size();
        // Four DOWN presses reach the last lane of the first page.
        for (int i = 0; i < 4; i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.until(() -> Host.find(a.guide.view(), "The Archive").size() > 0, 10_000);
        assertEquals(before, Host.find(a.guide.view(), "The Quiet Harbor").size());

        Models.Movie movie = Models.Movie.parse(new org.json.JSONObject(
                "{\"id\":\"mv-blue-hour\",\"title\":\"Blue Hour\",\"video\":\"https://media.example/media/movie.mp4\",\"duration\":90}"));
        // Saves 40 s of a 90 s movie. onShow() then rebuilds the screen so the Keep watching lane
        // appears.
        a.state.saveMoviePosition(movie, 40_000, 90_000);
        a.guide.onShow();
        assertTrue(text(a.guide.view(), "Keep watching").isShown());
        host.tap("Blue Hour");
        host.tap("Resume");
        assertEquals(PlayerActivity.class, host.front().getClass());
        // Resume hands the saved 40,000 ms to the player.
        assertEquals(40_000, host.front().getIntent().getLongExtra(PlayerActivity.EXTRA_POSITION, 0));
    }
}
