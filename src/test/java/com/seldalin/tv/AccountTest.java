/*
 * Drives MainActivity through the account, sign-in, favourites, groups and player paths against a
 * scripted page, using the host and page inherited from HostTest. Each test starts from
 * withPage(), acts through taps, keys or direct calls, then answers the page's pending calls by
 * path or script with a status and body. Assertions check the activity's state, its stored state,
 * the views shown and the latest toast. Because host.until waits for a call to appear before it is
 * answered, the order of replies within a test must follow the order in which the app makes its
 * requests.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** What the app does with the account page's answers. */
public class AccountTest extends HostTest {
    /**
     * Builds the body that /v1/account/me is answered with, holding the plan code and status under
     * "membership".
     */
    private static String account(String plan, String status) throws Exception {
        return new JSONObject().put("account", new JSONObject().put("email", "ann@example.com"))
                .put("membership", new JSONObject().put("plan_code", plan).put("status", status)).toString();
    }

    /**
     * The chip shows the first letter of the address upper-cased, and Settings shows the address
     * masked.
     */
    @Test
    public void theAccountAnswerSignsInTheChipAndSettingsAndOnlyAnActivePaidPlanIsPremium() throws Exception {
        MainActivity a = withPage();
        a.refreshAccount();
        page.reply("/v1/account/me", 200, account("plus", "active"));
        assertTrue(a.isSignedIn());
        assertEquals("A", a.accountChip.getText().toString());
        assertTrue(a.isPremium());
        a.showTab(MainActivity.Tab.SETTINGS, true);
        // The mask keeps the first character, puts three bullets in place of the rest of the local
        // part, and keeps the domain.
        assertTrue(text(a.settings.view(), "a\u2022\u2022\u2022@example.com").isShown());

        // A free plan that is active, and a paid plan that is past due, must both leave premium
        // off.
        for (String[] notPremium : new String[][]{{"free", "active"}, {"plus", "past_due"}}) {
            a.refreshAccount();
            page.reply("/v1/account/me", 200, account(notPremium[0], notPremium[1]));
            assertFalse(Arrays.toString(notPremium), a.isPremium());
        }
        a.refreshAccount();
        // A 401 signs the user out and puts the sign-in label back on the chip.
        page.reply("/v1/account/me", 401, "");
        assertFalse(a.isSignedIn());
        assertEquals(a.getString(R.string.sign_in), a.accountChip.getText().toString());
    }

    @Test
    public void aFavouriteGoesToThePageAndThePagesListComesBack() throws Exception {
        MainActivity a = withPage();
        // The local list changes before the page confirms it.
        a.setFavorite(105, true);
        assertTrue(a.favorites.contains(105));
        page.answer(WebScripts.setFavorite(105, true), "true");
        // The stored value is itself a JSON string, hence the quote. Its "order" of 105 then 101,
        // not the "favorites" order, ends up both in memory and in the cached copy.
        page.answerLatest("my-tv.v2", JSONObject.quote("{\"favorites\":[101,105],\"order\":[105,101],\"hidden\":[]}"));
        host.run(300);
        assertEquals(Arrays.asList(105, 101), a.favorites);
        assertEquals(Arrays.asList(105, 101), a.state.cachedFavorites());
    }

