/*
 * Runs both sides of a device-to-device unlock for a TV app. Ask requests a key from another
 * device, and Answer lets this device approve someone else's request. Both talk to the server only
 * through Net, to the local account store through Vault and to time through Clock, and every
 * result arrives in a Reply callback, so progress lives in mutable fields that each callback
 * checks first. Ask creates a request, polls it, reveals its nonce once a handshake appears, shows
 * the matching number, then claims and opens the key and hands it to the vault. Answer reads the
 * pending list, posts or loads a handshake, builds a three-number prompt, and sends the sealed
 * recovery text only when the picked number matches the session's.
 */
package com.seldalin.tv;

final class UnlockFlow {
    /* Optional hook for failure diagnostics. Only where it failed and the
       exception class are reported, never a message. */
    static volatile java.util.function.Consumer<String> DIAG = s -> {};
    /**
     * Builds a line such as "unlock ask start failed: java.lang.IllegalStateException". Any
     * RuntimeException thrown by the consumer is swallowed, so a faulty hook cannot break the flow
     * that reported the failure.
     */
    static void diag(String where, Throwable error) {
        try {
            DIAG.accept(where + " failed: "
                + (error == null ? "null" : error.getClass().getName()));
        } catch (RuntimeException ignored) {}
    }

    /**
     * Version codes returned by detect and read by legacyPairingAllowed.
     */
    static final int UNKNOWN = 0, OLD = 1, V2 = 2;
    /**
     * Ten minutes, 600000 ms. Ask uses it as the wait before giving up, and Answer uses it for a
     * prompt's expiry, counted from when the request was first seen.
     */
    static final long LIFETIME_MS = 10 * 60 * 1000L;
    static final String REQUESTS = "/v1/account/unlock/requests";

    /* Six digits shown as two groups of three; anything else shows nothing. */
    static String spaced(String code) {
        // For example "123456" becomes "123 456", while null, "12345" and "1234567" all give "".
        if (code == null || code.length() != 6) return "";
        return code.substring(0, 3) + " " + code.substring(3);
    }

    /* Runs one bridge call in the page and posts its status and body back
       under the given request number. */
    static String pageScript(int req, String call) {
        // If the awaited bridge call throws, r keeps status 0 and an empty body, so the native
        // side always gets one result message per request number. status|0 forces an integer, and
        // the body is sent as a JSON string, not an object.
        return "(async()=>{let r={status:0,body:{}};try{r=await window.SeldaLinNativeUnlock." + call
            + ";}catch(e){}SeldaLinNative.postMessage(JSON.stringify({type:'result',req:" + req
            + ",status:r.status|0,body:JSON.stringify(r.body||{})}));})();";
    }

    /* Bridge calls with every argument quoted: http(method, path, body) and
       adopt(vaultKey, email). */
    static String httpCall(String method, String path, org.json.JSONObject body) {
        // A null body becomes the JavaScript literal null. Otherwise the JSON text is quoted as a
        // string and parsed in the page, so its content is never spliced in as code. For example
        // httpCall("GET", "/a", null) yields http(<quoted GET>,<quoted /a>,null).
        return "http(" + JsCalls.quote(method) + ","
            + JsCalls.quote(path) + ","
            + (body == null ? "null" : "JSON.parse("
                + JsCalls.quote(body.toString()) + ")") + ")";
    }

    /**
     * Both values go through JsCalls.quote, so they reach the page as string literals.
     */
    static String adoptCall(String vaultKey, String email) {
        return "adopt(" + JsCalls.quote(vaultKey) + "," + JsCalls.quote(email) + ")";
    }

    static int detect(int responded, int missedKey) {
        // Passes listedOld as false, so here a 404 gives UNKNOWN, never OLD.
        return detect(responded, missedKey, false);
    }

    /* V2 if already known, or if the probe answered 200, 401 or 403. A 404
       counts as OLD only when this TV was told the server is old. */
    static int detect(int responded, int missedKey, boolean listedOld) {
        // A side already known to be V2 stays V2 whatever the probe returned.
        if (responded == V2) return V2;
        if (missedKey == 200 || missedKey == 401 || missedKey == 403) return V2;
        // For example detect(UNKNOWN, 404, true) gives OLD, detect(UNKNOWN, 404, false) gives
        // UNKNOWN, and detect(OLD, 500, true) gives UNKNOWN, because only a 404 can mean OLD.
        if (listedOld && missedKey == 404) return OLD;
        return UNKNOWN;
    }

