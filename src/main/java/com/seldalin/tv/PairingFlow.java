/*
 * Runs the TV side of pairing as a chain of network callbacks: start registers a fresh requester
 * key and commitment, poll reschedules itself each second and checks every status reply against
 * the start response and the first handshake snapshot, reveal sends the requester nonce so the
 * shown number becomes the session's short code, collect decrypts the approved bundle, and
 * activate posts its session token. Each callback returns early once stopped is set, and fail and
 * complete both end through cancel, which clears the session and token before changed is notified.
 */
package com.seldalin.tv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

// Pairs this TV with another device: after a key exchange both show the same
// six digits, and the approved session token is delivered encrypted.
final class PairingFlow {
  static final String DOMAIN = "seldalin-sessionless-pairing-v2";
  final UnlockFlow.Net net;
  final UnlockFlow.Clock clock;
  final UnlockFlow.Vault vault;
  final Runnable changed;

  JSONObject start;
  Unlock2.Requester requester;
  Unlock2.Session session;
  /**
   * token is the pair token sent with each request; number starts as the server's six-digit code
   * and is replaced by the session's short code after reveal.
   */
  String token, number, snapshot, email;
  /**
   * Set ten minutes (600000 ms) after the start reply; poll and activate give up once the clock
   * reaches it.
   */
  long expiresAt;
  boolean stopped, done;
  String message = "";

  PairingFlow(UnlockFlow.Net net, UnlockFlow.Clock clock, UnlockFlow.Vault vault, Runnable changed) {
    this.net = net; this.clock = clock; this.vault = vault; this.changed = changed;
  }

  /**
   * Joins the request fields that must not change, with unlocked mapped to "vault" or "login";
   * requesterFinish takes this string, so the derived session is tied to these values.
   */
  static String binding(JSONObject status) {
    return Unlock2.stringify(Arrays.asList(
      "seldalin-pairing-v2", status.optString("email").toLowerCase(Locale.ROOT),
      status.optString("id"), status.optString("code"), status.optString("requester_name"),
      status.optString("created_at"), status.optString("expires_at"),
      status.optBoolean("unlocked") ? "vault" : "login"));
  }

  /**
   * Adds the approver's handshake fields to the binding; once a session exists, every later status
   * reply must yield the same string or pairing aborts.
   */
  static String snapshot(JSONObject status) {
    return Unlock2.stringify(Arrays.asList(
      status.optString("commitment"), status.optString("requester_public_key"),
      binding(status), status.optString("handshake_id"),
      status.optString("approver_public_key"), status.optString("approver_nonce")));
  }

  void start() {
    try {
      requester = Unlock2.requester(DOMAIN);
      net.call("POST", "/v1/pairing/v2/start", new JSONObject()
        .put("protocol", 2).put("requester_public_key", requester.publicKey)
        .put("commitment", requester.commitment).put("requester_name", "TV"), (status, data) -> {
          if (stopped) return;
          // A usable start reply needs status 201, protocol 2, a six-digit code and a pair token
          // of at least 32 characters.
          if (status != 201 || data.optInt("protocol") != 2 || !data.optString("code").matches("[0-9]{6}") ||
              data.optString("pair_token").length() < 32)
            fail("Secure pairing is unavailable. Update SeldaLin or try again.");
          else {
            start = data; token = data.optString("pair_token"); number = data.optString("code");
            expiresAt = clock.now() + 600000; changed.run(); clock.later(1000, this::poll);
          }
        });
    } catch (Exception error) { UnlockFlow.diag("pairing start", error); fail("Handshake changed. Nothing was opened."); }
  }

  /**
   * Builds a new object on each call, so reveal can add its own fields without touching other
   * requests.
   */
  JSONObject tokenBody() { JSONObject body = new JSONObject(); try { body.put("pair_token", token); } catch (Exception ignored) { } return body; }

