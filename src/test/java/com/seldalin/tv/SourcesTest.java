/*
 * Tests the user's own sources from the moment the page's snapshot arrives to the screens, player,
 * offline cache, guide, prober, unlock and agent that use it. Most tests start from synced(),
 * which leaves SourcesAdapter.data holding the snapshot's entries; id() then turns the snapshot's
 * private ids into the native channel ids that the rest of the app uses. The page is driven by
 * hand: each script call the app runs is found with page.call and answered with reply, so those
 * replies must come in the order the app sends its calls. SourcesAdapter keeps its state in static
 * fields, which is why the cold-start test clears data and coldModel itself.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Your own sources from the page's snapshot, on every screen, played,
 *  kept offline, guided, tested and unlocked; the agent's approval and read; the page's player. */
public class SourcesTest extends HostTest {
    /**
     * withPage() gives a screen with its page bridge; Snapshot.install refreshes, answers the pull
     * with snapshot.json and confirms the receipt, and run(500) lets the work that follows finish.
     */
    private MainActivity synced() throws Exception {
        MainActivity a = withPage();
        Snapshot.install(host, a, page);
        host.run(500);
        return a;
    }

    /**
     * Linear search of the loaded entries, so data must already be set; an id the snapshot lacks
     * fails the test with that id as the message.
     */
    private static int id(String privateId) {
        for (PrivateSources.Entry e : SourcesAdapter.data.entries.values()) if (e.id.equals(privateId)) return e.nativeId;
        throw new AssertionError(privateId);
    }

    @Test
    public void syncNowShowsYourSourcesOnHomeGuideAndSearchAndErrorsInTheHeader() throws Exception {
        MainActivity a = withPage();
        // The page's bridge came up: a sync is already running.
        SourcesAdapter.openSources(a);
        // The pull is answered here and not through Snapshot.install, because openSources has
        // already started the sync.
        page.call("\"pull\"").reply(200, Snapshot.json());
        host.until(() -> page.called("syncReceipt"), 10_000);
        page.call("syncReceipt").reply(200, "{}");
        // The status reads "confirmed" only after the syncReceipt reply, not after the pull alone.
        assertEquals("4 channels · sync confirmed", SourcesAdapter.status);
        a.closePanel();
        assertTrue(text(a.home.view(), "Home IPTV").isShown());
        a.showTab(MainActivity.Tab.GUIDE, true);
        a.guide.select(SourcesAdapter.MY_CATEGORY);
        host.until(() -> !a.guide.grid.rows.isEmpty(), 5000);
        assertEquals("one row per channel, the dead one hidden", 2, a.guide.grid.rows.size());
        a.showTab(MainActivity.Tab.SEARCH, true);
        a.search.setQuery("film");
        // The query runs only after the search debounce, so the wait covers DEBOUNCE_MS plus 800
        // ms for the results to draw.
        host.run(SearchScreen.DEBOUNCE_MS + 800);
        assertTrue(text(a.search.sourcesRow, "Film Night").isShown());

        SourcesAdapter.openSources(a);
        host.tap("Sync now");
        // A 503 on the pull shows in the header status at once, but reaches the syncPill only
        // later, hence run(1100).
        page.call("\"pull\"").reply(503, "");
        assertTrue(SourcesAdapter.headerStatus().contains("Sync needs attention"));
        host.run(1100);
        assertTrue(a.syncPill.getText().toString().contains("Sync needs attention"));
    }

    @Test
    public void aLargeAnswerIsRejoinedFromItsChunksAndALateOneIsDropped() throws Exception {
        // The page is built by hand and the transport set to HiddenWeb::sourceCall, so answers
        // come back as "S:" messages instead of through page.call replies.
        MainActivity a = home();
        page = new Page(a);
        SourcesAdapter.transport = HiddenWeb::sourceCall;
        page.load();
        String pull = page.ran("[\"pull\"]", true);
        // The request id is read from the 'S:<id>:' prefix inside the script the pull ran.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("'S:(\\d+):'").matcher(pull);
        assertTrue(m.find());
        String req = m.group(1);
        // 40,000 characters of padding push the body past 32,000, so it goes as two chunks,
        // "S:<id>:<index>:<count>:<text>"; chunk 1 arrives first and again after chunk 0, and the
        // joined result must still hold all 4 entries.
        JSONObject big = new JSONObject(Snapshot.json()).put("padding", "x".repeat(40_000));
        String body = big.toString();
        page.message("S:" + req + ":1:2:" + body.substring(32_000));
        page.message("S:" + req + ":0:2:" + body.substring(0, 32_000));
        page.message("S:" + req + ":1:2:" + body.substring(32_000));
        host.until(() -> SourcesAdapter.data != null, 10_000);
        assertEquals(4, SourcesAdapter.data.entries.size());

        // A reply that comes after the snapshot was dropped belongs to nothing.
        SourcesAdapter.refresh(a, true);
        String again = page.ran("[\"pull\"]", true);
        java.util.regex.Matcher n = java.util.regex.Pattern.compile("'S:(\\d+):'").matcher(again);
        assertTrue(n.find());
        // The snapshot is invalidated between the pull and its reply, so a complete single-chunk
        // answer (0 of 1) must leave data null.
        SourcesAdapter.invalidateSnapshot(a);
        page.message("S:" + n.group(1) + ":0:1:" + Snapshot.json());
        host.run(500);
        assertNull(SourcesAdapter.data);
    }