    static boolean legacyPairingAllowed(int reportedVersion) {
        // Passes knownOld as false, so this overload returns false for every reported version.
        return legacyPairingAllowed(reportedVersion, false);
    }

    /* Legacy pairing only when the server is known to be old and reports OLD. */
    static boolean legacyPairingAllowed(int reportedVersion, boolean knownOld) {
        return knownOld && reportedVersion == OLD;
    }

    /** One pending request, shown to the person. */
    static final class Prompt {
        final String id, device, claimedName, place;
        final java.util.List<String> choices; // shuffled, contains the real one
        /**
         * An absolute time on the Clock's scale: Answer sets it to firstSeen plus LIFETIME_MS.
         */
        final long expiresAt;
        Prompt(String id, String device, String claimedName, String place,
               java.util.List<String> choices, long expiresAt) {
            this.id = id; this.device = device; this.claimedName = claimedName;
            this.place = place; this.choices = choices; this.expiresAt = expiresAt;
        }
    }

    /** Access to the local account vault. */
    interface Vault {
        /**
         * Answer reads "email" and "vaultKey" from the body, and needs status 200, a non-empty
         * email and a vaultKey that passes Unlock2.is43 before acting.
         */
        void keys(Reply reply);
        /**
         * Answer reads "recoveryText" and "email" from the reply and only seals the text when the
         * email matches the approver's, ignoring case.
         */
        void share(Reply reply);
        /**
         * Ask reads "email". A status of 0 is shown as OFFLINE and any other failure as
         * SIGNED_OUT.
         */
        void context(Reply reply);
        /**
         * Ask treats 200 as success and 409 as a key from a different account.
         */
        void adopt(String vaultKey, String email, Reply reply);
    }

    /**
     * Status 0 is taken as "could not reach the server" where the code tells that case apart.
     */
    interface Reply { void done(int status, org.json.JSONObject body); }
    interface Net {
        void call(String method, String path, org.json.JSONObject body, Reply reply);
    }
    /**
     * later runs the task after the delay. Every retry and poll in this file is scheduled through
     * it, never by sleeping.
     */
    interface Clock { long now(); void later(long ms, Runnable run); }

    // --------------------------------------------------------------------
    // Ask: request an unlock from another device, show the number, claim
    // the key once it is approved, hand the key to the vault.
    // --------------------------------------------------------------------

    static final class Ask {
        static final String EXPIRED = "This request ran out of time. Ask again"
            + " when your other device is in your hand.";
        static final String DENIED = "Your other device said no, or the number"
            + " did not match. Nothing was shared.";
        /** Set once the claimed key is being opened. */
        boolean reachedOpening;
        static final String CHANGED = "Handshake changed. Nothing was opened.";
        static final String OTHER_ACCOUNT = "That key belongs to a different"
            + " account. Nothing was changed.";
        static final String FAILED_OPEN = "Your sources could not be opened"
            + " on this TV. Nothing was changed. Ask again.";
        static final String SIGNED_OUT = "This TV was signed out. Nothing was"
            + " shared.";
        static final String OFFLINE = "Could not reach SeldaLin. Check the"
            + " TV\u2019s internet connection, then ask again.";
        static final String NOBODY = "Too many requests, or approvals are paused"
            + " on your account. Try again in an hour, or unlock on another"
            + " device.";

        /**
         * STARTING goes to WAITING once the request exists, then to NUMBER once the number is
         * revealed, then OPENING while the vault adopts the key, then DONE. FAILED can be entered
         * from any state before DONE, and DONE and FAILED are both final.
         */
        static final int STARTING = 0, WAITING = 1, NUMBER = 2, OPENING = 3,
            DONE = 4, FAILED = 5;

        int state = STARTING;
        /**
         * The number to show once revealed. fail clears it to null.
         */
        String number;
        String message = "";
        /**
         * Set to creation time plus LIFETIME_MS. poll compares it with the clock, so the TV gives
         * up even if the server never reports expiry.
         */
        long expiresAt;
        /**
         * Filled from the creation response: at most the first four entries, each trimmed, blanks
         * skipped, and cut to 40 characters.
         */
        final java.util.List<String> asked = new java.util.ArrayList<>();

        private final Net net;
        private final Clock clock;
        private final Vault vault;
        private final String deviceName;
        private final Runnable changed;