  void poll() {
    if (stopped) return;
    // Checked before each status request, so polling stops at the deadline even while the server
    // keeps answering.
    if (clock.now() >= expiresAt) { fail("This request ran out of time. Ask again when your other device is in your hand."); return; }
    net.call("POST", "/v1/pairing/v2/status", tokenBody(), (status, data) -> {
      if (stopped) return;
      if (status != 200) fail(status == 404 ? "This request ran out of time. Ask again when your other device is in your hand."
        : "Could not reach SeldaLin. Check the TV\u2019s internet connection, then ask again.");
      else try {
        // The server must echo back exactly the key and commitment this requester sent.
        if (data.optInt("protocol") != 2 || !requester.publicKey.equals(data.optString("requester_public_key")) ||
            !requester.commitment.equals(data.optString("commitment"))) throw new Exception();
        // These fields must stay as the start response gave them.
        for (String key : new String[] { "id", "code", "requester_name", "created_at", "expires_at" })
          if (!start.optString(key).equals(data.optString(key))) throw new Exception();
        // A status marked unlocked is rejected on every poll.
        if (data.optBoolean("unlocked")) throw new Exception();
        if (!data.optString("handshake_id").isEmpty()) {
          // Only the first reply carrying a handshake id derives the session; polling then waits
          // for reveal to succeed, and the return keeps two poll chains from running.
          if (session == null) {
            email = data.optString("email");
            if (email.isEmpty()) throw new Exception();
            snapshot = snapshot(data);
            session = Unlock2.requesterFinish(DOMAIN, binding(data), requester, new Unlock2.Peer(
              data.optString("handshake_id"), data.optString("approver_public_key"),
              data.optString("approver_nonce")));
            net.call("POST", "/v1/pairing/v2/reveal", tokenBody()
              .put("handshake_id", data.optString("handshake_id"))
              .put("requester_nonce", requester.nonce), (revealStatus, ignored) -> {
                if (stopped) return;
                if (revealStatus != 200) fail("Handshake changed. Nothing was opened.");
                else { number = session.sas; changed.run(); clock.later(1000, this::poll); }
              });
            return;
          }
          // Any field that moved since the session was derived aborts the flow instead of
          // collecting.
          if (!snapshot.equals(snapshot(data))) throw new Exception();
          if ("approved".equals(data.optString("status"))) {
            collect(data.optBoolean("unlocked")); return;
          }
        }
        // Without a handshake yet, or while not yet approved, ask again in one second.
        clock.later(1000, this::poll);
      } catch (Exception error) { UnlockFlow.diag("pairing status", error); fail("Handshake changed. Nothing was opened."); }
    });
  }

  void collect(boolean unlocked) {
    net.call("POST", "/v1/pairing/v2/collect", tokenBody(), (status, data) -> {
      if (stopped) return;
      try {
        if (status != 200) throw new Exception();
        byte[] plaintext = Unlock2.open(session, Unlock2.unb64(data.optString("nonce_b64")),
          Unlock2.unb64(data.optString("ciphertext_b64")));
        JSONObject bundle;
        // The decrypted bytes are zeroed whether or not they parse as JSON.
        try { bundle = new JSONObject(new String(plaintext, StandardCharsets.UTF_8)); }
        finally { Arrays.fill(plaintext, (byte) 0); }
        // Only a login bundle for the same account, without recovery data, is accepted.
        if (unlocked || !email.equals(bundle.optString("email")) ||
            bundle.has("recovery")) throw new Exception();
        // Only the session token is forwarded; other bundle fields are not sent on.
        activate(new JSONObject().put("session_token", bundle.getString("session_token")), 0);
      } catch (Exception error) { UnlockFlow.diag("pairing collect", error); fail("Handshake changed. Nothing was opened."); }
    });
  }

  void activate(JSONObject input, int retry) {
    if (stopped) return;
    if (clock.now() >= expiresAt) { fail("This request ran out of time. Ask again when your other device is in your hand."); return; }
    net.call("POST", "/v1/pairing/v2/activate", input, (status, ignored) -> {
      if (stopped) return;
      if (status == 200) complete();
      else if ((status == 0 || status == 429 || status == 503) && retry < 2) clock.later((retry + 1) * 1000L, () -> activate(input, retry + 1));
      else fail("Handshake changed. Nothing was opened.");
    });
  }

  void complete() { done = true; cancel(); changed.run(); }
  void fail(String text) { message = text; cancel(); changed.run(); }
  void cancel() {
    // The server is told to cancel only while a token exists and pairing is neither stopped nor
    // done; complete sets done first, so a finished pairing sends no cancel.
    if (!stopped && !done && token != null) net.call("POST", "/v1/pairing/v2/cancel", tokenBody(), (status, ignored) -> { });
    stopped = true; if (session != null) session.destroy(); session = null; requester = null; token = null;
  }
}
