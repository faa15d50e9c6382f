/*
 * Drives PlayerActivity through HostTest's host and the media server behind it, always in the same
 * order: open home, start a channel list or a movie, then poll host.until until the engine exists
 * and plays before pressing keys, running the clock or asserting. play() is the shared entry for
 * channel lists, and it clears the start-with-last-channel setting first so a channel saved by an
 * earlier run cannot change which one opens. AppState preferences, cookies and
 * RemoteControl.status outlive a single activity. This is why a test that plays twice calls
 * host.close() between the two plays, and why some assertions read AppState after Back.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import standin.StandIn;

/** Live channels, switching, failover, tracks, picture, pause, movies and the
 *  phone remote, against the stand-in's media. */
public class PlayerTest extends HostTest {
    /**
     * Each channel carries only an id and the title "Channel n". The order of the ids is the
     * playlist order that start indexes into and that channel keys step through.
     */
    private List<Models.Channel> list(int... ids) throws Exception {
        List<Models.Channel> out = new ArrayList<>();
        for (int id : ids) out.add(Models.Channel.fromJson(new JSONObject().put("id", id).put("title", "Channel " + id)));
        return out;
    }

    /**
     * Returns only once the engine plays. The setting is cleared before home() so the setting
     * cannot pick a remembered channel over the channel at index start.
     */
    private PlayerActivity play(int start, int... ids) throws Exception {
        new AppState(org.robolectric.RuntimeEnvironment.getApplication()).setStartWithLastChannel(false);
        MainActivity a = home();
        a.playChannels(list(ids), start, false);
        host.settle();
        PlayerActivity p = (PlayerActivity) host.front();
        // Checks engine for null first because the activity can be in front before its engine is
        // built, and reading isPlaying on it would throw. The wait allows up to 15 s of host time.
        host.until(() -> p.engine != null && p.engine.isPlaying(), 15_000);
        return p;
    }

    @Test
    public void aLiveChannelPlaysPastItsFirstSegmentsWithItsInfo() throws Exception {
        PlayerActivity p = play(0, 101, 105, 109);
        assertTrue(p.engine.isPlaying());
        assertEquals("Ch 1 · US · EN", p.osdNow.getText().toString());
        assertEquals(View.VISIBLE, p.osd.getVisibility());
        // Moves the clock 9 s, past the opening segments, so the player must keep fetching to stay
        // playing and the error panel must stay hidden.
        host.run(9000);
        assertTrue("still playing after its first window", p.engine.isPlaying());
        assertEquals(View.GONE, p.errorPanel.getVisibility());
        assertEquals(101, new AppState(p).recentChannels().get(0).id);
    }

    @Test
    public void channelKeysStepJumpAndReturn() throws Exception {
        PlayerActivity p = play(0, 101, 105, 109);
        // From 101 at index 0, channel up gives 105. Two downs go 105 → 101 → 109, wrapping to the
        // end. Last-channel then returns to 101, the channel shown before 109.
        host.key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(105, p.live.current().id);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("wraps to the end", 109, p.live.current().id);
        host.key(KeyEvent.KEYCODE_LAST_CHANNEL);
        assertEquals(101, p.live.current().id);
        host.key(KeyEvent.KEYCODE_2);
        // Waiting past NUMBER_MS ends digit entry. The test expects 2 to pick 105, the list's
        // second entry, and expects 9, beyond the three channels, to leave 105 in place.
        host.run(PlayerActivity.NUMBER_MS + 300);
        assertEquals(105, p.live.current().id);
        host.key(KeyEvent.KEYCODE_9);
        host.run(PlayerActivity.NUMBER_MS + 300);
        assertEquals(105, p.live.current().id);
        host.until(() -> p.engine.isPlaying(), 15_000);
        assertTrue(p.engine.isPlaying());
    }

    @Test
    public void aBrokenCopyFailsOverABusyOneIsRetriedAndNoneLeftCannotPlay() throws Exception {
        // Channel 102 is expected to fail on its first copy and settle on copy 2, whose URL names
        // the backup.
        PlayerActivity p = play(0, 102);
        assertEquals(2, p.live.streamNumber());
        assertTrue(p.live.url().contains("harbor-backup"));

        host.close();
        PlayerActivity goal = play(0, 110, 130);
        // 45 s gives room for two busy answers and their retry waits before the backup copy plays.
        host.until(() -> goal.live.streamNumber() == 2 && goal.engine.isPlaying(), 45_000);
        assertEquals("two busy answers, then the backup", 2, goal.live.streamNumber());

        // Both of its copies are missing.
        goal.live.jump(2);
        // Replacing both copies with missing ones and restarting leaves nothing to fail over to.
        // The error text must then be cant_play_channel filled with the current title.
        goal.live.setStreams(java.util.Arrays.asList("https://media.example/missing/a.m3u8",
                "https://media.example/missing/b.m3u8"), java.util.Arrays.asList("hls", "hls"));
        goal.playCurrentStream("");
        host.until(() -> goal.errorPanel.getVisibility() == View.VISIBLE, 20_000);
        assertEquals(goal.getString(R.string.cant_play_channel, goal.live.current().title), goal.errorText.getText().toString());
    }