        private String email, id, pairToken;
        private Unlock2.Requester requester;
        private Unlock2.Session session;
        /**
         * stopped is set only by cancel and makes every pending callback return early. revealed
         * ensures the nonce is posted once per success. claiming stops a second claim while one is
         * in flight.
         */
        private boolean revealed, stopped, claiming;

        Ask(Net net, Clock clock, Vault vault, String deviceName, Runnable changed) {
            this.net = net; this.clock = clock; this.vault = vault;
            // A missing or blank name becomes "TV".
            this.deviceName = (deviceName == null || deviceName.trim().isEmpty())
                ? "TV" : deviceName.trim();
            this.changed = changed;
        }

        /**
         * False after cancel or in a final state. Callbacks check it so replies arriving late
         * change nothing.
         */
        boolean active() { return !stopped && state != DONE && state != FAILED; }

        void start() {
            // Each step runs in the previous step's callback: vault context, then request
            // creation, then polling. Nothing here blocks.
            vault.context((status, body) -> {
                if (stopped) return;
                email = body.optString("email");
                // optString gives "" for a missing email, so a 200 without an email still fails,
                // as SIGNED_OUT.
                if (status != 200 || email.isEmpty()) {
                    fail(status == 0 ? OFFLINE : SIGNED_OUT);
                    return;
                }
                org.json.JSONObject request = new org.json.JSONObject();
                try {
                    requester = Unlock2.requester(email);
                    // The request carries protocol 2, the requester's commitment and public key,
                    // and the device name cut to 80 characters.
                    request.put("protocol", 2).put("commitment", requester.commitment)
                        .put("requester_public_key", requester.publicKey)
                        .put("requester_name", deviceName.length() > 80
                            ? deviceName.substring(0, 80) : deviceName);
                } catch (Exception e) { diag("unlock ask start", e); fail(FAILED_OPEN); return; }
                net.call("POST", "/v1/account/unlock/requests", request, (rc, b) -> {
                    if (stopped) return;
                    id = b.optString("id");
                    pairToken = b.optString("pair_token");
                    // All three checks must pass: status 201, an id of 8 to 64 letters, digits,
                    // "_" or "-", and a pair token of at least 32 characters. The id is later
                    // placed in URL paths.
                    if (rc != 201 || !id.matches("[A-Za-z0-9_-]{8,64}")
                            || pairToken.length() < 32) {
                        // 0 gives OFFLINE, 401 SIGNED_OUT, 429 or 409 NOBODY, and any other code
                        // FAILED_OPEN.
                        fail(rc == 0 ? OFFLINE : rc == 401 ? SIGNED_OUT
                            : rc == 429 || rc == 409 ? NOBODY : FAILED_OPEN);
                        return;
                    }
                    org.json.JSONArray a = b.optJSONArray("asked");
                    for (int i = 0; a != null && i < a.length() && i < 4; i++) {
                        String what = a.optString(i).trim();
                        if (!what.isEmpty()) {
                            asked.add(what.length() > 40 ? what.substring(0, 40) : what);
                        }
                    }
                    expiresAt = clock.now() + LIFETIME_MS;
                    state = WAITING;
                    changed.run();
                    // The first poll comes one second after the request is accepted.
                    clock.later(1000L, this::poll);
                });
            });
        }

        private void poll() {
            // Once OPENING, polling stops for good, because the claim callback owns the flow from
            // then on.
            if (!active() || state == OPENING) return;
            if (clock.now() >= expiresAt) { fail(EXPIRED); return; }
            net.call("GET", "/v1/account/unlock/requests/" + id, null, this::onPoll);
        }

