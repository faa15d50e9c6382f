/*
 * Implements a two-party handshake in which a requester and an approver each hold a P-256 key,
 * agree an ECDH secret, and derive from it a six-digit matching number and an AES-GCM envelope key
 * bound to a canonical transcript. The requester first sends a commitment hash over the email, its
 * public key and a secret nonce (requester). The approver validates the request and makes its own
 * key pair (approver); requesterFinish and approverFinish then both reach derive, the approver
 * side only after the revealed nonce matches the commitment. seal encrypts the passcode only when
 * the typed digits match, and open decrypts it. shareCapsule and loadCapsule wrap the approver's
 * temporary private key under a vault-derived key so another holder of that vault key can continue
 * as the approver.
 */
package com.seldalin.tv;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Requester and approver cryptography of the v2 unlock protocol. */
final class Unlock2 {
    /**
     * Incoming request as the approver sees it: request id, protocol number, the requester's
     * commitment and its public JWK text.
     */
    static final class Request {
        final String id;
        final int protocol;
        final String commitment;
        final String requesterPublicKey;

        Request(String i, int p, String c, String k) {
            id = i;
            protocol = p;
            commitment = c;
            requesterPublicKey = k;
        }

        /**
         * Field-by-field equality over all four values; a null argument gives false.
         */
        boolean same(Request r) {
            return r != null && id.equals(r.id) && protocol == r.protocol
                    && commitment.equals(r.commitment) && requesterPublicKey.equals(r.requesterPublicKey);
        }
    }

    /**
     * The approver's reply as the requester sees it; requesterFinish stores the first one it
     * accepts and compares later ones with same.
     */
    static final class Peer {
        final String handshakeId;
        final String approverPublicKey;
        final String approverNonce;
        Peer(String id, String key, String nonce) { handshakeId = id; approverPublicKey = key; approverNonce = nonce; }
        boolean same(Peer p) {
            return p != null && handshakeId.equals(p.handshakeId) && approverPublicKey.equals(p.approverPublicKey)
                    && approverNonce.equals(p.approverNonce);
        }
    }

