/*
 * Runs the update path against the served test files: offered() launches a host and waits until
 * UpdateFlow.shown holds the offer. Tapping the offer's primary button downloads the file; the
 * install intent then lands in host.outside, and the answer set in host.installResult and
 * installStatus is read back as the status text. The last test calls
 * UpdateInstaller.fetchAndVerify directly with hand-made manifests, so each way verification can
 * fail is checked in isolation.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Check, offer, download, verify, hand to the installer and read its answer. */
public class UpdateTest extends HostTest {
    /**
     * Waits up to 10 s for UpdateFlow.shown to be set after launch, then returns the main screen.
     */
    private MainActivity offered() throws Exception {
        host = new Host(true);
        host.launch();
        host.until(() -> UpdateFlow.shown != null, 10_000);
        return main();
    }

    @Test
    public void aNewerVersionIsOfferedFetchedVerifiedAndHandedToTheInstaller() throws Exception {
        MainActivity a = offered();
        assertEquals(a.panel, UpdateFlow.shown.view);
        // The offer names 3.5.15, while the up-to-date check below reports the installed 3.5.14.
        assertTrue(UpdateFlow.shown.title.getText().toString().contains("3.5.15"));
        UpdateFlow.shown.primary.performClick();
        // The first intent sent out is the install request for the downloaded APK, served through
        // the content URI asserted below.
        host.until(() -> !host.outside.isEmpty(), 15_000);
        Intent install = host.outside.get(0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.seldalin.tv.updates/updates/update-28.apk", install.getData().toString());
        host.run(300);
        // The installer said the update conflicts with the installed app (-7).
        assertEquals(a.getString(R.string.update_install_conflict), UpdateFlow.shown.status.getText().toString());
        assertEquals(View.VISIBLE, UpdateFlow.shown.primary.getVisibility());
        // One install attempt has been counted.
        assertEquals(1, a.state.updateAttemptCount());
    }

    @Test
    public void anUnreachableFileAndACancelledInstallGetTheirMessages() throws Exception {
        MainActivity a = offered();
        // A 404 on the APK path ends in the network failure message, with the primary button back
        // for a retry.
        StandIn.start().fail("/apk/", 404);
        UpdateFlow.shown.primary.performClick();
        host.until(() -> UpdateFlow.shown.primary.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(a.getString(R.string.update_failed_network), UpdateFlow.shown.status.getText().toString());

        StandIn.start().reset();
        // A cancelled result with status 0 reads as a cancelled install.
        host.installResult = Activity.RESULT_CANCELED;
        host.installStatus = 0;
        UpdateFlow.shown.primary.performClick();
        host.until(() -> !host.outside.isEmpty(), 15_000);
        host.run(300);
        assertTrue(UpdateFlow.shown.status.getText().toString(), UpdateFlow.shown.status.getText().toString().startsWith(a.getString(R.string.update_install_cancelled)));
        // Installs not allowed: the answer becomes the unknown-sources help.
        org.robolectric.Shadows.shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateFlow.onInstallResult(a, Activity.RESULT_CANCELED, null);
        assertTrue(UpdateFlow.shown.status.getText().toString().startsWith(a.getString(R.string.update_unknown_sources_android)));
    }

    @Test
    public void settingsChecksAndSaysUpToDateOrFailed() throws Exception {
        MainActivity a = home();
        StandIn.start().reset();
        // Offering the installed VERSION_CODE yields the up-to-date toast and no offer; a 500 on
        // the manifest path then gives the check-failed toast.
        StandIn.start().offerVersion(AppConfig.VERSION_CODE);
        a.showTab(MainActivity.Tab.SETTINGS, true);
        host.tap("Check for updates");
        host.run(1500);
        assertEquals(a.getString(R.string.update_up_to_date, "3.5.14"), ShadowToast.getTextOfLatestToast());
        assertNull(UpdateFlow.shown);
        StandIn.start().fail("/androidtv/", 500);
        host.tap("Check for updates");
        host.run(1500);
        assertEquals(a.getString(R.string.update_check_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDownloadMustMatchItsHashSizeAndPackage() throws Exception {
        Activity a = home();
        String good = "https://tvapp.example/apk/seldalin-tv-28.apk";
        String sha = "0000000000000000000000000000000000000000000000000000000000000000";
        // The first two manifests, with and without a size, must both fail with HASH.
        assertFailure(UpdateInstaller.Failure.HASH, a, UpdateManifest.parse("{\"version_code\":28,\"version_name\":\"x\",\"url\":\""
                + good + "\",\"sha256\":\"" + sha + "\"}", UpdateManifest.URL));
        assertFailure(UpdateInstaller.Failure.HASH, a, UpdateManifest.parse("{\"version_code\":28,\"version_name\":\"x\",\"url\":\""
                + good + "\",\"sha256\":\"" + sha + "\",\"size\":1000}", UpdateManifest.URL));
        // Right file, but not the version the manifest promised.
        String real = realSha();
        assertFailure(UpdateInstaller.Failure.PACKAGE, a, UpdateManifest.parse("{\"version_code\":29,\"version_name\":\"x\",\"url\":\""
                + good + "\",\"sha256\":\"" + real + "\"}", UpdateManifest.URL));
        // A manifest may not send the file over another scheme, nor without a hash.
        assertNull(UpdateManifest.parse("{\"version_code\":28,\"version_name\":\"x\",\"url\":\"http://tvapp.example/a.apk\",\"sha256\":\"" + real + "\"}", UpdateManifest.URL));
        assertNull(UpdateManifest.parse("{\"version_code\":28,\"version_name\":\"x\",\"url\":\"/a.apk\"}", UpdateManifest.URL));
    }

    /**
     * Lowercase hex SHA-256 of the test APK, two digits per byte via %02x (byte 0x0a becomes
     * "0a"), 64 characters for the 32-byte digest.
     */
    private static String realSha() throws Exception {
        byte[] apk = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/update/seldalin-tv-28.apk"));
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * fetchAndVerify must throw an UpdateException carrying the expected failure; returning
     * normally fails the test with the URL it verified. It runs with a fresh AtomicBoolean and a
     * progress callback that does nothing.
     */
    private static void assertFailure(UpdateInstaller.Failure expected, Activity a, UpdateManifest m) {
        try {
            UpdateInstaller.fetchAndVerify(a, m, new AtomicBoolean(), p -> { });
            fail("verified " + m.apkUrl);
        } catch (UpdateInstaller.UpdateException e) {
            assertEquals(e.getMessage(), expected, e.failure);
        }
    }
}