        // A 401, 403 or 404 means the request is gone or this TV is signed
        // out, and no amount of polling changes that.
        private void onPoll(int rc, org.json.JSONObject b) {
            if (!active() || state == OPENING) return;
            if (rc == 401 || rc == 403 || rc == 404) {
                fail(rc == 404 ? EXPIRED : SIGNED_OUT);
                return;
            }
            // Other failures, including 0 for no connection, retry after two seconds, so a flaky
            // network only slows polling until expiresAt passes.
            if (rc != 200) { clock.later(2000L, this::poll); return; }

            String status = b.optString("status");
            // Terminal states end the request.
            if ("denied".equals(status)) { fail(DENIED); return; }
            if ("cancelled".equals(status) || "expired".equals(status)) {
                fail(EXPIRED);
                return;
            }

            String hid = b.optString("handshake_id");
            // The handshake fields are read on every poll that has them, so finishing the session
            // runs each time. A second result is destroyed so only the first session's number is
            // ever used.
            if (!hid.isEmpty()) {
                // Only the first session is kept; any later one is destroyed.
                Unlock2.Peer offer = new Unlock2.Peer(hid,
                    b.optString("approver_public_key"),
                    b.optString("approver_nonce"));
                try {
                    Unlock2.Session next = Unlock2.requesterFinish(email, id,
                        requester, offer);
                    if (session == null) {
                        session = next;
                    } else {
                        next.destroy();
                    }
                } catch (Unlock2.Refused refused) {
                    // A Refused from the handshake denies the request on the server, not just
                    // locally.
                    refuse();
                    return;
                } catch (RuntimeException e) { diag("unlock ask handshake", e);
                    fail(CHANGED);
                    return;
                }

                // The reveal is posted once. A non-200 reply other than 409 clears revealed, so
                // the next poll posts it again.
                if (!revealed) {
                    revealed = true;
                    org.json.JSONObject body = new org.json.JSONObject();
                    try {
                        body.put("handshake_id", offer.handshakeId)
                            .put("requester_nonce", requester.nonce);
                    } catch (Exception ignored) {}
                    net.call("POST", "/v1/account/unlock/requests/" + id
                        + "/reveal", body, (rc2, b2) -> {
                        if (!active()) return;
                        if (rc2 == 409) { fail(EXPIRED); return; }
                        if (rc2 != 200) { revealed = false; return; } // retry quietly
                        // The number is shown only from WAITING, so a late reveal reply cannot
                        // move the screen back from OPENING or a final state.
                        if (state == WAITING) {
                            number = session.sas;
                            state = NUMBER;
                            changed.run();
                        }
                    });
                }
            }

            // A claim starts only once the server says approved and a session exists. Any other
            // case, including a claim already in flight, polls again in a second.
            if ("approved".equals(status) && session != null && !claiming) {
                claim();
            } else {
                clock.later(1000L, this::poll);
            }
        }

        private void claim() {
            // Cleared when the claim reply arrives, before it is judged, so a reply that is not
            // yet approved falls back to polling and may claim again.
            claiming = true;
            org.json.JSONObject body = new org.json.JSONObject();
            try { body.put("pair_token", pairToken); } catch (Exception ignored) {}
            net.call("POST", "/v1/pairing/claim", body, (rc, b) -> {
                if (!active()) return;
                claiming = false;
                if (rc == 401 || rc == 404) {
                    fail(rc == 401 ? SIGNED_OUT : EXPIRED);
                    return;
                }
                // A 200 that is not yet approved, or any other status such as 0 or 500, is treated
                // as "not ready" and polling resumes.
                if (rc != 200 || !"approved".equals(b.optString("status"))) {
                    clock.later(1000L, this::poll);
                    return;
                }

                String capsule;
                try {
                    Unlock2.Peer offer = requester.peer;
                    // The handshake id and the approver key must match what
                    // was revealed before anything is opened.
                    if (!offer.handshakeId.equals(b.optString("handshake_id"))
                            || !Unlock2.point(offer.approverPublicKey)
                                .equals(Unlock2.point(b.optString("approver_public_key")))) {
                        throw new Unlock2.Refused(CHANGED);
                    }
                    // Only Unlock2.Refused is caught here; it becomes CHANGED and nothing is
                    // handed to the vault.
                    byte[] key = Unlock2.open(session, Unlock2.unb64(b.optString("nonce_b64")),
                        Unlock2.unb64(b.optString("ciphertext_b64")));
                    capsule = new String(key, java.nio.charset.StandardCharsets.UTF_8);
                    // The decoded bytes are zeroed once copied into the string, so the array does
                    // not keep the key.
                    java.util.Arrays.fill(key, (byte) 0);
                } catch (Unlock2.Refused e) {
                    fail(CHANGED);
                    return;
                }

                state = OPENING;
                reachedOpening = true;
                changed.run();
                // This callback checks only stopped, not active, because OPENING is not final and
                // cancel no longer denies the request at this stage.
                vault.adopt(capsule, email, (adopt, out) -> {
                    if (stopped) return;
                    // On success finish runs before listeners are told, so the session and pair
                    // token are already dropped.
                    if (adopt == 200) {
                        state = DONE;
                        finish();
                        changed.run();
                    } else {
                        // 409 gives OTHER_ACCOUNT, and any other non-200 status gives FAILED_OPEN.
                        fail(adopt == 409 ? OTHER_ACCOUNT : FAILED_OPEN);
                    }
                });
            });
        }