    @Test
    public void yourChannelsPlayOverTheirOwnHostWithBackupsAndTheFreeCopy() throws Exception {
        MainActivity a = synced();
        int news = id("p-news");
        // Three URLs for the news channel: the free copy first, then the user's own copies.
        StreamResolver.Result r = SourcesAdapter.resolveWithFree(news);
        assertEquals("untested copies of yours come after the free one", 3, r.urls.size());
        assertEquals("https://media.example/live/ch101/index.m3u8", r.urls.get(0));
        assertEquals("http://mysource.example/live/p-news/index.m3u8", r.urls.get(1));
        // The free copy's path answers 404, so the player must move on to the second URL;
        // streamNumber() counts from 1, hence 2.
        standin.StandIn.start().fail("/live/ch101/", 404);
        a.playChannels(SourcesAdapter.guideRows(SourcesAdapter.MY_CATEGORY, false), 0, false);
        host.settle();
        PlayerActivity p = (PlayerActivity) host.front();
        host.until(() -> p.engine != null && p.engine.isPlaying(), 25_000);
        assertEquals(news, p.live.current().id);
        assertEquals("http://mysource.example/live/p-news/index.m3u8", p.live.url());
        assertEquals(2, p.live.streamNumber());
        // Your channel's health: the copy that played is live, and it now comes first.
        assertEquals("live", SourcesAdapter.data.state(SourcesAdapter.data.entries.get(news)));
        assertTrue(SourcesAdapter.preferYours(news));
    }

    @Test
    public void anOfflineCopyBringsYourChannelsBackOnAColdStart() throws Exception {
        MainActivity a = synced();
        // The cache file exists after the sync, and reading its bytes as ISO-8859-1 (one character
        // per byte) does not show the channel title in plain text.
        assertTrue(PrivateCache.file(a).isFile());
        assertFalse(new String(java.nio.file.Files.readAllBytes(PrivateCache.file(a).toPath()), "ISO-8859-1").contains("My News"));
        host.close();
        // Both static fields are cleared so the new screen can only get its channels from the
        // cache file.
        SourcesAdapter.data = null;
        SourcesAdapter.coldModel = null;
        MainActivity cold = home();
        host.until(() -> SourcesAdapter.data != null, 5000);
        assertEquals(4, SourcesAdapter.data.entries.size());
        assertTrue(text(cold.home.view(), "Home IPTV").isShown());
    }

    @Test
    public void yourGuideComesFromXmltvAndTheDirectory() throws Exception {
        MainActivity a = synced();
        // "ch124" is a key from the XMLTV file, where each channel id is "ch" plus its number.
        host.until(() -> SourcesAdapter.data.schedules.containsKey("ch124"), 10_000);
        PrivateSources.Entry film = SourcesAdapter.data.entries.get(id("p-film"));
        assertFalse(film.channel.programmes.isEmpty());
        assertNotNull(film.channel.programmeAt(System.currentTimeMillis()));
        // p-news-hd has no guide id and no XMLTV: the directory's schedule for 101 fills it.
        assertTrue(SourcesAdapter.data.schedules.containsKey("p-news-hd"));
        assertEquals(SourcesAdapter.data.schedules.get("ch101").get(0).title,
                SourcesAdapter.data.schedules.get("p-news-hd").get(0).title);

        // Leaving the foreground before a download's result is taken: no source is marked fetched.
        host.until(() -> !PrivateGuide.running, 10_000);
        // "_guideFetched" is emptied so the final check can tell whether any source was marked
        // fetched.
        SourcesAdapter.data.snapshot.put("_guideFetched", new JSONObject());
        // A direct executor runs refresh's background work on this thread; the finally puts the
        // pool back even if refresh throws. running stays true afterwards, because the result has
        // not been taken yet.
        java.util.concurrent.Executor pool = Bg.exec;
        Bg.exec = Runnable::run;
        try {
            PrivateGuide.refresh(a, false);
        } finally {
            Bg.exec = pool;
        }
        assertTrue(PrivateGuide.running);
        SourcesAdapter.foreground(a, false);
        host.settle();
        assertEquals(0, SourcesAdapter.data.snapshot.getJSONObject("_guideFetched").length());
    }

