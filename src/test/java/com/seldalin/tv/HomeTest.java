/*
 * Checks the home screen against HomeScreen's rows, hero, preview and offline card, plus
 * ImageLoader directly. Each test opens MainActivity through HostTest's home() and reads its
 * lanes, offline card, hero and preview. Failures are set up with StandIn before launch or before
 * a retry tap. Host.run and settle give fetches and players time to finish before each check.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import standin.StandIn;

/** Home's lanes and offline card, the hero, the muted preview and artwork. */
public class HomeTest extends HostTest {
    @Test
    public void lanesComeFromTheTimelineWithRecentsRefreshedAndGroupLanes() throws Exception {
        // Uses its own AppState on the same application, so the values it saves are there when
        // home() launches.
        AppState state = new AppState(org.robolectric.RuntimeEnvironment.getApplication());
        state.setStartWithLastChannel(false);
        // The channel is saved under id 109 with an outdated name. The continue lane must show
        // current data looked up by that id.
        state.rememberChannel(Models.Channel.fromJson(new JSONObject("{\"id\":109,\"title\":\"Old name\"}")));
        MainActivity a = home();
        HomeScreen h = a.home;
        assertEquals(View.VISIBLE, h.continueRow.getVisibility());
        Ui.Tile last = (Ui.Tile) h.continueRow.items.getChildAt(0);
        assertTrue("refreshed by id: now a programme title, not the saved name",
                !last.title.getText().toString().equals("Old name") && last.getContentDescription().toString().startsWith("Stadium One"));
        assertTrue(text(last, "LAST").isShown());
        for (Ui.Row r : new Ui.Row[]{h.liveRow, h.sportsRow, h.newsRow}) {
            assertEquals(View.VISIBLE, r.getVisibility());
            assertFalse(r.isSkeleton());
        }
        assertTrue(h.sportsRow.items.getChildAt(0).getContentDescription().toString().contains("live"));
        // The live row holds exactly ROW_SIZE tiles. The news row ends with a "See all" tile.
        assertEquals(HomeScreen.ROW_SIZE, h.liveRow.count());
        assertEquals("See all", ((Ui.Tile) h.newsRow.items.getChildAt(h.newsRow.count() - 1)).title.getText().toString());

        a.webGroups = MyGroups.fromPreferences("{\"myGroups\":[{\"id\":\"g-morning1\",\"name\":\"Mornings\","
                + "\"refs\":[\"public:103\",\"public:101\"]}]}");
        // Tells the activity that the groups changed. The 1500 ms run lets the group lane fill.
        a.groupsChanged(true);
        host.run(1500);
        Ui.Row group = h.groupRow("g-morning1");
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals("Capital Report", ((Ui.Tile) group.items.getChildAt(0)).getContentDescription().toString().split(",")[0]);
        assertEquals(3, group.count());
    }

    @Test
    public void anApiFailureShowsTheOfflineCardAndRetryFillsTheLanes() throws Exception {
        // A 503 on the timeline shows the offline card and hides the lanes.
        StandIn.start().fail("/v1/public/timeline", 503);
        MainActivity a = home();
        assertEquals(View.VISIBLE, a.home.offline.getVisibility());
        assertEquals(View.GONE, a.home.liveRow.getVisibility());
        StandIn.start().reset();
        // After the reset another path fails. The retry must still fill the lanes while that path
        // answers 404.
        StandIn.start().fail("/androidtv/", 404);
        host.tap(a.getString(R.string.retry));
        host.run(1500);
        assertEquals(View.GONE, a.home.offline.getVisibility());
        assertEquals(View.VISIBLE, a.home.liveRow.getVisibility());
    }

    @Test
    public void aFocusedTileFillsTheHeroWhoseButtonsActOnIt() throws Exception {
        MainActivity a = home();
        HomeScreen h = a.home;
        // Focusing the second news tile fills the hero with channel 102. The favourite, guide and
        // watch buttons then act on that channel.
        h.newsRow.items.getChildAt(1).requestFocus();
        assertEquals("Harbor News 24", h.heroSource.getText().toString());
        h.favourite.performClick();
        assertTrue(a.favorites.contains(102));
        assertEquals("Favourited", h.favourite.getText().toString());
        h.guide.performClick();
        assertEquals(MainActivity.Tab.GUIDE, a.current);
        a.showTab(MainActivity.Tab.HOME, true);
        h.newsRow.items.getChildAt(1).requestFocus();
        h.watch.performClick();
        // Lets the player activity start before the front activity is read.
        host.settle();
        assertEquals(PlayerActivity.class, host.front().getClass());
        assertEquals(102, ((PlayerActivity) host.front()).live.current().id);
    }

    @Test
    public void theFocusedChannelPreviewsMutedAndABrokenOneStops() throws Exception {
        MainActivity a = home();
        HomeScreen h = a.home;
        h.liveRow.items.getChildAt(0).requestFocus();
        // 4.5 s runs past the 3 s mark, so a remaining engine means frames arrived.
        host.run(4500);
        assertNotNull("still playing after 3 s: frames came", h.preview.engine);
        assertEquals(View.VISIBLE, h.heroCaption.getVisibility());
        // Harbor News 24's first stream answers 404: the preview gives up.
        h.newsRow.items.getChildAt(1).requestFocus();
        // The preview releases both its engine and its surface once the failing stream is given
        // up.
        host.run(5000);
        assertNull(h.preview.engine);
        assertNull(h.preview.surface);
    }

    @Test
    public void artworkIsHttpsOnlyCappedAndSampled() throws Exception {
        home();
        Bitmap logo = ImageLoader.download("https://img.example/logo1.png", 60);
        assertEquals(100, logo.getWidth());
        // Plain http, an image over the size cap and a missing image all return null instead of
        // throwing.
        assertNull(ImageLoader.download("http://img.example/logo1.png", 60));
        assertNull("over the size cap", ImageLoader.download("https://img.example/huge.png", 60));
        assertNull(ImageLoader.download("https://img.example/missing.png", 60));
    }
}