        private void refuse() {
            // Deny the request on the server, then zero whatever we have.
            net.call("POST", "/v1/account/unlock/requests/" + id + "/deny",
                new org.json.JSONObject(), (rc, b) -> {});
            fail(CHANGED);
        }

        private void fail(String why) {
            // Repeat calls keep the first message, so an earlier and more specific reason is not
            // overwritten.
            if (state == DONE || state == FAILED) return;
            state = FAILED;
            message = why;
            number = null;
            finish();
            changed.run();
        }

        private void finish() {
            // Destroying the session before dropping the reference lets it clear its secrets.
            // finish runs on success, failure and cancel alike.
            if (session != null) session.destroy();
            session = null;
            requester = null;
            pairToken = null;
        }

        /** Back out, denying the request unless it is already being opened. */
        void cancel() {
            if (stopped) return;
            // Computed before stopped is set, because active() reads stopped. Nothing is denied
            // once OPENING, since the key has already been claimed then.
            boolean deny = active() && id != null && state != OPENING;
            stopped = true;
            if (deny) {
                net.call("POST", "/v1/account/unlock/requests/" + id + "/deny",
                    new org.json.JSONObject(), (rc, b) -> {});
            }
            // listeners are not told here, unlike fail.
            finish();
        }
    }

    // --------------------------------------------------------------------
    // Answer: the picker - one prompt at a time.
    // --------------------------------------------------------------------

    static final class Answer {
        /**
         * A snoozed request is skipped by check for one minute after later().
         */
        static final long SNOOZE_MS = 60_000;
        static final String ALLOWED = "Allowed. %s is opening your sources now.";
        static final String WRONG = "That number did not match, so the"
            + " request was stopped. Nothing was shared.";
        static final String STOPPED = "Stopped. That device was not let in and"
            + " nothing was shared.";
        static final String ENDED = "This request ended. Nothing was shared.";
        static final String FAILED = "That did not work. Nothing was shared.";
        static final String CHANGED = "Handshake changed. Nothing was shared.";

        private final Net net;
        private final Clock clock;
        private final Vault vault;
        private final Listener listener;
        private final java.security.SecureRandom random = new java.security.SecureRandom();

        /**
         * Per-request state kept across reads so the handshake, session and prompt are built once
         * and any change to the request can be spotted.
         */
        private static final class Seen {
            /**
             * firstSeen sets the prompt's expiry. writes counts handshake posts, and a fourth
             * attempt refuses the request.
             */
            long firstSeen; int writes;
            /** The request as first seen; any later change refuses it. */
            Unlock2.Request original;
            Unlock2.Approver approver; Unlock2.Bundle bundle;
            Unlock2.Session session;
            Prompt prompt;
            /**
             * Once set, check skips the request for as long as this entry is kept.
             */
            boolean refused;
        }

        private Prompt showing; // on screen
        /**
         * busy covers one read-and-step round, deciding covers a pick or notMe in flight, and
         * listedAny records whether the last good read listed anything.
         */
        private boolean busy, deciding, listedAny;
        /**
         * Keyed by request id. step clears the whole map once it holds more than 32 entries,
         * before adding a new one.
         */
        private final java.util.Map<String, Seen> seen = new java.util.HashMap<>();
        private final java.util.Map<String, Long> snoozed = new java.util.HashMap<>();

        interface Listener {
            /** null clears the prompt. */
            void prompt(Prompt prompt);
            void result(String message, boolean reload);
        }

        Answer(Net net, Clock clock, Vault vault, Listener listener) {
            this.net = net; this.clock = clock; this.vault = vault;
            this.listener = listener;
        }

        Prompt showing() { return showing; }
        /**
         * Stays true while the server still lists requests, even if every one is refused or
         * snoozed.
         */
        boolean active() { return busy || deciding || showing != null || listedAny; }

