/*
 * Shows UpdateManager's notice for a package on the stub server and answers yes. It then waits
 * until an install intent is started and compares the downloaded file with the server's package
 * byte for byte.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fw.gps.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** Yes on the update question downloads the server's package and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void yesDownloadsThePackageAndStartsTheInstaller() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = "http://127.0.0.1:" + server.port() + "/update/update.apk";

        new UpdateManager(activity).showNoticeDialog(path);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // The download runs in the background; peek leaves the intent in place for the get that
        // follows.
        AppTestSupport.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is given a file Uri to the saved package, whose bytes must equal what the
        // server serves.
        assertEquals("file", install.getData().getScheme());
        File apk = new File(install.getData().getPath());
        assertEquals("update.apk", apk.getName());
        assertArrayEquals(server.updatePackage(), Files.readAllBytes(apk.toPath()));
    }
}