    /** Matching number and envelope key derived from a completed handshake. */
    static final class Session {
        /**
         * Six zero-padded decimal digits that both sides display and that seal compares with what
         * the user typed.
         */
        final String sas;
        /**
         * 32-byte AES key used by seal and open; destroy clears it.
         */
        private final byte[] key;
        /**
         * The serialized transcript bytes, passed as AES-GCM associated data so a ciphertext opens
         * only under the same transcript.
         */
        private final byte[] aad;
        Session(String d, byte[] k, byte[] a) { sas = d; key = k; aad = a; }
        /**
         * Clears only the envelope key in place; sas and aad are left untouched.
         */
        void destroy() {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Requester-side state built by requester(): key pair, its public JWK, the nonce held back
     * until the approver replies, and the commitment sent first.
     */
    static final class Requester {
        final KeyPair keys;
        final String publicKey;
        final String nonce;
        final String commitment;
        /**
         * Null until requesterFinish accepts a reply; after that any differing Peer is refused.
         */
        Peer peer;

        Requester(KeyPair k, String p, String n, String c) {
            keys = k;
            publicKey = p;
            nonce = n;
            commitment = c;
        }
    }

    /**
     * Approver-side state: the email and request it answers, its temporary private key, and the
     * handshake id, nonce and public JWK it sends back. Built fresh by approver() or restored by
     * loadCapsule.
     */
    static final class Approver {
        final String email;
        final Request request;
        final PrivateKey privateKey;
        final String handshakeId;
        final String approverNonce;
        final String approverPublicKey;

        Approver(String e, Request r, PrivateKey k, String h, String n, String p) {
            email = e;
            request = r;
            privateKey = k;
            handshakeId = h;
            approverNonce = n;
            approverPublicKey = p;
        }

        /**
         * Packs the three values the requester receives, in the form transcript expects.
         */
        Peer peer() {
            return new Peer(handshakeId, approverPublicKey, approverNonce);
        }
    }

    /**
     * Transferable capsule: the approver's public handshake values plus the standard-Base64
     * AES-GCM nonce and ciphertext that hold its private key.
     */
    static final class Bundle {
        final String handshakeId;
        final String approverNonce;
        final String approverPublicKey;
        final String capsuleNonce;
        final String capsuleCiphertext;

        Bundle(String handshake, String nonce, String key, String capsuleIv, String capsuleBody) {
            handshakeId = handshake;
            approverNonce = nonce;
            approverPublicKey = key;
            capsuleNonce = capsuleIv;
            capsuleCiphertext = capsuleBody;
        }

        /**
         * Equality over all five strings; a null argument gives false.
         */
        boolean same(Bundle b) {
            return b != null && handshakeId.equals(b.handshakeId) && approverNonce.equals(b.approverNonce)
                    && approverPublicKey.equals(b.approverPublicKey)
                    && capsuleNonce.equals(b.capsuleNonce)
                    && capsuleCiphertext.equals(b.capsuleCiphertext);
        }
    }

    /**
     * Checked failure whose message is the text shown to the user; missing JCA algorithms are
     * raised as IllegalStateException instead.
     */
    static final class Refused extends Exception {
        Refused(String message) { super(message); }
    }

    /**
     * approver and capsuleAad refuse any request that carries another protocol number.
     */
    static final int PROTOCOL = 2;
    /**
     * HKDF info labels; each one yields an independent key from the same input, so changing a
     * label changes the derived digits or keys.
     */
    private static final String SAS_INFO = "seldalin-unlock-sas-v2";
    private static final String ENVELOPE_INFO = "seldalin-unlock-envelope-v2";
    private static final String CAPSULE_INFO = "seldalin-unlock-capsule-key-v1";
    /**
     * One shared generator for key pairs, nonces and handshake ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // secp256r1 domain parameters.
    private static final BigInteger P = new BigInteger(
            "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);
    /**
     * Coefficient b of the curve; a is P - 3, as built in isP256 and used in ecPoint.
     */
    private static final BigInteger B = new BigInteger(
            "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16);
    /**
     * Generator coordinates, compared exactly in isP256.
     */
    private static final BigInteger GX = new BigInteger(
            "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16);
    private static final BigInteger GY = new BigInteger(
            "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16);
    /**
     * Group order; loadCapsule requires private scalars from 1 to N - 1.
     */
    private static final BigInteger N = new BigInteger(
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
    /**
     * Standard Base64 alphabet, indexed by 6-bit values in b64.
     */
    private static final char[] STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Filled lazily by curve(); volatile so other threads see a complete spec, and concurrent
     * first calls may each compute and store an equal one.
     */
    private static volatile ECParameterSpec curve;

    private Unlock2() {}

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /**
     * Encodes each 3-byte group as 4 characters with '=' padding; for example the single byte 0x4d
     * gives n = 0x4d0000, indices 19 and 16, and so "TQ==".
     */
    static String b64(byte[] b) {
        // Capacity is exactly ceil(length / 3) * 4 characters.
        StringBuilder sb = new StringBuilder(((b.length + 2) / 3) * 4);
        for (int i = 0; i < b.length; i += 3) {
            int n = (b[i] & 0xff) << 16;
            if (i + 1 < b.length) n |= (b[i + 1] & 0xff) << 8;
            if (i + 2 < b.length) n |= (b[i + 2] & 0xff);
            sb.append(STD[(n >> 18) & 63]).append(STD[(n >> 12) & 63])
              .append(i + 1 < b.length ? STD[(n >> 6) & 63] : '=')
              .append(i + 2 < b.length ? STD[n & 63] : '=');
        }
        return sb.toString();
    }

    /**
     * URL-safe form: swaps '+' and '/' for '-' and '_' and strips trailing '=', so 32 bytes give
     * the 43 characters that is43 expects.
     */
    static String b64url(byte[] b) {
        String s = b64(b).replace('+', '-').replace('/', '_');
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == '=') e--;
        return s.substring(0, e);
    }

    /** Strict RFC 4648 standard Base64 with forbidden whitespace rejected. */
    static byte[] unb64(String s) throws Refused {
        // Only lengths that are multiples of 4 are accepted; null or "abc" is refused.
        if (s == null || s.length() % 4 != 0) throw new Refused("Invalid handshake data");
        // At most two trailing '=' count as padding.
        int pad = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
        // Decoded length, e.g. "TQ==" gives 1 * 3 - 2 = 1 byte.
        int length = s.length() / 4 * 3 - pad;
        byte[] out = new byte[length];
        int o = 0;
        for (int i = 0; i < s.length(); i += 4) {
            int n = 0;
            for (int j = 0; j < 4; j++) {
                int k = i + j;
                char c = s.charAt(k);
                // '=' maps to zero only inside the counted trailing padding; an earlier '=',
                // whitespace or any other character yields -1 and a refusal.
                int v = c >= 'A' && c <= 'Z' ? c - 'A'
                        : c >= 'a' && c <= 'z' ? c - 'a' + 26
                        : c >= '0' && c <= '9' ? c - '0' + 52
                        : c == '+' ? 62 : c == '/' ? 63
                        : c == '=' && k >= s.length() - pad ? 0 : -1;
                if (v < 0) throw new Refused("Invalid handshake data");
                n = (n << 6) | v;
            }
            // Bytes past the computed length are dropped, discarding the zero bits that padding
            // contributed.
            if (o < length) out[o++] = (byte) (n >> 16);
            if (o < length) out[o++] = (byte) (n >> 8);
            if (o < length) out[o++] = (byte) n;
        }
        return out;
    }

    static byte[] unb64url(String s) throws Refused {
        // Rejects any character outside the URL-safe alphabet, '=' included, before re-padding.
        if (s == null || !s.matches("[A-Za-z0-9_-]*")) throw new Refused("Invalid handshake data");
        StringBuilder sb = new StringBuilder(s.replace('-', '+').replace('_', '/'));
        while (sb.length() % 4 != 0) sb.append('=');
        // Re-padding turns 43 characters into 44 with one '='; a length of 1 modulo 4 becomes
        // "x===", which unb64 refuses because only two '=' count as padding.
        return unb64(sb.toString());
    }

    /**
     * Returns unpadded base64url text: 32 bytes give 43 characters and 24 bytes give 32, the
     * lengths later format checks require.
     */
    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return b64url(b);
    }

    static byte[] randomBytes(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * SHA-256 is a required algorithm on every Java platform, so a failure here is turned into an
     * unchecked exception.
     */
    static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serializes only the strings and string lists used by the protocol. */
    static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /**
     * Strings become JSON strings and lists become JSON arrays with no spaces, items written
     * recursively; anything else, null included, throws IllegalArgumentException.
     */
    private static void write(StringBuilder out, Object value) {
        if (value instanceof String) {
            quote(out, (String) value);
            return;
        }
        if (!(value instanceof List)) throw new IllegalArgumentException("only strings and lists are serialised");
        out.append('[');
        boolean first = true;
        for (Object item : (List<?>) value) {
            if (!first) out.append(',');
            first = false;
            write(out, item);
        }
        out.append(']');
    }

    private static void quote(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    // A high surrogate is unpaired when it is last or not followed by a low one; a
                    // low surrogate reaching this point is always unpaired, since valid pairs are
                    // consumed together.
                    boolean invalidSurrogate = Character.isHighSurrogate(c)
                            ? i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1))
                            : Character.isLowSurrogate(c);
                    if (c < 0x20 || invalidSurrogate) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else if (Character.isHighSurrogate(c)) {
                        // Advances i past the low surrogate so it is not examined again as a lone
                        // one.
                        out.append(c).append(value.charAt(++i));
                    } else {
                        out.append(c);
                    }
                    break;
            }
        }
        out.append('"');
    }