        void check() {
            // Only one read at a time, and none while a decision is pending. Each path below
            // clears busy before another round can start.
            if (busy || deciding) return;
            busy = true;
            net.call("GET", "/v1/account/unlock/requests", null, (rc, b) -> {
                // On any non-200 status arr is null, which also sets listedAny to false.
                org.json.JSONArray arr = rc == 200 ? b.optJSONArray("requests") : null;
                listedAny = arr != null && arr.length() > 0;
                if (arr == null) {
                    busy = false;
                    // A dead account stops asking. Other errors may be retried.
                    if (rc == 401 || rc == 403 || rc == 404) close();
                    return;
                }

                org.json.JSONObject pick = null;
                boolean stillHere = false;
                // Only the first three listed requests are looked at. The first that is neither
                // refused nor still snoozed becomes the pick; for example if entry 0 was refused
                // and entry 1 is snoozed, entry 2 is picked.
                for (int i = 0; i < arr.length() && i < 3; i++) {
                    org.json.JSONObject candidate = arr.optJSONObject(i);
                    if (candidate == null) continue;
                    String ci = candidate.optString("id");
                    if (showing != null && showing.id.equals(ci)) stillHere = true;
                    Seen s = seen.get(ci);
                    if (s != null && s.refused) continue;
                    Long later = snoozed.get(ci);
                    if (later != null && later > clock.now()) continue;
                    if (pick == null) pick = candidate;
                }

                // The one on screen has left the listing, so the screen goes
                // with it.
                if (showing != null && !stillHere) close();

                // While one prompt is on screen, a different pick is left alone. The same pick
                // goes through step again so its stored state is re-checked against the listing.
                if (pick == null || showing != null && !showing.id.equals(pick.optString("id"))) {
                    busy = false;
                    return;
                }
                step(pick);
            });
        }

        private void step(org.json.JSONObject r) {
            String rid = r.optString("id");
            // Built on every read and compared with the copy stored at first sight, so a changed
            // protocol, commitment or public key refuses the request.
            Unlock2.Request offer = new Unlock2.Request(rid, r.optInt("protocol"),
                r.optString("commitment"), r.optString("requester_public_key"));
            Seen s = seen.get(rid);
            if (s == null) {
                // Only well-formed ids are tracked.
                if (!rid.matches("[A-Za-z0-9_-]{8,64}")) {
                    busy = false;
                    return;
                }
                s = new Seen();
                s.original = offer;
                s.firstSeen = clock.now();
                // Clearing the whole map also forgets refusals, so a forgotten request can be
                // taken up again as new.
                if (seen.size() > 32) seen.clear();
                seen.put(rid, s);
            } else if (!s.original.same(offer)) {
                // The request changed since it was first seen.
                refuse(s, rid);
                return;
            }
            // A final copy so the lambda below can use it.
            final Seen seenCopy = s;

            vault.keys((rc, k) -> {
                String email = k.optString("email");
                String vaultKey = k.optString("vaultKey");
                if (rc != 200 || email.isEmpty() || !Unlock2.is43(vaultKey)) {
                    // busy is cleared first so a later check can run again. close only touches the
                    // screen when a prompt is showing.
                    busy = false; // vault cannot approve now; the next read retries
                    close();
                    return;
                }

                try {
                    String hid = r.optString("handshake_id");
                    if (hid.isEmpty()) {
                        // No handshake stored yet: post ours, at most three times.
                        if (++seenCopy.writes > 3) {
                            throw new Unlock2.Refused(CHANGED);
                        }
                        Unlock2.Bundle share = Unlock2.shareCapsule(
                            Unlock2.approver(email, seenCopy.original), vaultKey);
                        org.json.JSONObject body = new org.json.JSONObject()
                            .put("handshake_id", share.handshakeId)
                            .put("approver_nonce", share.approverNonce)
                            .put("approver_public_key", share.approverPublicKey)
                            .put("capsule_nonce_b64", share.capsuleNonce)
                            .put("capsule_ciphertext_b64", share.capsuleCiphertext);
                        net.call("POST", "/v1/account/unlock/requests/" + rid
                            + "/handshake", body, (rc2, b2) -> {
                            // Both 200 and 409 re-read the list after 250 ms to load whichever
                            // handshake is now stored. Any other status only clears busy, leaving
                            // the retry to the next check.
                            busy = false; // 200 ours, or 409 theirs: same retry
                            if (rc2 == 200 || rc2 == 409) clock.later(250, this::check);
                        });
                        return;
                    }

                    Unlock2.Bundle offer2 = new Unlock2.Bundle(hid,
                        r.optString("approver_nonce"),
                        r.optString("approver_public_key"),
                        r.optString("capsule_nonce_b64"),
                        r.optString("capsule_ciphertext_b64"));
                    // Refused if the handshake served now differs from the one first loaded for
                    // this request.
                    if (seenCopy.bundle != null && !seenCopy.bundle.same(offer2)) {
                        // The stored handshake must not change once loaded.
                        throw new Unlock2.Refused(CHANGED);
                    }
                    // The capsule is loaded once per request. Later reads only compare the bundle
                    // against the stored one.
                    if (seenCopy.approver == null) {
                        seenCopy.approver = Unlock2.loadCapsule(email,
                            seenCopy.original, offer2, vaultKey);
                        seenCopy.bundle = offer2;
                    }

                    // The session needs the requester's revealed nonce, so
                    // wait for it.
                    String nonce = r.optString("requester_nonce");
                    // Returns without a prompt. A later check tries again once the nonce is
                    // present.
                    if (nonce.isEmpty()) { busy = false; return; }
                    if (seenCopy.session == null) {
                        seenCopy.session = Unlock2.approverFinish(seenCopy.approver, nonce);
                    }

                    if (seenCopy.prompt == null) {
                        // Texts from the request are cleaned and bounded (device 60, claimed name
                        // 80, place 120 characters) before display. The prompt is built once and
                        // reused on later reads.
                        seenCopy.prompt = new Prompt(rid,
                            clean(r.optString("device"), 60),
                            clean(r.optString("claimed_name"), 80),
                            clean(r.optString("place"), 120),
                            choices(seenCopy.session.sas, r.optJSONArray("choices")),
                            seenCopy.firstSeen + LIFETIME_MS);
                    }
                    busy = false;
                    // Only fills an empty screen. A prompt already showing is never replaced here.
                    if (showing == null) {
                        showing = seenCopy.prompt;
                        listener.prompt(showing);
                    }
                } catch (Unlock2.Refused e) {
                    refuse(seenCopy, rid);
                } catch (Exception e) { diag("unlock answer", e); busy = false; }
            });
        }

