package com.seldalin.tv;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class UrlPolicy {
    /**
     * Longer inputs are rejected before parsing.
     */
    static final int MAX_URL_LENGTH = 2048;
    private static final String HOST = "portal.example";
    private static final String WWW_HOST = "www.portal.example";
    public static final String START_URL = "https://portal.example/privacy";

    private UrlPolicy() {}

    /** Allows only HTTPS on the default port to the app's own hosts. */
    public static boolean isAllowedNavigation(String value) {
        URI uri = parseHttps(value);
        // A port of -1 means none was given. Only an explicit 443 is accepted besides that.
        if (uri == null || (uri.getPort() != -1 && uri.getPort() != 443)) {
            return false;
        }
        // parseHttps returns only URIs with a non-empty host.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals(HOST) || host.equals(WWW_HOST);
    }

    /** Resolves an absolute path against the app host, falling back to the start URL. */
    public static String appUrl(String path) {
        if (path != null && path.startsWith("/") && !path.startsWith("//")) {
            String candidate = "https://" + HOST + path;
            if (isAllowedWebNavigation(candidate)) {
                return candidate;
            }
        }
        return START_URL;
    }

    /** Allows only the /pair and /privacy pages, without query or fragment. */
    public static boolean isAllowedWebNavigation(String value) {
        if (!isAllowedNavigation(value)) {
            return false;
        }
        // This cannot be null here, because isAllowedNavigation already accepted the same value.
        URI uri = parseHttps(value);
        // The raw path must match exactly, so "/pair/" and "/Pair" are refused.
        return uri.getRawQuery() == null && uri.getRawFragment() == null
                && ("/pair".equals(uri.getRawPath()) || "/privacy".equals(uri.getRawPath()));
    }

    /** Only the exact HTTPS origins of the app's hosts are trusted. */
    public static boolean isTrustedOrigin(String origin) {
        // Exact string match: a trailing slash, upper case or an explicit ":443" does not match.
        return "https://portal.example".equals(origin) || "https://www.portal.example".equals(origin);
    }

    static URI parseHttps(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_URL_LENGTH) {
            return null;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Reject whitespace, control characters and backslashes outright.
            if (character <= 0x20 || character == 0x7f || character == '\\') {
                return null;
            }
        }
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException parseError) {
            return null;
        }
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getRawUserInfo() == null
                && uri.getHost() != null
                && !uri.getHost().isEmpty()
                    // Any '@' in the authority is rejected so user info cannot disguise the host.
                    && uri.getRawAuthority() != null && uri.getRawAuthority().indexOf('@') < 0
                ? uri : null;
    }
}
