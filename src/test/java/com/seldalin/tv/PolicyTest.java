/*
 * Calls the static policy helpers directly with hand-built inputs and compares their results, with
 * no activity or host involved. Each test walks one helper through its accepted inputs and its
 * rejected edge cases.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pure rules the jobs rest on: URL and page policies, key routing, bot access, play
 *  messages and time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSurface.class, PageWebView.class})
public class PolicyTest {
    @Test
    public void urlPolicyAllowsOnlyHttpsToTheAppsHosts() {
        // Only https on the default port with no user info passes. A backslash in the path makes
        // parseHttps return null. appUrl maps "/account" to START_URL and gives "/pair" its own
        // address.
        assertTrue(UrlPolicy.isAllowedNavigation("https://portal.example/privacy"));
        assertFalse(UrlPolicy.isAllowedNavigation("http://portal.example/privacy"));
        assertFalse(UrlPolicy.isAllowedNavigation("https://portal.example:8443/privacy"));
        assertFalse(UrlPolicy.isAllowedNavigation("https://user@portal.example/"));
        assertNull(UrlPolicy.parseHttps("https://portal.example/a\\b"));
        assertEquals(UrlPolicy.START_URL, UrlPolicy.appUrl("/account"));
        assertEquals("https://portal.example/pair", UrlPolicy.appUrl("/pair"));
    }

    @Test
    public void phonePolicyBlocksByCanonicalPathAndAcceptsOnlyTheSignInLinkShape() {
        assertTrue(PhonePolicy.allowsPage("https://portal.example/watch/now"));
        // The doubled slash and the capitals do not get this path past the block. A double-encoded
        // slash (%252F) gives no canonical path at all.
        assertFalse(PhonePolicy.allowsPage("https://portal.example//LIVE18x/now"));
        assertFalse(PhonePolicy.allowsPage("https://portal.example/account/checkout"));
        assertNull(PhonePolicy.canonicalPath("https://videohub.example/%252Fv1"));
        assertFalse(PhonePolicy.allowsRequest("http://cdn.example/a.js"));
        assertTrue(PhonePolicy.allowsRequest("https://cdn.example/a.js"));
        String token = "abcdefghijklmnop";
        // The link keeps its next path and token fragment. A next value that climbs with ".." is
        // dropped, leaving the bare /signin path. A non-default port, or a link with no token,
        // yields null.
        assertEquals("/signin?next=%2Fwatch%2Fabc#token=" + token,
                PhonePolicy.signInLinkPath("https://videohub.example/signin?next=%2Fwatch%2Fabc#token=" + token));
        assertEquals("/signin#token=" + token,
                PhonePolicy.signInLinkPath("https://videohub.example/signin?next=%2F..%2Fx#token=" + token));
        assertNull(PhonePolicy.signInLinkPath("https://videohub.example:444/signin#token=" + token));
        assertNull(PhonePolicy.resumePath("https://videohub.example/signin"));
    }

    @Test
    public void keyRouterSendsOverlayKeysToTheOverlay() {
        // Without the overlay, a digit maps to "number" with value 7, Menu maps to "guide", and up
        // passes through. With the overlay, up becomes channelUp, Menu changes the picture and
        // left is consumed.
        KeyRouter.Action digit = KeyRouter.route(KeyEvent.KEYCODE_7, false);
        assertEquals("number", digit.command);
        assertEquals(Integer.valueOf(7), digit.value);
        assertEquals("guide", KeyRouter.route(KeyEvent.KEYCODE_MENU, false).command);
        assertEquals(KeyRouter.Kind.PASS, KeyRouter.route(KeyEvent.KEYCODE_DPAD_UP, false).kind);
        assertEquals("channelUp", KeyRouter.route(KeyEvent.KEYCODE_DPAD_UP, true).command);
        assertEquals(KeyRouter.Kind.OVERLAY_PICTURE, KeyRouter.route(KeyEvent.KEYCODE_MENU, true).kind);
        assertEquals(KeyRouter.Kind.CONSUME, KeyRouter.route(KeyEvent.KEYCODE_DPAD_LEFT, true).kind);
    }

    @Test
    public void botAccessPolicyOrdersItsChecksAndHoldsLowBattery() {
        BotAccessPolicy.Inputs in = new BotAccessPolicy.Inputs();
        // Checks run in order. A locked device pauses the bot first. keepWhileLocked lets low
        // battery show next. Signing out outranks both, and the switch being off outranks
        // everything.
        in.switchOn = true;
        in.deviceLocked = true;
        in.lowBattery = true;
        assertEquals(BotAccessPolicy.State.PAUSED_PHONE_LOCKED, BotAccessPolicy.decide(in));
        in.keepWhileLocked = true;
        assertEquals(BotAccessPolicy.State.PAUSED_LOW_BATTERY, BotAccessPolicy.decide(in));
        in.signedOut = true;
        in.vaultLocked = true;
        assertEquals(BotAccessPolicy.State.STOPPED_SIGNED_OUT, BotAccessPolicy.decide(in));
        in.switchOn = false;
        assertEquals(BotAccessPolicy.State.OFF, BotAccessPolicy.decide(in));
        // At level 17 the result flips with the third argument. Level 5 with the second argument
        // true is not low. Backoff step 6 is 300 000 ms, five minutes.
        assertFalse(BotAccessPolicy.lowBattery(17, false, false));
        assertTrue(BotAccessPolicy.lowBattery(17, false, true));
        assertFalse(BotAccessPolicy.lowBattery(5, true, true));
        assertEquals(300_000, BotAccessPolicy.backoffMs(6));
        // A quoted "true" for unlocked is ignored; only a JSON boolean is read.
        assertEquals(BotAccessPolicy.Host.IGNORED, BotAccessPolicy.parseHost("{\"type\":\"state\",\"unlocked\":\"true\"}"));
        assertEquals(BotAccessPolicy.Host.STATE_LOCKED, BotAccessPolicy.parseHost("{\"type\":\"state\",\"unlocked\":false}"));
    }

    @Test
    public void playMessagesRejectBadFieldsAndFilterUrls() {
        // The title is trimmed. Of the three urls, the http one and the number are dropped,
        // leaving one. The dash kind, a fractional id and an http-only list each make parse return
        // null.
        StreamRequest r = StreamRequest.parse("{\"type\":\"play\",\"id\":5,\"title\":\" News \","
                + "\"urls\":[\"http://a.example/x\",\"https://b.example/y.m3u8\",7],\"kind\":\"hls\"}");
        assertEquals("News", r.title);
        assertEquals(1, r.urls.size());
        assertNull(StreamRequest.parse("{\"type\":\"play\",\"id\":5,\"urls\":[\"https://b.example/y\"],\"kind\":\"dash\"}"));
        assertNull(StreamRequest.parse("{\"type\":\"play\",\"id\":5.0,\"urls\":[\"https://b.example/y\"]}"));
        assertNull(StreamRequest.parse("{\"type\":\"play\",\"id\":5,\"urls\":[\"http://b.example/y\"]}"));
    }

    @Test
    public void timesParseZonesAndRoundLeftTimeUp() {
        // 09:30 at +01:30 is the same instant as 08:00Z. 30 February parses to 0. 10:47:12 floors
        // to 10:30.
        assertEquals(Times.parseIso("2026-12-16T08:00:00Z"), Times.parseIso("2026-12-16T09:30:00+01:30"));
        assertEquals(0, Times.parseIso("2026-02-30T08:00:00Z"));
        assertEquals(Times.parseIso("2026-12-16T10:30:00Z"), Times.halfHourFloor(Times.parseIso("2026-12-16T10:47:12Z")));
        // 61 s rounds up to 2 min, while 179 min shows as 2 h, so whole hours are not rounded up.
        assertEquals("2 min left", Times.left(0, 61_000));
        assertEquals("2 h left", Times.left(0, 179 * 60_000L));
    }
}