        /** A request that changed underneath us is never answered. */
        private void refuse(Seen s, String rid) {
            s.refused = true;
            wipe(s);
            busy = false;
            // The listener hears CHANGED only when the refused request is the one on screen.
            if (showing != null && showing.id.equals(rid)) {
                showing = null;
                listener.result(CHANGED, false);
            }
        }

        private static void wipe(Seen s) {
            if (s.session != null) s.session.destroy();
            s.session = null;
            // The approver and prompt are dropped so nothing from this request can be shown or
            // used again. bundle and original stay for later comparisons.
            s.approver = null;
            s.prompt = null;
        }

        // Replace control characters and bound the length of text taken
        // from a request.
        private static String clean(String in, int max) {
            StringBuilder out = new StringBuilder();
            // Length is bounded before trimming, so the result can be shorter than max. For
            // example "a\tb" with max 60 gives "a b", and a tab or newline at either end is
            // trimmed away.
            for (int i = 0; i < in.length() && out.length() < max; i++) {
                char c = in.charAt(i);
                if (c < 0x20 || c == 0x7f) c = ' ';
                out.append(c);
            }
            return out.toString().trim();
        }

        // The real number plus decoys from the request, topped up with
        // random ones, shuffled.
        private java.util.List<String> choices(String sas, org.json.JSONArray wire) {
            java.util.List<String> out = new java.util.ArrayList<>();
            out.add(sas);
            // Decoys sent with the request are taken first, and only those that pass usable, until
            // there are three numbers in all.
            for (int i = 0; wire != null && i < wire.length() && out.size() < 3; i++) {
                String d = wire.optString(i);
                if (usable(d, out)) out.add(d);
            }
            while (out.size() < 3) {
                // Six digits padded with zeros, for example 4821 becomes "004821". The loop draws
                // until two usable decoys exist.
                String d = String.format(java.util.Locale.ROOT, "%06d",
                    random.nextInt(1000000));
                if (usable(d, out)) out.add(d);
            }
            // The SecureRandom shuffle places the real number at any of the three positions.
            java.util.Collections.shuffle(out, random);
            return java.util.Collections.unmodifiableList(out);
        }