    @Test
    public void signingInWithAPhoneShowsTheCodeThenTheNumberAndSignsIn() throws Exception {
        MainActivity a = withPage();
        a.showSignIn();
        host.tap(a.getString(R.string.signin_phone));
        host.until(() -> page.called("context()"), 5000);
        // A 401 from context() means nothing is unlocked, which leads to a version-2 pairing
        // start.
        page.call("context()").reply(401, "{}");
        Page.Call start = page.call("/v1/pairing/v2/start");
        JSONObject asked = body(start.script);
        // The start answer carries the six-digit code that the first assertion expects on screen.
        JSONObject started = new JSONObject().put("protocol", 2).put("code", "482913")
                .put("pair_token", "t".repeat(40)).put("id", "pair-1").put("requester_name", "TV")
                .put("created_at", "2026-12-16T08:00:00Z").put("expires_at", "2026-12-16T08:10:00Z");
        start.reply(201, started.toString());
        assertEquals("482913", digits(a));

        JSONObject status = new JSONObject(started.toString()).put("email", "ann@example.com")
                .put("unlocked", false).put("requester_public_key", asked.getString("requester_public_key"))
                .put("commitment", asked.getString("commitment"));
        // The test plays the phone, building an approver from the commitment and public key that
        // the app itself sent in the start request.
        Unlock2.Approver phone = Unlock2.approver(PairingFlow.DOMAIN, new Unlock2.Request(
                PairingFlow.binding(status), 2, asked.getString("commitment"), asked.getString("requester_public_key")));
        status.put("handshake_id", phone.handshakeId).put("approver_public_key", phone.approverPublicKey)
                .put("approver_nonce", phone.approverNonce);
        host.until(() -> page.called("/v1/pairing/v2/status"), 3000);
        page.call("/v1/pairing/v2/status").reply(200, status.toString());
        Page.Call reveal = page.call("/v1/pairing/v2/reveal");
        // The reveal call carries the app's nonce, and finishing with it gives the phone's
        // session; its short code must match the digits shown by the app.
        Unlock2.Session session = Unlock2.approverFinish(phone, body(reveal.script).getString("requester_nonce"));
        reveal.reply(200, "{}");
        assertEquals("the number both screens show", session.sas, digits(a));

        host.until(() -> page.called("/v1/pairing/v2/status"), 3000);
        page.call("/v1/pairing/v2/status").reply(200, new JSONObject(status.toString()).put("status", "approved").toString());
        byte[] nonce = Unlock2.randomBytes(12);
        // The sign-in payload is sealed with the phone's session and a fresh 12-byte nonce, so the
        // app's opening of it proves both sides derived the same session.
        byte[] sealed = Unlock2.seal(session, session.sas, "{\"email\":\"ann@example.com\",\"session_token\":\"s1\"}", nonce);
        page.call("/v1/pairing/v2/collect").reply(200, new JSONObject().put("nonce_b64", Unlock2.b64(nonce))
                .put("ciphertext_b64", Unlock2.b64(sealed)).toString());
        Page.Call activate = page.call("/v1/pairing/v2/activate");
        // The session token decrypted from the sealed payload must be what the app sends to
        // activate.
        assertEquals("s1", body(activate.script).getString("session_token"));
        activate.reply(200, "{}");
        page.call("context()").reply(200, "{\"unlocked\":true}");
        // After the unlocked context() answer, the panel closes and the signed-in toast appears.
        assertNull(a.panel);
        assertEquals(a.getString(R.string.signed_in), ShadowToast.getTextOfLatestToast());
    }

