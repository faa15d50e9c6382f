/*
 * Drives SearchScreen through typed keys, on-screen keys and the voice phrase that host.voice
 * supplies. It advances the clock past DEBOUNCE_MS before reading results. StandIn.start().fail
 * makes the timeline path answer 503, and reset clears that again.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

import standin.StandIn;

/** Search by keyboard, typed keys and voice; the rules under it. */
public class SearchTest extends HostTest {
    @Test
    public void typedKeysSearchAfterTheDebounceAndAResultPlays() throws Exception {
        // A single letter shows the hint and never searches, even after the debounce has passed.
        MainActivity a = home(MainActivity.Tab.SEARCH);
        host.type("h");
        host.run(SearchScreen.DEBOUNCE_MS + 300);
        assertTrue("one letter never searches", text(a.search.view(), "Enter one more letter").isShown());
        host.type("ar");
        // 200 ms after "ar" the debounce has not elapsed, so there are no results yet. After it
        // elapses, "har" finds one channel, and the test expects clicking that channel to play
        // 102.
        host.run(200);
        assertEquals(0, a.search.channelRow.count());
        host.run(SearchScreen.DEBOUNCE_MS + 800);
        assertEquals("har", a.search.query);
        assertEquals(1, a.search.channelRow.count());
        a.search.resultTiles().get(0).performClick();
        host.settle();
        assertEquals(102, ((PlayerActivity) host.front()).live.current().id);
    }

    @Test
    public void theOnScreenKeyboardTypesAndDeletes() throws Exception {
        MainActivity a = home(MainActivity.Tab.SEARCH);
        // Delete removes the x, leaving "lim". The comparison ignores case.
        for (String k : new String[]{"l", "i", "m", "x", "Delete"}) host.tap(k);
        assertEquals("lim", a.search.query.toLowerCase());
        host.run(SearchScreen.DEBOUNCE_MS + 800);
        assertTrue(a.search.resultTiles().size() >= 1);
    }

    @Test
    public void aBusyAnswerIsRetriedOnceAndASecondShowsTryAgain() throws Exception {
        MainActivity a = home(MainActivity.Tab.SEARCH);
        // Failing only once lets the single retry succeed. Without a count, every answer fails and
        // the screen shows "Search interrupted".
        StandIn.start().fail("/v1/public/timeline", 503, 1);
        a.search.setQuery("news");
        host.run(SearchScreen.DEBOUNCE_MS + 1500);
        assertTrue(a.search.channelRow.count() > 0);

        StandIn.start().fail("/v1/public/timeline", 503);
        a.search.setQuery("goal");
        host.run(SearchScreen.DEBOUNCE_MS + 1500);
        assertTrue(text(a.search.view(), "Search interrupted").isShown());
        StandIn.start().reset();
        // Back to the failed search, and Try again before the source lookup that this started
        // has answered.
        a.showTab(MainActivity.Tab.HOME, true);
        a.showTab(MainActivity.Tab.SEARCH, true);
        host.tap("Try again");
        host.run(1000);
        assertTrue(a.search.channelRow.count() > 0);
        assertFalse(text(a.search.view(), "Try again").isShown());
    }

    @Test
    public void theSearchKeyOpensVoiceAndItsPhraseBecomesTheQuery() throws Exception {
        MainActivity a = home();
        // The phrase is set before the key, so the voice request returns it at once as the query.
        host.voice = "capital";
        host.key(KeyEvent.KEYCODE_SEARCH);
        assertEquals(MainActivity.Tab.SEARCH, a.current);
        assertEquals("capital", a.search.query);
        host.run(SearchScreen.DEBOUNCE_MS + 800);
        assertEquals(View.VISIBLE, a.search.channelRow.getVisibility());
        assertTrue(a.search.channelRow.items.getChildAt(0).getContentDescription().toString().contains("Capital Report")
                || text(a.search.channelRow, "Capital Report").isShown());
    }
}
