package com.seldalin.tv;

/** Central app identity values. */
final class AppConfig {
    static final String VERSION_NAME = "3.5.14";
    static final int VERSION_CODE = 27;
    static final String BASE = "https://tvapp.example";
    static final String TV_TOKEN = "SeldaLinAndroidTV/3.3";
    static final boolean STORE_BUILD = true;
    /**
     * Legacy pairing is allowed only in non-store builds, so it is false while STORE_BUILD is
     * true.
     */
    static final boolean ALLOW_LEGACY_PAIRING = !STORE_BUILD;
    static final String CONTACT_URL = BASE + "/about";

    private AppConfig() {
    }

    static String appToken() {
        return STORE_BUILD ? "SeldaLinApp/androidtv; store" : "SeldaLinApp/androidtv";
    }

    static String webUaSuffix() {
        return TV_TOKEN + " " + appToken();
    }

    /** User agent for API requests, including the version code. */
    static String apiUserAgent() {
        // For example: "SeldaLinAndroidTV/3.3 SeldaLinApp/androidtv; store (versionCode 27)".
        return TV_TOKEN + " " + appToken() + " (versionCode " + VERSION_CODE + ")";
    }

    /** User agent for media playback requests. */
    static String mediaUserAgent() {
        return TV_TOKEN + " (+" + CONTACT_URL + ") AndroidXMedia3";
    }
}
