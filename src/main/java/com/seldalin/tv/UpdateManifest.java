package com.seldalin.tv;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update on offer, as published at {@link #URL}: version, where the
 * file is, its SHA-256 and size, release notes, and the oldest version
 * that may keep running.
 */
final class UpdateManifest {
    static final String URL = AppConfig.BASE + "/androidtv/update.json";
    static final int MAX_BYTES = 64 * 1024;

    final int versionCode;
    final String versionName;
    /** Absolute; relative URLs in the manifest are resolved against it. */
    final String apkUrl;
    /** 64 lower-case hex digits. */
    final String sha256;
    /** Bytes; 0 when not given. */
    final long size;
    /** One note per line; never null. */
    final String notes;
    final int minVersionCode;

    private UpdateManifest(int versionCode, String versionName, String apkUrl, String sha256,
                           long size, String notes, int minVersionCode) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
        this.minVersionCode = minVersionCode;
    }

    /** The running version is below the oldest one allowed. */
    boolean required() {
        return AppConfig.VERSION_CODE < minVersionCode;
    }

    /** Blocking; runs in the background. No redirects, no caches, like the API. */
    static UpdateManifest fetch() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(URL).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", AppConfig.apiUserAgent());
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + " for the update manifest");
            UpdateManifest m = parse(HttpApi.readBody(c, MAX_BYTES), URL);
            if (m == null) throw new IOException("bad update manifest");
            return m;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Null unless version_code, version_name, url and a 64-digit sha256 are
     * all there and the file's URL keeps the manifest's scheme.
     */
    static UpdateManifest parse(String json, String base) {
        try {
            JSONObject o = new JSONObject(json);
            int code = o.optInt("version_code", 0);
            String name = o.optString("version_name", "").trim();
            String url = o.optString("url", "").trim();
            String sha = o.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
            if (code <= 0 || name.isEmpty() || url.isEmpty() || !sha.matches("[0-9a-f]{64}")) return null;
            URI baseUri = new URI(base);
            URI apk = baseUri.resolve(url);
            if (!baseUri.getScheme().equalsIgnoreCase(apk.getScheme()) || apk.getHost() == null) return null;
            String notes = o.isNull("notes") ? "" : o.optString("notes", "");
            return new UpdateManifest(code, name, apk.toString(), sha,
                    Math.max(0, o.optLong("size", 0)), notes, o.optInt("min_version_code", 0));
        } catch (JSONException | java.net.URISyntaxException | IllegalArgumentException bad) {
            return null;
        }
    }
}
