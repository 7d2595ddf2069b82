/*
 * Checks the launcher's forced update. When update.txt offers a newer build, the launcher shows
 * the mandatory-update notice, relabels Play and starts LanrelixUpdateService, which downloads the
 * APK from Site and compares its SHA-256 with the one listed. A matching digest leads to the
 * install flow, first through the unknown-sources settings and then through an install intent sent
 * via the app's content provider; a wrong digest offers a retry. LanrelixUpdateService keeps busy
 * and st in statics, so both are reset before each test.
 */
package com.norvavex.bronline.launcher;

import static lanrelix.russia.Site.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.norvavex.bronline.launcher.activities.MainActivity;
import com.norvavex.bronline.launcher.custom.LanrelixUpdateService;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import lanrelix.russia.R;
import lanrelix.russia.Site;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * An APK built beforehand into target; the tests serve its bytes and hash them.
     */
    private static final File APK = new File("target/lanrelix_update.apk");

    @Before
    public void idleService() {
        LanrelixUpdateService.busy = false;
        LanrelixUpdateService.st = 0;
    }

    /** Serves the newer build with the given SHA-256, opens the launcher and runs the download service as Android would. */
    private static MainActivity download(String sha) throws Exception {
        // update.txt gives, one per line, the build number 2, the APK's address, the notice text
        // and the expected SHA-256.
        Site site = Site.usual().put("lanrelix/update.txt",
            "2\nhttps://launcher.example/lanrelix/lanrelix_update.apk\nНовая версия\n" + sha + "\n");
        Files.copy(APK.toPath(), new File(site.dir, "lanrelix/lanrelix_update.apk").toPath());
        MainActivity a = LauncherTest.launcher();
        // The launcher starts the service in the background, so waitFor holds until the start
        // request has been recorded.
        waitFor(() -> shadowOf(a.getApplication()).peekNextStartedService() != null);
        assertEquals("ОБНОВИТЕ", ((TextView) a.findViewById(R.id.button_play)).getText().toString());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.lanrelix_notice_title);
        assertEquals("ОБЯЗАТЕЛЬНОЕ ОБНОВЛЕНИЕ", title.getText().toString());
        Intent svc = shadowOf(a.getApplication()).getNextStartedService();
        // Robolectric only records a started service, so the test builds it from the recorded
        // intent and runs create and onStartCommand itself.
        Robolectric.buildService(LanrelixUpdateService.class, svc).create().startCommand(0, 1);
        return a;
    }

    private static TextView ok() {
        Dialog screen = ShadowDialog.getLatestDialog();
        return screen.findViewById(R.id.lanrelix_notice_ok);
    }

    @Test
    public void newerBuild_downloadsThenInstallsThroughTheProvider() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(APK.toPath()));
        // BigInteger with sign 1 reads the digest as a positive number, and %064x writes it as 64
        // lowercase hex digits, zero-padded where the digest starts with zero bytes.
        MainActivity a = download(String.format("%064x", new BigInteger(1, digest)));
        waitFor(() -> ok().getText().toString().equals("УСТАНОВИТЬ"));
        // After a good download st is 2 and a notification with the expected id 7414 has been
        // posted.
        assertEquals(2, LanrelixUpdateService.st);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(7414));

        // Installs from this app are not yet allowed at this point, so the first started activity
        // is the unknown-sources settings screen for the package.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:lanrelix.russia", settings.getDataString());

        // Once installs are allowed, OK sends an install intent for the APK shared through the
        // app's provider, with the package-archive MIME type.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        ok().performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("content://lanrelix.russia.provider/files/lanrelix_update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void wrongChecksum_failsAndOffersRetry() throws Exception {
        // A digest that does not match the APK makes the service fail: OK then offers a retry and
        // st ends at 3.
        download("00000000000000000000000000000000000000000000000000000000000000ff");
        waitFor(() -> ok().getText().toString().equals("ПОВТОРИТЬ"));
        assertEquals(3, LanrelixUpdateService.st);
    }
}