        // Six digits sharing neither half with any number already chosen.
        private static boolean usable(String d, java.util.List<String> chosen) {
            if (d == null || !d.matches("\\d{6}")) return false;
            // For example with "123456" already chosen, "123999" fails on the first half and
            // "999456" on the second, while "789012" is accepted.
            for (String e : chosen) if (e.equals(d) || e.regionMatches(0, d, 0, 3)
                || e.regionMatches(3, d, 3, 3)) return false;
            return true;
        }

        void pick(String digits) {
            Prompt p = showing;
            Seen s = p == null ? null : seen.get(p.id);
            // Ignored without a shown prompt that has a session, or while a decision is in flight.
            // deciding stays set until done runs.
            if (p == null || s == null || s.session == null || deciding) return;
            deciding = true;
            // A wrong or null pick refuses and wipes locally before the deny is sent. The reply,
            // whatever its status, reports WRONG.
            if (digits == null || !digits.equals(s.session.sas)) {
                // A wrong number stops the request.
                s.refused = true;
                wipe(s);
                net.call("POST", "/v1/account/unlock/requests/" + p.id + "/deny",
                    new org.json.JSONObject(), (rc, b2) -> done(WRONG, false));
                return;
            }

            Seen sc = s;
            vault.share((rc, out) -> {
                String recovery = out.optString("recoveryText");
                // The recovery text is sealed only for the account that approved: the vault's
                // email must equal the approver's, ignoring case.
                if (rc != 200 || recovery.isEmpty()
                        || !sc.approver.email.equalsIgnoreCase(out.optString("email"))) {
                    done(FAILED, false);
                    return;
                }
                org.json.JSONObject body = new org.json.JSONObject();
                try {
                    // A fresh 12-byte nonce for each seal, sent alongside the ciphertext.
                    byte[] nonce = Unlock2.randomBytes(12);
                    byte[] ciphertext = Unlock2.seal(sc.session, digits, recovery, nonce);
                    body.put("handshake_id", sc.approver.handshakeId)
                        .put("nonce_b64", Unlock2.b64(nonce))
                        .put("ciphertext_b64", Unlock2.b64(ciphertext));
                } catch (Exception e) { diag("unlock answer seal", e); done(FAILED, false); return; }
                net.call("POST", "/v1/account/unlock/requests/" + p.id + "/approve", body, (rc2, b2) -> {
                    // Refused and wiped whatever the reply, so a request approved or failed here
                    // is not shown again.
                    sc.refused = true;
                    wipe(sc);
                    if (rc2 == 200) {
                        // Shows the device name, or "That device" when it was empty after
                        // cleaning. reload is true only on success.
                        done(String.format(ALLOWED,
                            p.device.isEmpty() ? "That device" : p.device), true);
                    } else {
                        done(rc2 == 409 ? ENDED : FAILED, false);
                    }
                });
            });
        }

        void notMe() {
            Prompt p = showing;
            if (p == null || deciding) return;
            deciding = true;
            Seen s = seen.get(p.id);
            // Marked refused locally before the deny is sent, so a failed deny still keeps the
            // request off screen.
            if (s != null) {
                s.refused = true;
                wipe(s);
            }
            net.call("POST", "/v1/account/unlock/requests/" + p.id + "/deny",
                new org.json.JSONObject(), (rc, b) ->
                    done(rc == 204 || rc == 200 ? STOPPED : FAILED, false));
        }

        void later() {
            Prompt p = showing;
            if (p == null || deciding) return;
            // Sets no refusal, so the request returns after SNOOZE_MS if still listed. The
            // listener is not called here.
            snoozed.put(p.id, clock.now() + SNOOZE_MS);
            showing = null;
        }

        private void done(String message, boolean reload) {
            // Ends any decision. Every path of pick and notMe finishes here.
            deciding = false;
            showing = null;
            listener.result(message, reload);
        }

        private void close() {
            // Tells the listener only when a prompt was on screen, so repeated calls notify once.
            if (showing == null) return;
            showing = null;
            listener.prompt(null);
        }

        /** Forget every request and wipe their sessions. */
        void reset() {
            // Each session is destroyed before the map is dropped, and snoozes are forgotten too.
            for (Seen s : seen.values()) wipe(s);
            seen.clear();
            snoozed.clear();
            showing = null;
            busy = false;
            deciding = false;
        }
    }

    /**
     * Only static members and nested classes are used, so no instance is made.
     */
    private UnlockFlow() {}
}
