package com.seldalin.tv;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure phone WebView policy. */
final class PhonePolicy {
    static final String START_URL = "https://videohub.example/";
    static final String UA_SUFFIX = "PatchApp-Android/3.5.14 (phone)";

    /**
     * Matched as prefixes of the lowercase canonical path. For example, "/live18x" is blocked too.
     * Entries must be lowercase.
     */
    private static final String[] BLOCKED = {
            "/live18", "/v1/adult", "/v1/account/adult", "/static/adult",
            "/v1/account/billing",
            "/v1/account/agent/executor", "/v1/account/agent/jobs",
            "/static/bot-manage", "/service-worker.js"
    };
    /**
     * Used with matches(), so the whole string must fit. The token is 16 to 256 characters.
     */
    private static final Pattern SIGNIN_LINK = Pattern.compile(
            "https://(?:www\\.)?videohub\\.example/signin"
                    + "(?:\\?next=([A-Za-z0-9%._~+-]{0,600}))?#token=([A-Za-z0-9_-]{16,256})");
    /**
     * An encoded rooted path of plain segments, such as "%2Fwatch%2Fabc". Any other next value is
     * dropped, but the link is still accepted.
     */
    private static final Pattern SAFE_NEXT = Pattern.compile(
            "%2F(?:[A-Za-z0-9_-]+(?:%2F[A-Za-z0-9_-]+)*)?");
    /**
     * "/" or slash-joined plain segments only. There is no trailing slash, dot segment or query.
     */
    private static final Pattern RESUME_PATH = Pattern.compile(
            "/(?:[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*)?");

    private PhonePolicy() {}

    static boolean allowsPage(String rawUrl) {
        if (!UrlPolicy.isAllowedNavigation(rawUrl)) return false;
        String path = canonicalPath(rawUrl);
        // Substring checks anywhere in the path, on top of the prefix list.
        return path != null && !blocked(path)
                && !path.contains("checkout") && !path.contains("/billing");
    }

    /** Requests to other origins are allowed; allowed-navigation origins still
     *  have to pass the block list. Non-https requests fail closed. */
    static boolean allowsRequest(String rawUrl) {
        if (UrlPolicy.parseHttps(rawUrl) == null) return false;
        // Non-https is refused first. Only then do other origins pass without the block list.
        if (!UrlPolicy.isAllowedNavigation(rawUrl)) return true;
        String path = canonicalPath(rawUrl);
        return path != null && !blocked(path);
    }

    /** Returns a normalized lowercase path, or null for malformed/ambiguous input,
     *  so case/slash bypasses fail closed instead of reaching a blocked route. */
    static String canonicalPath(String rawUrl) {
        URI uri = UrlPolicy.parseHttps(rawUrl);
        if (uri == null) return null;
        String raw = uri.getRawPath();
        if (raw == null || raw.isEmpty()) raw = "/";
        try {
            // '+' is a literal path byte, not a form-decoding space.
            String decoded = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8.name());
            // Any '%' left after one decode means double encoding, so the path is refused rather
            // than decoded again.
            if (decoded.indexOf('\\') >= 0 || decoded.indexOf('%') >= 0) return null; // no double-decode
            // For example, "//v1//adult" becomes "/v1/adult", so repeated slashes cannot slip past
            // the prefix check.
            String collapsed = decoded.replaceAll("/{2,}", "/");
            String normalized = new URI(null, null, collapsed, null).normalize().getPath();
            // A "/.." left after normalize means the path climbs above the root.
            if (normalized == null || !normalized.startsWith("/") || normalized.contains("/..")) return null;
            // Lowercased so that "/LIVE18" still matches the block list.
            return normalized.toLowerCase(Locale.ROOT);
        } catch (Exception err) { return null; }
    }

    private static boolean blocked(String path) {
        for (String b : BLOCKED) if (path.startsWith(b)) return true;
        return false;
    }

    /** Accepts only the exact sign-in URL shape with an optional encoded-slash next
     *  path and a token; therefore whitespace/control bytes, user info, ports,
     *  other paths and query shapes cannot pass. */
    static String signInLinkPath(String value) {
        if (value == null) return null;
        Matcher m = SIGNIN_LINK.matcher(value);
        if (!m.matches()) return null;
        String encodedNext = m.group(1);
        String next = encodedNext != null && SAFE_NEXT.matcher(encodedNext).matches()
                ? "?next=" + encodedNext : "";
        return "/signin" + next + "#token=" + m.group(2);
    }

    /** The path that is safe to restore, or null. */
    static String resumePath(String rawUrl) {
        if (rawUrl == null || !allowsPage(rawUrl)) return null;
        URI uri = UrlPolicy.parseHttps(rawUrl);
        // Exact host, so the www host is never resumed.
        if (uri == null || !"videohub.example".equals(uri.getHost())) return null;
        String raw = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (!RESUME_PATH.matcher(raw).matches()) return null;
        String lowered = raw.toLowerCase(Locale.ROOT);
        // Sign-in pages carry tokens and are never restored.
        if (lowered.equals("/signin") || lowered.startsWith("/signin/")) return null;
        // Returns the path in its original case, not the canonical form.
        return raw;
    }
}