    /** The JSON body an http(method, path, JSON.parse("...")) call carries. */
    private static JSONObject body(String script) throws Exception {
        // Matches a quoted JSON string literal with escapes inside JSON.parse(...). JSONTokener
        // turns the literal into a Java string, which is then parsed as an object; for example,
        // JSON.parse("{\"a\":1}") gives {"a":1}.
        Matcher m = Pattern.compile("JSON\\.parse\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(script);
        assertTrue(m.find());
        return new JSONObject((String) new JSONTokener(m.group(1)).nextValue());
    }


    @Test
    public void anEmailLinkChecksTheAddressThenShowsSentOrFailed() throws Exception {
        MainActivity a = withPage();
        a.showSignIn();
        host.tap(a.getString(R.string.signin_email));
        for (String k : new String[]{"a", "n", "n", "Send"}) host.tap(k);
        // An address without "@" is refused locally with a toast, before any request is made.
        assertEquals(a.getString(R.string.signin_email_invalid), ShadowToast.getTextOfLatestToast());
        for (String k : new String[]{"@", "x", ".com", "Send"}) host.tap(k);
        // A 202 shows the sent title along with the typed address.
        page.reply("/v1/account/signin/email", 202, "");
        assertTrue(text(a.panel, a.getString(R.string.signin_email_sent_title)).isShown());
        assertTrue(text(a.panel, "ann@x.com").isShown());
        host.tap(a.getString(R.string.back));
        host.tap(a.getString(R.string.signin_email));
        // Clear empties the field before the second address is typed; a 500 then shows the failed
        // title.
        for (String k : new String[]{"Clear", "b", "@", "x", ".com", "Send"}) host.tap(k);
        page.reply("/v1/account/signin/email", 500, "");
        assertTrue(text(a.panel, a.getString(R.string.signin_email_failed_title)).isShown());
    }

    @Test
    public void signingOutSaysSoAndARefusedCallIsConfirmedBeforeWiping() throws Exception {
        MainActivity a = withPage();
        Snapshot.install(host, a, page);
        assertNotNull(SourcesAdapter.data);
        SourcesAdapter.call("pull", new JSONObject(), null);
        // A 401 is not treated as a sign-out until confirmRevocation answers. Here it is not
        // revoked, so the data stays and lastError is 460.
        page.call("\"pull\"").reply(401, "");
        page.call("confirmRevocation").reply(200, "{\"revoked\":false}");
        assertNotNull("not revoked: the channels stay", SourcesAdapter.data);
        assertEquals(460, SourcesAdapter.lastError);
        SourcesAdapter.call("pull", new JSONObject(), null);
        page.call("\"pull\"").reply(403, "");
        // A confirmed revocation wipes the data, and lastError becomes 401 even though the call
        // got a 403.
        page.call("confirmRevocation").reply(200, "{\"revoked\":true}");
        assertNull(SourcesAdapter.data);
        assertEquals(401, SourcesAdapter.lastError);

        a.signOut();
        page.reply("SeldaLinNativeSignOut", 204, "");
        assertEquals(a.getString(R.string.signed_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChannelJoinsAGroupAtOnceAndThePageKeepsIt() throws Exception {
        MainActivity a = withPage();
        // One page-side group with no channels, loaded as the page would store it, so the menu can
        // offer "+ Evening".
        a.webGroups = MyGroups.fromPreferences("{\"myGroups\":[{\"id\":\"g-evening1\",\"name\":\"Evening\","
                + "\"updatedAt\":\"2026-12-01T00:00:00Z\",\"refs\":[]}]}");
        a.groupsChanged(true);
        a.showTab(MainActivity.Tab.GUIDE, true);
        host.until(() -> !a.guide.grid.rows.isEmpty(), 10_000);
        a.guide.grid.requestFocus();
        // INFO on the focused guide row opens the channel menu, which the test expects to act on
        // channel 101.
        host.key(KeyEvent.KEYCODE_INFO);
        host.tap("+ Evening");
        assertTrue(a.inGroupRefs(a.groups.get("g-evening1"), 101));
        assertTrue(text(a.panel, "\u2713 Evening").isShown());
        // The change appears in the local group, the panel's check mark and the script sent to the
        // page, with the channel ref written as "public:101".
        assertTrue(page.ran(WebScripts.setGroupRef("g-evening1", "public:101", true)));
    }

    @Test
    public void playerChangesWaitInTheOutboxAndReplayIntoThePage() throws Exception {
        MainActivity a = withPage();
        a.playChannels(java.util.Collections.singletonList(Models.Channel.fromJson(
                new JSONObject("{\"id\":104,\"title\":\"Maple Headlines\"}"))), 0, false);
        host.settle();
        PlayerActivity p = (PlayerActivity) host.front();
        // Playback may take up to 15 seconds to start in the host, and the overlay is opened only
        // after that.
        host.until(() -> p.engine != null && p.engine.isPlaying(), 15_000);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.tap("Favourite");
        host.key(KeyEvent.KEYCODE_BACK);
        // Two backs close the overlay and then the player, which returns to MainActivity.
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(MainActivity.class, host.front().getClass());
        assertTrue(page.ran(WebScripts.setFavorite(104, true)));
        assertTrue(page.ran(WebScripts.pushRecent(104)));
        // The favourite and the recent entry were queued while the player was in front and
        // replayed into the page on return, leaving the outbox empty.
        assertTrue(a.state.takeWebOps().isEmpty());
    }
}
