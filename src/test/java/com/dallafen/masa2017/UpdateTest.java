/*
 * Starts SplashActivity after writing an update address to the "updateurl" preference, and checks
 * how the update dialog behaves. A non-empty address shows updateDialog. Launch.pressUpdate
 * confirms it and returns the installer Intent, and the downloaded file is then compared byte for
 * byte with the server's update_apk content. Every test ends with assertStartGoesOn: with no
 * active server configured, the splash finishes and opens SettingsActivity with showMessage
 * "noserver".
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.launcher.Launch;
import stubs.server.StubServer;

/** The update offered at the start: the dialog, the download from the stand-in server, the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        Launch.reset(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    SplashActivity startWithUpdate(String address) {
        // Committed before the splash starts, so the splash reads the address at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit().putString("updateurl", address).commit();
        return (SplashActivity) Launch.start(SplashActivity.class, null);
    }

    // with no active server the start goes on to the server screen
    void assertStartGoesOn(SplashActivity splash) {
        assertTrue(Launch.idleUntil(splash::isFinishing));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("noserver", next.getStringExtra("showMessage"));
    }

    @Test
    public void updateDownloadsFileAndStartsInstaller() throws Exception {
        SplashActivity splash = startWithUpdate("http://127.0.0.1:" + server.port + "/update/app.apk");
        assertTrue(splash.updateDialog.isShowing());
        Intent installer = Launch.pressUpdate(splash);
        // Pressing Update first asks for a runtime permission, and the test pins the request code
        // of that request.
        assertEquals(4123, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.dallafen.masa2017.provider/download/app.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File file = new File(Environment.getExternalStorageDirectory(), "download/app.apk");
        // The server keeps the update body as a string, so it is compared as UTF-8 bytes with the
        // downloaded file.
        assertArrayEquals(server.data.data.getString("update_apk").getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        assertStartGoesOn(splash);
    }

    @Test
    public void laterGoesOnWithStart() {
        SplashActivity splash = startWithUpdate("http://127.0.0.1:" + server.port + "/update/app.apk");
        // The negative button is Later: the download is skipped and the start continues.
        splash.updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertStartGoesOn(splash);
    }

    @Test
    public void noAddressNoDialog() {
        // With an empty address the dialog object still exists but is never shown, and the start
        // continues.
        SplashActivity splash = startWithUpdate("");
        assertFalse(splash.updateDialog.isShowing());
        assertStartGoesOn(splash);
    }
}