    @Test
    public void testingChannelsNowSendsTheirHealthToThePage() throws Exception {
        MainActivity a = synced();
        // Stopping any running pass and zeroing idleUntil lets start() run a full pass at once.
        PrivateProber.stop();
        PrivateProber.idleUntil = 0;
        PrivateProber.start(a, null, true);
        host.until(() -> !PrivateProber.active, 40_000);
        assertTrue(PrivateProber.progress, PrivateProber.progress.startsWith("Finished"));
        assertEquals("live", SourcesAdapter.data.state(SourcesAdapter.data.entries.get(id("p-film"))));
        assertEquals("dead", SourcesAdapter.data.state(SourcesAdapter.data.entries.get(id("p-old"))));
        // The health array is cut out of the setHealth script by dropping everything before "(["
        // and after "])".
        JSONArray sent = new JSONArray(page.call("setHealth").script.replaceAll("(?s).*\\(\\[", "[").replaceAll("(?s)\\]\\).*", "]"));
        assertTrue(sent.length() >= 3);
    }

    @Test
    public void askingAnotherDeviceUnlocksThisTv() throws Exception {
        MainActivity a = withPage();
        // The approver's Unlock2.Request below is built with the same value 2.
        a.getSharedPreferences("MainActivity", 0).edit().putInt("unlock_server", 2).commit();
        UnlockPanel.pair(a);
        // context() is answered twice, first with a device name and then without one.
        page.call("context()").reply(200, "{\"email\":\"ann@example.com\",\"name\":\"Living room\"}");
        page.call("context()").reply(200, "{\"email\":\"ann@example.com\"}");
        // The commitment and public key in the app's request feed Unlock2.approver, which plays
        // the approving phone.
        Page.Call ask = page.call("/v1/account/unlock/requests\",");
        JSONObject body = body(ask.script);
        ask.reply(201, "{\"id\":\"req-12345\",\"pair_token\":\"" + "p".repeat(40) + "\",\"asked\":[\"Phone\"]}");
        Unlock2.Approver phone = Unlock2.approver("ann@example.com", new Unlock2.Request("req-12345", 2,
                body.getString("commitment"), body.getString("requester_public_key")));
        JSONObject offer = new JSONObject().put("status", "pending").put("handshake_id", phone.handshakeId)
                .put("approver_public_key", phone.approverPublicKey).put("approver_nonce", phone.approverNonce);
        host.until(() -> page.called("/v1/account/unlock/requests/req-12345\""), 3000);
        page.call("/v1/account/unlock/requests/req-12345\"").reply(200, offer.toString());
        // The reveal carries the app's nonce; approverFinish turns it into the shared session,
        // whose sas must match the digits shown on the TV.
        Page.Call reveal = page.call("/reveal");
        Unlock2.Session session = Unlock2.approverFinish(phone, body(reveal.script).getString("requester_nonce"));
        reveal.reply(200, "{}");
        assertEquals(session.sas, digits(a));

        host.until(() -> page.called("/v1/account/unlock/requests/req-12345\""), 3000);
        page.call("/v1/account/unlock/requests/req-12345\"").reply(200, new JSONObject(offer.toString()).put("status", "approved").toString());
        // The key is sealed under the session with a fresh 12-byte nonce; the adopt script must
        // carry the opened "vault-key", after which the panel closes and sources unlock.
        byte[] nonce = Unlock2.randomBytes(12);
        byte[] key = Unlock2.seal(session, session.sas, "vault-key", nonce);
        page.call("/v1/pairing/claim").reply(200, new JSONObject(offer.toString()).put("status", "approved")
                .put("nonce_b64", Unlock2.b64(nonce)).put("ciphertext_b64", Unlock2.b64(key)).toString());
        Page.Call adopt = page.call("adopt(");
        assertTrue(adopt.script.contains("\"vault-key\""));
        adopt.reply(200, "{}");
        assertNull(a.panel);
        assertFalse(SourcesAdapter.locked);
    }

