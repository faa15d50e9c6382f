/*
 * Fetches an offered update into the app's cache, checks it, and hands it to the system installer.
 * The permission helpers report whether installs are allowed, which help text fits the device, and
 * which settings screen to open. fetchAndVerify blocks and so runs off the main thread. It clears
 * the cache folder, streams the file while reporting progress and polling for cancellation, then
 * checks the size, the SHA-256, and the archive's package name and version. install turns the
 * verified file into a content URI under the package name plus AUTHORITY_SUFFIX and starts the
 * installer for REQ_INSTALL. Failures surface as UpdateException tagged with a Failure category.
 */
package com.seldalin.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the offered file into the app's cache, checks its size, SHA-256,
 * package name and version, and hands it to the system installer through
 * the app's FileProvider.
 */
final class UpdateInstaller {
    /** Must match the provider's authority in the manifest, after the package name. */
    static final String AUTHORITY_SUFFIX = ".updates";
    /**
     * The device feature that unknownSourcesHelp checks with hasSystemFeature to choose its help
     * text.
     */
    private static final String FIRE_TV = "amazon.hardware.fire_tv";

    /**
     * NETWORK also covers a missing cache folder, HTTP errors and cancellation. HASH also covers a
     * wrong size and a missing digest algorithm. PACKAGE is a failed archive check, and INSTALLER
     * a failure to start the installer.
     */
    enum Failure { NETWORK, HASH, PACKAGE, INSTALLER }

    /**
     * A checked exception that carries its category; the message is diagnostic text such as "HTTP
     * 404" or "size 123".
     */
    static final class UpdateException extends Exception {
        final Failure failure;

        UpdateException(Failure failure, String message) {
            super(message);
            this.failure = failure;
        }
    }

    /** 0..100 while downloading; negative once the download is done and checking starts. */
    interface Progress { void update(int percent); }

    private UpdateInstaller() {}

    /**
     * From API 26 the permission is per app; before that it is the global secure setting, and an
     * absent value counts as 0, meaning not allowed.
     */
    static boolean canInstall(Context context) {
        if (Build.VERSION.SDK_INT >= 26) return context.getPackageManager().canRequestPackageInstalls();
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0;
    }

    /** How to allow installs here, as a string id: Fire TV or Android, new or old settings. */
    static int unknownSourcesHelp(Context context) {
        boolean fire = context.getPackageManager().hasSystemFeature(FIRE_TV);
        if (Build.VERSION.SDK_INT >= 26)
            return fire ? R.string.update_unknown_sources_firetv : R.string.update_unknown_sources_android;
        return fire ? R.string.update_unknown_sources_firetv_legacy
                : R.string.update_unknown_sources_android_legacy;
    }

    /** The setting that allows installs, or null where no screen answers it. */
    static Intent unknownSourcesSettings(Context context) {
        // API 26+ opens this package's own install-sources screen, while older releases open the
        // general security settings.
        Intent intent = Build.VERSION.SDK_INT >= 26
                ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()))
                : new Intent(Settings.ACTION_SECURITY_SETTINGS);
        // If no activity resolves the intent, this returns null instead of an intent that would
        // fail to start.
        return intent.resolveActivity(context.getPackageManager()) == null ? null : intent;
    }

    /**
     * One path per version, such as update-42.apk in cache/updates for version 42.
     */
    static File apkFile(Context context, int versionCode) {
        return new File(new File(context.getCacheDir(), "updates"), "update-" + versionCode + ".apk");
    }

    /** Blocking. Any earlier download is deleted first. */
    static File fetchAndVerify(Context context, UpdateManifest m, AtomicBoolean cancelled,
                               Progress progress) throws UpdateException {
        File apk = apkFile(context, m.versionCode);
        File dir = apk.getParentFile();
        // Every file in the folder goes, including a stale copy of this same version; listFiles
        // returns null before the folder exists.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new UpdateException(Failure.NETWORK, "no cache");
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new UpdateException(Failure.HASH, "no SHA-256");
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(m.apkUrl).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", AppConfig.apiUserAgent());
            // Any status other than exactly 200 fails, including other 2xx codes.
            if (c.getResponseCode() != 200)
                throw new UpdateException(Failure.NETWORK, "HTTP " + c.getResponseCode());
            // The manifest size is preferred; otherwise Content-Length, which may be -1, in which
            // case the percentage stays 0.
            long total = m.size > 0 ? m.size : c.getContentLengthLong();
            long read = 0;
            int shown = -1;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Cancellation is polled only between chunks, so a stalled read ends through
                    // the 20-second read timeout.
                    if (cancelled.get()) throw new UpdateException(Failure.NETWORK, "cancelled");
                    read += n;
                    // The check runs before the chunk is hashed or written, so an oversized
                    // download stops at the first chunk that crosses the size.
                    if (m.size > 0 && read > m.size) throw new UpdateException(Failure.HASH, "too long");
                    sha.update(buf, 0, n);
                    out.write(buf, 0, n);
                    // With total 8,000,000 and 2,000,000 read, this gives 25; min caps it at 100
                    // when Content-Length understates the body.
                    int percent = total > 0 ? (int) Math.min(100, read * 100 / total) : 0;
                    // Starting from -1, only changes are reported, so the callback fires at most
                    // 101 times.
                    if (percent != shown) progress.update(shown = percent);
                }
            }
            progress.update(-1);
            // A short download is caught only when the manifest gives a size; otherwise only the
            // hash guards it.
            if (m.size > 0 && read != m.size) throw new UpdateException(Failure.HASH, "size " + read);
            // hex yields lower-case digits, matching the lower-cased manifest value, so the
            // case-sensitive equals is enough.
            if (!m.sha256.equals(hex(sha.digest()))) throw new UpdateException(Failure.HASH, "sha256");
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            // getLongVersionCode includes the major version on API 28+; older releases only have
            // the int field.
            long code = info == null ? -1 : Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode;
            if (info == null || !context.getPackageName().equals(info.packageName) || code != m.versionCode)
                throw new UpdateException(Failure.PACKAGE, "not this app's version " + m.versionCode);
            return apk;
        } catch (IOException e) {
            throw new UpdateException(Failure.NETWORK, e.toString());
        } catch (UpdateException e) {
            // An UpdateException thrown inside the try removes a partial or rejected file before
            // it is rethrown.
            apk.delete();
            throw e;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Hands the file to the installer; its answer comes back as REQ_INSTALL. */
    static void install(Activity activity, File apk) throws UpdateException {
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths, and startActivityForResult can throw ActivityNotFoundException; both
        // become INSTALLER.
        try {
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + AUTHORITY_SUFFIX, apk);
            // The read grant lets the installer open the content URI, and EXTRA_RETURN_RESULT
            // makes it return a result code instead of just finishing.
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    .putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, activity.getPackageName());
            activity.startActivityForResult(intent, MainActivity.REQ_INSTALL);
        } catch (RuntimeException e) {
            throw new UpdateException(Failure.INSTALLER, e.toString());
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // %02x formats a byte as unsigned, two digits per byte, so byte -1 becomes "ff" and 10
        // becomes "0a".
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