    /** Unpadded base64url SHA-256 digest of the serialised value. */
    private static String hash(Object value) {
        // The result is always 43 characters, the format is43 checks on commitments.
        return b64url(sha256(utf8(stringify(value))));
    }

    /**
     * Exactly 43 URL-safe characters, the unpadded length of 32 bytes; padding is not allowed.
     */
    static boolean is43(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    /** A public JWK to the canonical EC point used by the protocol. */
    static List<String> point(String publicKey) throws Refused {
        JSONObject jwk;
        try {
            // Any parse failure, whatever its exception type, becomes the same refusal.
            jwk = new JSONObject(publicKey);
        } catch (Exception e) {
            throw new Refused("Invalid handshake key");
        }
        return point(jwk);
    }

    /**
     * Requires kty EC, crv P-256, no truthy d, and 43-character string coordinates; other members
     * are ignored, so JWKs differing only in extra members or member order reduce to the same list
     * and hash the same.
     */
    private static List<String> point(JSONObject jwk) throws Refused {
        Object x = jwk.opt("x");
        Object y = jwk.opt("y");
        if (!"EC".equals(jwk.opt("kty")) || !"P-256".equals(jwk.opt("crv"))
                || truthy(jwk.opt("d")) || !(x instanceof String) || !(y instanceof String)
                || !is43((String) x) || !is43((String) y)) {
            throw new Refused("Invalid handshake key");
        }
        // Called for its checks only, so keys whose coordinates are not on the curve are refused
        // here.
        ecPoint((String) x, (String) y);
        return Arrays.asList("EC", "P-256", (String) x, (String) y);
    }

    /**
     * Truthiness in the JSON sense: null, JSON null, false, "", 0 and NaN are false, every other
     * value, including empty objects and arrays, is true.
     */
    private static boolean truthy(Object value) {
        if (value == null || value == JSONObject.NULL) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return !((String) value).isEmpty();
        if (value instanceof Number) {
            double n = ((Number) value).doubleValue();
            return n != 0 && !Double.isNaN(n);
        }
        return true;
    }

    /**
     * Decodes both coordinates as 32-byte big-endian numbers, requires each below P, and checks
     * y^2 = x^3 - 3x + b mod P, so only points on the curve reach KeyFactory and ECDH.
     */
    private static ECPoint ecPoint(String x, String y) throws Refused {
        byte[] xb = unb64url(x);
        byte[] yb = unb64url(y);
        if (xb.length != 32 || yb.length != 32) throw new Refused("Invalid handshake key");
        BigInteger xi = new BigInteger(1, xb);
        BigInteger yi = new BigInteger(1, yb);
        if (xi.compareTo(P) >= 0 || yi.compareTo(P) >= 0) throw new Refused("Invalid handshake key");
        // The curve's a is -3, hence subtracting 3x.
        BigInteger right = xi.pow(3).subtract(xi.multiply(BigInteger.valueOf(3))).add(B).mod(P);
        if (!yi.multiply(yi).mod(P).equals(right)) throw new Refused("Invalid handshake key");
        return new ECPoint(xi, yi);
    }

    /**
     * Obtains the provider's own P-256 parameter object from a generated key pair, checks it
     * exactly and caches it, so keys built in publicKey and loadCapsule use the same parameters as
     * keypair.
     */
    private static ECParameterSpec curve() {
        ECParameterSpec cached = curve;
        if (cached != null) return cached;
        ECParameterSpec params = ((ECPublicKey) keypair().getPublic()).getParams();
        // A provider whose parameters differ makes every later key construction fail with an
        // unchecked exception.
        if (!isP256(params)) throw new IllegalStateException("provider P-256 parameters differ");
        curve = params;
        return params;
    }

    /** Exact parameter check, independent of any OID alias in a JCA provider. */
    static boolean isP256(ECParameterSpec parameters) {
        // A curve over a non-prime field returns false before any cast.
        if (parameters == null || !(parameters.getCurve().getField() instanceof ECFieldFp)) return false;
        BigInteger a = P.subtract(BigInteger.valueOf(3));
        return P.equals(((ECFieldFp) parameters.getCurve().getField()).getP())
                && a.equals(parameters.getCurve().getA()) && B.equals(parameters.getCurve().getB())
                && GX.equals(parameters.getGenerator().getAffineX())
                && GY.equals(parameters.getGenerator().getAffineY())
                && N.equals(parameters.getOrder())
                && parameters.getCofactor() == 1;
    }

    /**
     * Validates through point, then rebuilds the ECPoint because point returns only strings; a
     * provider rejection is also refused.
     */
    private static PublicKey publicKey(String jwk) throws Refused {
        List<String> p = point(jwk);
        try {
            return KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(ecPoint(p.get(2), p.get(3)), curve()));
        } catch (GeneralSecurityException e) {
            throw new Refused("Invalid handshake key");
        }
    }

