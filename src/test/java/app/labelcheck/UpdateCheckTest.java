/*
 * Runs the update check against UpdateServer on a loopback port, swapping the served document
 * between a newer version and the current one. Through this it sees the start-up dialog, the
 * once-a-day limit, the Download intent, the up-to-date toast and the failure toast. It also sends
 * UpdateReceiver two broadcasts, to show that the notice comes only after the package is replaced.
 */
package app.labelcheck;

import static app.labelcheck.Start.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import updateserver.UpdateServer;

/** The update check against the stand-in server, and the notice after an update in place. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test public void checksOnceADayAndByHand() throws Exception {
        // A temporary copy is served so the test can change its contents while the server runs,
        // leaving the fixture files untouched.
        Path doc = Files.createTempFile("version", ".json");
        Files.copy(Path.of("stubs/server/newer.json"), doc, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try (UpdateServer server = new UpdateServer(doc)) {
            Cfg.updateUrl = server.url;
            // The check on start finds a newer version than the installed 1.0, so it offers the
            // update at once.
            ActivityController<MainActivity> first = Start.launch(true);
            assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            tap("Later");
            // A second launch on the same day must not ask again: after both launches the server
            // has seen exactly one request.
            first.pause().stop().destroy();
            Start.launch(true);
            assertEquals(1, server.requests.get());

            tap("\u2699");
            tap("Check for updates (installed: 1.0)");
            tap("Download");
            // Download hands the link from the document to ACTION_VIEW.
            Intent view = shadowOf(Start.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://labelcheck.example/download/labelcheck-1.1.apk", view.getDataString());

            // The server reads the file anew for each request, so the same button now reports that
            // the app is up to date.
            Files.copy(Path.of("stubs/server/current.json"), doc, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            tap("Check for updates (installed: 1.0)");
            assertEquals("LabelCheck 1.0 is up to date.", ShadowToast.getTextOfLatestToast());
            // Once the server is closed the connection fails, and the check by hand reports the
            // failure in a toast.
            server.close();
            tap("Check for updates (installed: 1.0)");
            assertEquals("Could not check for updates.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void theNoticeFollowsOnlyAnUpdateInPlace() {
        NotificationManager nm = Start.app().getSystemService(NotificationManager.class);
        // A boot broadcast must post nothing; only MY_PACKAGE_REPLACED posts the notice, and
        // tapping it opens MainActivity.
        new UpdateReceiver().onReceive(Start.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        new UpdateReceiver().onReceive(Start.app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_bell, n.getSmallIcon().getResId());
        assertEquals("Version 1.0 is installed.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