    @Test
    public void audioAndSubtitleTracksCanBeChosen() throws Exception {
        PlayerActivity p = play(0, 123);
        // Center opens the menu that holds the Audio entry. Channel 123 is expected to offer three
        // audio tracks. Picking index 2 must mark label 2 as selected without stopping playback.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.tap("Audio");
        android.app.AlertDialog choose = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, choose.getListView().getAdapter().getCount());
        org.robolectric.Shadows.shadowOf(choose).clickOnItem(2);
        host.run(500);
        assertTrue(p.engine.trackLabels(false).get(2).endsWith("selected"));
        assertTrue(p.engine.isPlaying());
        host.tap("Subtitles");
        choose = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Off and one subtitle track", 2, choose.getListView().getAdapter().getCount());
    }

    @Test
    public void menuCyclesThePictureModeAndPlayPauseToggles() throws Exception {
        // Two Menu presses reach FILL, and the mode is stored per channel, here 101. Three more
        // presses come back to FIT.
        PlayerActivity p = play(0, 101);
        host.key(KeyEvent.KEYCODE_MENU);
        host.key(KeyEvent.KEYCODE_MENU);
        assertEquals(PictureMode.FILL, p.picture);
        assertEquals(PictureMode.FILL, new AppState(p).pictureMode(101));
        host.key(KeyEvent.KEYCODE_MENU);
        host.key(KeyEvent.KEYCODE_MENU);
        host.key(KeyEvent.KEYCODE_MENU);
        assertEquals(PictureMode.FIT, p.picture);
        host.key(KeyEvent.KEYCODE_BACK);
        // Play/pause toggles. The 300 ms run lets the pause land before checking, and the resume
        // is given up to 5 s.
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        host.run(300);
        assertFalse(p.engine.isPlaying());
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        host.until(() -> p.engine.isPlaying(), 5000);
        assertTrue(p.engine.isPlaying());
    }

    @Test
    public void aMovieResumesWhereItStoppedAndFallsBackToItsOtherCopy() throws Exception {
        MainActivity a = home();
        // The HLS copy is missing, so only the mp4 copy can play. Reaching playback at all shows
        // the fallback worked.
        Models.Movie m = Models.Movie.parse(new JSONObject("{\"id\":\"mv-northern-lights\",\"title\":\"Northern Lights\","
                + "\"hls\":\"https://media.example/missing/northern.m3u8\",\"video\":\"https://media.example/media/movie.mp4\",\"duration\":90}"));
        a.playMovie(m, false);
        host.settle();
        PlayerActivity p = (PlayerActivity) host.front();
        host.until(() -> p.engine != null && p.engine.isPlaying(), 20_000);
        assertTrue(p.engine.isPlaying());
        // Three fast-forward presses are expected to carry the position to at least 29 s.
        host.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        host.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        host.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        host.until(() -> p.engine.position() >= 29_000, 5000);
        // A busy answer part way through halts the engine; the retry goes on from there.
        p.engine.playPause("pause");
        p.streamFailed("http503");
        // Waits out BUSY_RETRY_MS plus 300 ms. The retried stream must then resume at 29 s or
        // later, not from 0.
        host.run(PlayerActivity.BUSY_RETRY_MS + 300);
        host.until(() -> p.engine.isPlaying(), 10_000);
        assertTrue("at " + p.engine.position(), p.engine.position() >= 29_000);
        host.key(KeyEvent.KEYCODE_BACK);
        // Back saves the position. It must lie in the window between 29 s and 40 s that the seek
        // and the retry allow.
        long saved = a.state.moviePosition(m.id);
        assertTrue("saved " + saved, saved >= 29_000 && saved < 40_000);

        // With true the movie resumes, and it must start no more than 1 s before the saved
        // position.
        a.playMovie(m, true);
        host.settle();
        PlayerActivity again = (PlayerActivity) host.front();
        host.until(() -> again.engine != null && again.engine.isPlaying(), 20_000);
        assertTrue(again.engine.position() >= saved - 1000);
    }

    @Test
    public void thePhoneRemoteDrivesThePlayerWithASessionAndBacksOffWithout() throws Exception {
        PlayerActivity p = play(0, 101, 105, 109);
        host.run(1500);
        // With no session cookie, the remote reports that sign-in is needed within 1.5 s.
        assertTrue(RemoteControl.status.startsWith("Phone remote: sign in"));
        host.close();

        // The session cookie on the portal host lets the second player register a device. The
        // portal's "up" command then moves 101 to 105, the same as channel up.
        CookieManager.getInstance().setCookie("https://tvportal.example", "session=test");
        PlayerActivity q = play(0, 101, 105, 109);
        standin.Portal remote = StandIn.start().portal();
        host.until(() -> remote.lastDevice() != null, 5000);
        remote.command(new JSONObject("{\"action\":\"up\"}"));
        host.until(() -> q.live.current().id == 105, 5000);
        assertEquals(105, q.live.current().id);
        assertTrue(RemoteControl.status.startsWith("Phone remote on"));
    }
}