    /**
     * Finds the first JSON.parse("…") in a script, takes its quoted JS string (escaped characters
     * included), and lets JSONTokener's nextValue unquote it into the JSON text that is parsed; no
     * match fails the test.
     */
    private static JSONObject body(String script) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("JSON\\.parse\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(script);
        assertTrue(m.find());
        return new JSONObject((String) new org.json.JSONTokener(m.group(1)).nextValue());
    }

    @Test
    public void theAgentAsksForApprovalAndReadsOnlyTheApprovedSource() throws Exception {
        MainActivity a = synced();
        // The private agent and its "available" and "loaded" flags are set by reflection, so
        // message() is handled as if the agent had loaded.
        Field f = SourcesAdapter.class.getDeclaredField("agent");
        f.setAccessible(true);
        AgentExecutor agent = (AgentExecutor) f.get(null);
        for (String flag : new String[]{"available", "loaded"}) {
            Field b = AgentExecutor.class.getDeclaredField(flag);
            b.setAccessible(true);
            b.setBoolean(agent, true);
        }
        page.web.loadUrl("https://broadcast.example/app/bridge");
        Method message = AgentExecutor.class.getDeclaredMethod("message", JSONObject.class);
        message.setAccessible(true);
        // An approve request for a playlist import opens the consent panel; the ownership box must
        // be ticked before Approve, and the reply carries the permit.
        message.invoke(agent, new JSONObject("{\"op\":\"approve\",\"id\":\"1\",\"args\":{\"tool\":\"seldalin_import_source\","
                + "\"kind\":\"playlist\",\"url\":\"http://mysource.example/list.m3u\"}}"));
        assertTrue(text(a.panel, "Import your source?").isShown());
        host.tap("I own or have the right");
        host.tap("Approve");
        String approved = page.ran("receive(", true);
        String permit = new JSONObject(approved.substring(approved.indexOf('(') + 1, approved.lastIndexOf(')')))
                .getJSONObject("data").getString("permit");
        // The same permit for a different URL gets ok:false; for the approved URL the playlist
        // comes back as chunk 0 of 1.
        message.invoke(agent, new JSONObject().put("op", "read").put("id", "2").put("args",
                new JSONObject().put("url", "http://mysource.example/other.m3u").put("permit", permit)));
        assertTrue(page.ran("\"id\":\"2\",\"ok\":false"));
        message.invoke(agent, new JSONObject().put("op", "read").put("id", "3").put("args",
                new JSONObject().put("url", "http://mysource.example/list.m3u").put("permit", permit)));
        host.until(() -> page.ran("#EXTM3U"), 5000);
        assertTrue(page.ran("\"id\":\"3\",\"index\":0,\"total\":1"));
    }

    @Test
    public void thePagesPlayMessageOpensTheNativePlayerOverIt() throws Exception {
        phone().launch();
        PhoneActivity p = (PhoneActivity) host.front();
        List<String> replies = new ArrayList<>();
        // A hello from the portal origin is answered with JsCalls.helloReply(27, true).
        p.handleBridgeMessage("{\"type\":\"hello\"}", "https://portal.example", true, replies::add);
        assertEquals(JsCalls.helloReply(27, true), replies.get(0));
        // The same play message is ignored from another origin and shows the player only from the
        // portal origin.
        p.handleBridgeMessage("{\"type\":\"play\",\"id\":101,\"title\":\"Lime News\",\"kind\":\"hls\","
                + "\"urls\":[\"https://media.example/live/ch101/index.m3u8\"]}", "https://evil.example", true, replies::add);
        assertEquals(View.GONE, p.playerView.getVisibility());
        p.handleBridgeMessage("{\"type\":\"play\",\"id\":101,\"title\":\"Lime News\",\"kind\":\"hls\","
                + "\"urls\":[\"https://media.example/live/ch101/index.m3u8\"]}", "https://portal.example", true, replies::add);
        assertEquals(View.VISIBLE, p.playerView.getVisibility());
        // Playing is taken to have started once the overlay is up, the title text is filled and
        // the status OSD is hidden.
        host.until(() -> p.isOverlayVisible() && !text(p.playerView, "Lime News").getText().toString().isEmpty()
                && !p.osdStatus.isShown(), 15_000);
        p.handleBridgeMessage("{\"type\":\"stop\"}", "https://portal.example", true, replies::add);
        assertFalse(p.isOverlayVisible());
    }
}