    /**
     * toByteArray can add a leading sign byte or return fewer bytes; the low 32 bytes are copied
     * right-aligned, so 1 becomes 31 zeros then 1 and a 33-byte value loses its leading zero.
     */
    private static byte[] fixed32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int copy = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - copy, out, 32 - copy, copy);
        return out;
    }

    /**
     * Each call returns a new pair; used for handshake keys, the proof in loadCapsule and curve
     * discovery.
     */
    static KeyPair keypair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a JWK with fixed member order; point reads back only kty, crv, x and y, so ext and
     * key_ops do not affect hashes.
     */
    static String publicJwk(PublicKey key) {
        ECPoint p = ((ECPublicKey) key).getW();
        return "{\"crv\":\"P-256\",\"ext\":true,\"key_ops\":[],\"kty\":\"EC\",\"x\":\""
                + b64url(fixed32(p.getAffineX())) + "\",\"y\":\"" + b64url(fixed32(p.getAffineY())) + "\"}";
    }

    /**
     * The agreed secret is the x-coordinate of the shared point, 32 bytes on P-256; any other
     * length or JCA failure is refused.
     */
    private static byte[] ecdh(PrivateKey privateKey, PublicKey publicKey) throws Refused {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey);
            agreement.doPhase(publicKey, true);
            byte[] secret = agreement.generateSecret();
            if (secret.length != 32) throw new Refused("Invalid handshake key");
            return secret;
        } catch (GeneralSecurityException e) {
            throw new Refused("Invalid handshake key");
        }
    }

    /**
     * Feeding parts one after another gives the same MAC as one call over their concatenation.
     */
    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) mac.update(part);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * HKDF-SHA256 limited to one output block: extract PRK = HMAC(salt, keyMaterial), expand T(1)
     * = HMAC(PRK, info || 0x01), giving exactly 32 bytes.
     */
    static byte[] hkdf32(byte[] keyMaterial, byte[] salt, String info) {
        byte[] prk = hmac(salt, keyMaterial);
        try {
            return hmac(prk, utf8(info), new byte[] {1});
        } finally {
            // The PRK is cleared whether or not the expand step throws.
            Arrays.fill(prk, (byte) 0);
        }
    }

    /**
     * 128-bit tag with associated data set before the data; encryption output is input length plus
     * 16, and decryption throws AEADBadTagException, a GeneralSecurityException, on a wrong key,
     * nonce, associated data or altered ciphertext.
     */
    private static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] input)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(input);
    }

    /**
     * Hash of a label, the lower-cased email, the canonical key point and the nonce; an invalid
     * key is refused, and JWK formatting differences do not change the result.
     */
    static String commit(String email, String key, String nonce) throws Refused {
        return hash(Arrays.asList("seldalin-unlock-commit-v2", lower(email), point(key), nonce));
    }

    /**
     * Locale.ROOT keeps case mapping independent of the device's default locale.
     */
    private static String lower(String value) { return value.toLowerCase(Locale.ROOT); }

    /**
     * The public key and commitment go out first while the nonce is held back; revealing it later
     * lets approverFinish check the commitment.
     */
    static Requester requester(String email) throws Refused {
        KeyPair k = keypair();
        String jwk = publicJwk(k.getPublic());
        String nonce = random(32);
        return new Requester(k, jwk, nonce, commit(email, jwk, nonce));
    }

    static Approver approver(String email, Request request) throws Refused {
        // Another protocol number or a malformed commitment means the requester speaks a different
        // version.
        if (request.protocol != PROTOCOL || !is43(request.commitment)) {
            throw new Refused("Update SeldaLin for secure number matching");
        }
        // Checks the requester key before any key pair is generated.
        point(request.requesterPublicKey);
        KeyPair k = keypair();
        // Handshake id from 24 random bytes (32 characters) and nonce from 32 bytes (43
        // characters).
        return new Approver(email, request, k.getPrivate(), random(24), random(32), publicJwk(k.getPublic()));
    }

    private static List<Object> transcript(String email, String requestId, String commitment,
            String requesterKey, String requesterNonce, Peer peer) throws Refused {
        // Both sides must build the same list in the same order; the email is lower-cased and keys
        // are reduced to canonical points, other values are used as given, and any difference
        // yields other digits and another key.
        return Arrays.asList("seldalin-unlock-v2", lower(email), requestId, commitment,
                point(requesterKey), requesterNonce, peer.handshakeId, point(peer.approverPublicKey),
                peer.approverNonce);
    }

    private static Session derive(PrivateKey privateKey, String peerKey, List<Object> transcript)
            throws Refused {
        // The ECDH secret is the HKDF input and the SHA-256 of the serialized transcript is its
        // salt; two labels give the matching-number bytes and the envelope key.
        byte[] shared = ecdh(privateKey, publicKey(peerKey));
        try {
            byte[] bytes = utf8(stringify(transcript));
            byte[] context = sha256(bytes);
            byte[] sas = hkdf32(shared, context, SAS_INFO);
            long value = 0;
            // The first 6 bytes form a 48-bit unsigned big-endian number, which fits in a long.
            for (int i = 0; i < 6; i++) value = value * 256 + (sas[i] & 0xff);
            Arrays.fill(sas, (byte) 0);
            // For example 1,234,567,890 gives 567890, and 42 gives "000042".
            String digits = String.format(Locale.ROOT, "%06d", value % 1_000_000);
            // The associated data is the full transcript bytes, not their hash.
            return new Session(digits, hkdf32(shared, context, ENVELOPE_INFO), bytes);
        } finally {
            // The shared secret is cleared on every path, including refusals from derive's
            // callers.
            Arrays.fill(shared, (byte) 0);
        }
    }

    static Session requesterFinish(String email, String requestId, Requester local, Peer peer)
            throws Refused {
        // Accept only an exact repetition; never replace a shown requester key.
        if (local.peer != null && !local.peer.same(peer)) throw new Refused("Handshake changed");
        // Handshake id must be 32 URL-safe characters and the approver nonce 43.
        if (peer.handshakeId == null || !peer.handshakeId.matches("[A-Za-z0-9_-]{32}")
                || !is43(peer.approverNonce)) throw new Refused("Invalid handshake");
        point(peer.approverPublicKey);
        // Stored only after every check passes, so a malformed first reply does not block a later
        // valid one.
        local.peer = peer;
        // Uses the requester's own commitment, key and nonce rather than values echoed back by the
        // approver.
        return derive(local.keys.getPrivate(), peer.approverPublicKey,
                transcript(email, requestId, local.commitment, local.publicKey, local.nonce, peer));
    }

    static Session approverFinish(Approver local, String requesterNonce) throws Refused {
        Request request = local.request;
        // Recomputes the commitment from the revealed nonce; a mismatch or null nonce is refused
        // before any key derivation.
        if (requesterNonce == null
                || !commit(local.email, request.requesterPublicKey, requesterNonce).equals(request.commitment)) {
            throw new Refused("Handshake changed. Nothing was shared.");
        }
        return derive(local.privateKey, request.requesterPublicKey,
                transcript(local.email, request.id, request.commitment, request.requesterPublicKey,
                        requesterNonce, local.peer()));
    }

    static byte[] seal(Session session, String typedDigits, String passcode, byte[] nonce)
            throws Refused {
        // Compares the UTF-8 bytes of the typed and derived digits with MessageDigest.isEqual
        // before anything is encrypted.
        if (typedDigits == null || !MessageDigest.isEqual(utf8(typedDigits), utf8(session.sas))) {
            throw new Refused("Number mismatch. Nothing was shared.");
        }
        // The caller supplies the 12-byte GCM nonce.
        if (nonce == null || nonce.length != 12) {
            throw new Refused("Invalid approval envelope");
        }
        // The passcode bytes are cleared after encryption on every path.
        byte[] input = utf8(passcode);
        try {
            return gcm(Cipher.ENCRYPT_MODE, session.key, nonce, session.aad, input);
        } catch (GeneralSecurityException e) {
            throw new Refused("That did not work. Nothing was shared.");
        } finally {
            Arrays.fill(input, (byte) 0);
        }
    }

    static byte[] open(Session session, byte[] nonce, byte[] ciphertext) throws Refused {
        // At least one byte of plaintext plus the 16-byte GCM tag.
        if (nonce == null || nonce.length != 12 || ciphertext == null
                || ciphertext.length < 17 || ciphertext.length > 4096) {
            throw new Refused("Handshake changed. Nothing was opened.");
        }
        try {
            // Returns the decrypted passcode bytes to the caller.
            return gcm(Cipher.DECRYPT_MODE, session.key, nonce, session.aad, ciphertext);
        } catch (GeneralSecurityException e) {
            throw new Refused("Handshake changed. Nothing was opened.");
        }
    }

    private static byte[] capsuleAad(String email, Request request, String handshakeId,
            String approverKey, String approverNonce) throws Refused {
        // Same format checks as approver and requesterFinish, applied to values that may come from
        // a stored bundle.
        if (request.protocol != PROTOCOL || !is43(request.commitment)
                || handshakeId == null || !handshakeId.matches("[A-Za-z0-9_-]{32}")
                || !is43(approverNonce)) {
            throw new Refused("Invalid handshake capsule");
        }
        // A separate label keeps this list distinct from the handshake transcript; it binds the
        // capsule to the email, the request and the approver's handshake values, but not to the
        // requester nonce.
        return utf8(stringify(Arrays.asList("seldalin-unlock-capsule-v1", lower(email), request.id,
                request.commitment, point(request.requesterPublicKey), handshakeId, point(approverKey),
                approverNonce)));
    }

    private static byte[] capsuleKey(String vaultKey, byte[] aad) throws Refused {
        // The vault key must be 43 URL-safe characters, which decode to 32 bytes.
        if (!is43(vaultKey)) throw new Refused("Invalid vault key");
        byte[] secret = unb64url(vaultKey);
        try {
            if (secret.length != 32) throw new Refused("Invalid vault key");
            // The salt is the SHA-256 of the capsule associated data, so each handshake gets its
            // own capsule key.
            return hkdf32(secret, sha256(aad), CAPSULE_INFO);
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
    }

    /** Wraps the approver's temporary P-256 private key under a key derived from the vault key. */
    static Bundle shareCapsule(Approver approver, String vaultKey) throws Refused {
        // The same bytes serve as GCM associated data and, hashed, as the HKDF salt.
        byte[] aad = capsuleAad(approver.email, approver.request, approver.handshakeId,
                approver.approverPublicKey, approver.approverNonce);
        // A fresh random 12-byte nonce for each capsule.
        byte[] nonce = randomBytes(12);
        byte[] key = capsuleKey(vaultKey, aad);
        List<String> p = point(approver.approverPublicKey);
        // The private scalar as a 32-byte value in unpadded base64url, 43 characters.
        String d = b64url(fixed32(((ECPrivateKey) approver.privateKey).getS()));
        // The plaintext is a private JWK with key_ops deriveBits, its x and y taken from the
        // validated public point.
        byte[] plaintext = utf8("{\"crv\":\"P-256\",\"d\":\"" + d + "\",\"ext\":true,\"key_ops\":[\"deriveBits\"],\"kty\":\"EC\",\"x\":\""
                + p.get(2) + "\",\"y\":\"" + p.get(3) + "\"}");
        try {
            // A 12-byte nonce encodes to the 16 Base64 characters loadCapsule requires.
            return new Bundle(approver.handshakeId, approver.approverNonce, approver.approverPublicKey,
                    b64(nonce), b64(gcm(Cipher.ENCRYPT_MODE, key, nonce, aad, plaintext)));
        } catch (GeneralSecurityException e) {
            throw new Refused("Invalid handshake capsule");
        } finally {
            Arrays.fill(plaintext, (byte) 0);
            Arrays.fill(key, (byte) 0);
        }
    }

    /** Loads the peer approver private key after proving it matches their public key. */
    static Approver loadCapsule(String email, Request request, Bundle bundle, String vaultKey)
            throws Refused {
        // Format checks run before anything is decoded.
        byte[] aad = capsuleAad(email, request, bundle.handshakeId, bundle.approverPublicKey,
                bundle.approverNonce);
        // 16 characters decode to 12 bytes, and 5464 is the Base64 length of 4096 bytes (1366
        // groups of 4).
        if (bundle.capsuleNonce == null || bundle.capsuleNonce.length() != 16
                || bundle.capsuleCiphertext == null || bundle.capsuleCiphertext.length() > 5464) {
            throw new Refused("Invalid handshake capsule");
        }
        byte[] nonce = unb64(bundle.capsuleNonce);
        byte[] ciphertext = unb64(bundle.capsuleCiphertext);
        // Same size bounds as open: at least one plaintext byte plus the 16-byte tag.
        if (nonce.length != 12 || ciphertext.length < 17 || ciphertext.length > 4096) {
            throw new Refused("Invalid handshake capsule");
        }
        byte[] key = capsuleKey(vaultKey, aad);
        byte[] plaintext;
        try {
            // Decryption authenticates against the caller's email and request plus the bundle's
            // values, so a capsule made for another request or email fails here.
            plaintext = gcm(Cipher.DECRYPT_MODE, key, nonce, aad, ciphertext);
        } catch (GeneralSecurityException e) {
            throw new Refused("Invalid handshake capsule");
        } finally {
            // The capsule key is cleared whether or not decryption succeeds.
            Arrays.fill(key, (byte) 0);
        }
        try {
            JSONObject jwk;
            try {
                jwk = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new Refused("Capsule key mismatch");
            }
            Object d = jwk.opt("d");
            if (!(d instanceof String) || !is43((String) d)) throw new Refused("Capsule key mismatch");
            // d is removed so point accepts the JWK, whose public coordinates are then compared
            // with the bundle's key.
            jwk.remove("d");
            if (!point(jwk).equals(point(bundle.approverPublicKey))) throw new Refused("Capsule key mismatch");
            byte[] secret = unb64url((String) d);
            PrivateKey privateKey;
            try {
                BigInteger secretValue = new BigInteger(1, secret);
                // The scalar must lie between 1 and N - 1.
                if (secretValue.signum() == 0 || secretValue.compareTo(N) >= 0) {
                    throw new Refused("Capsule key mismatch");
                }
                privateKey = KeyFactory.getInstance("EC")
                        .generatePrivate(new ECPrivateKeySpec(secretValue, curve()));
            } catch (GeneralSecurityException e) {
                throw new Refused("Capsule key mismatch");
            } finally {
                Arrays.fill(secret, (byte) 0);
            }
            // ECDH is run in both directions with a fresh key pair; the results agree when the
            // decrypted scalar times the generator has the same x-coordinate as the bundle's
            // public key.
            KeyPair proof = keypair();
            byte[] left = ecdh(privateKey, proof.getPublic());
            byte[] right = ecdh(proof.getPrivate(), publicKey(bundle.approverPublicKey));
            try {
                if (!MessageDigest.isEqual(left, right)) throw new Refused("Capsule key mismatch");
            } finally {
                Arrays.fill(left, (byte) 0);
                Arrays.fill(right, (byte) 0);
            }
            // The returned Approver carries the bundle's handshake values, so approverFinish
            // derives the same session as the original approver.
            return new Approver(email, request, privateKey, bundle.handshakeId,
                    bundle.approverNonce, bundle.approverPublicKey);
        } finally {
            // The decrypted JWK bytes are cleared after all parsing, on success and refusal alike.
            Arrays.fill(plaintext, (byte) 0);
        }
    }
}
