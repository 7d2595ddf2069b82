/*
 * Drives the intro and the launcher screen under Robolectric against a Site that serves the
 * launcher's files from its folder site.dir. The tests cover the status and maintenance handling,
 * the server picker, the online line, the snow and the launch guard. Tests change what Site serves
 * with put, or by deleting a file in site.dir, then use waitFor until the background checks show
 * their result on the UI. LanrelixChecks keeps busy and chk in statics, so both are cleared before
 * each test; launcher() is shared with the update tests.
 */
package com.norvavex.bronline.launcher;

import static lanrelix.russia.Site.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.norvavex.bronline.launcher.activities.MainActivity;
import com.norvavex.bronline.launcher.custom.LanrelixChecks;
import com.norvavex.bronline.launcher.custom.LanrelixOnline;

import java.io.File;

import lanrelix.russia.R;
import lanrelix.russia.Site;
import lanrelix.russia.intro.IntroActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The maintenance text the notice falls back to when status.txt gives no second line.
     */
    private static final String USUAL = "Ведутся технические работы. Зайдите позже.";

    @Before
    public void clearGuard() {
        LanrelixChecks.busy = 0;
        LanrelixChecks.chk = false;
    }

    /**
     * Takes MainActivity through its whole start, so LanrelixServerPicker.bind has already begun
     * the background checks when this returns.
     */
    static MainActivity launcher() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void intro_opensLauncherOnceWithItsExtras() {
        // The server extra checks that IntroActivity passes its own extras on to the launcher.
        ActivityController<IntroActivity> run = Robolectric.buildActivity(IntroActivity.class,
            new Intent().putExtra("server", "RED")).setup();
        IntroActivity intro = run.get();
        ViewGroup frame = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView video = shadowOf((VideoView) frame.getChildAt(0));
        assertEquals("android.resource://lanrelix.russia/raw/intro_video", video.getVideoURIString());
        // The video pauses and resumes along with the activity.
        run.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        run.resume();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Only after the video completes does a tap on the frame open the launcher.
        video.getOnCompletionListener().onCompletion(null);
        frame.performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("RED", next.getStringExtra("server"));
        // A second look at the started activities finds nothing, so the launcher is opened once
        // only.
        assertNull(shadowOf(intro).getNextStartedActivity());
        // Once finished, the video stays paused across a pause and resume instead of starting
        // again.
        run.pause().resume();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    @Test
    public void status_givesPlayItsStatesAndMaintenanceShowsItsMessage() throws Exception {
        Site site = Site.usual();
        MainActivity a = launcher();
        TextView play = a.findViewById(R.id.button_play);
        // Play is enabled only after the status check passes, and waitFor covers that background
        // check.
        waitFor(play::isEnabled);
        assertEquals("▶  ИГРАТЬ", text(play));

        // A status.txt that starts with maintenance turns Play into the maintenance label,
        // disables it and shows the second line in the notice dialog.
        site.put("lanrelix/status.txt", "maintenance\nРаботы до 18:00\n");
        waitFor(() -> text(play).equals("ТЕХРАБОТЫ"));
        assertFalse(play.isEnabled());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Работы до 18:00", text(notice.findViewById(R.id.lanrelix_notice_text)));
    }

    @Test
    public void maintenanceWithoutMessage_showsTheUsualText() throws Exception {
        Site.usual().put("lanrelix/status.txt", "maintenance\n");
        launcher();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(USUAL, text(ShadowDialog.getLatestDialog().findViewById(R.id.lanrelix_notice_text)));
    }

    /**
     * The picker dialog repeats the online text from the status line; closing it stores nothing,
     * while choosing red closes it and stores USER_SERVER 0 in the shared preferences file.
     */
    @Test
    public void picker_showsOnlineAndRedStoresServer() throws Exception {
        Site.usual();
        MainActivity a = launcher();
        TextView status = a.findViewById(R.id.lanrelix_server_status);
        waitFor(() -> status.length() > 0);
        SharedPreferences prefs = a.getSharedPreferences("preferences", 0);

        a.findViewById(R.id.lanrelix_select_server).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(text(status), text(d.findViewById(R.id.lanrelix_pick_online)));
        d.findViewById(R.id.lanrelix_pick_close).performClick();
        assertFalse(d.isShowing());
        assertFalse(prefs.contains("USER_SERVER"));

        a.findViewById(R.id.lanrelix_select_server).performClick();
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.lanrelix_pick_red).performClick();
        assertFalse(d.isShowing());
        assertEquals(0, prefs.getInt("USER_SERVER", -1));
    }

    @Test
    public void online_readsRedOrSaysUnavailable() throws Exception {
        Site site = Site.usual();
        MainActivity a = launcher();
        TextView status = a.findViewById(R.id.lanrelix_server_status);
        waitFor(() -> status.length() > 0);
        // The served sv.php gives this online count and limit.
        assertEquals("Онлайн: 154 / 1000", text(status));

        // A body that is not JSON and a missing sv.php must both give the unavailable text, in the
        // text color the test expects.
        for (String json : new String[] {"<html>", null}) {
            if (json == null) new File(site.dir, "sv/sv.php").delete(); else site.put("sv/sv.php", json);
            // Clearing the text first lets waitFor tell the new result from the earlier one, and
            // LanrelixOnline.start then runs the online check again.
            status.setText("");
            LanrelixOnline.start(a);
            waitFor(() -> status.length() > 0);
            assertEquals("Сервер недоступен", text(status));
            assertEquals(0xFFFF6B6B, status.getCurrentTextColor());
        }
    }

    @Test
    public void snow_givesEachFlakeItsAnimation() throws Exception {
        Site.usual();
        ViewGroup snow = launcher().findViewById(R.id.lanrelix_snow);
        // Flakes cycle through three durations by index: child 4, for example, gives 4 % 3 = 1 and
        // so 8000 ms; requiring more than three children makes sure the cycle is seen.
        long[] durations = {6000, 8000, 7000};
        assertTrue(snow.getChildCount() > 3);
        for (int i = 0; i < snow.getChildCount(); i++) {
            assertEquals(durations[i % 3], snow.getChildAt(i).getAnimation().getDuration());
        }
    }

    @Test
    public void guard_goesWhenClearAndNotUnderMaintenance() throws Exception {
        Site site = Site.usual();
        MainActivity a = launcher();
        TextView play = a.findViewById(R.id.button_play);
        waitFor(play::isEnabled);
        int[] went = {0};
        // guard first shows the checking label and disables Play, then runs the callback once the
        // checks pass.
        LanrelixChecks.guard(a, () -> went[0]++);
        assertEquals("ПРОВЕРКА...", text(play));
        assertFalse(play.isEnabled());
        waitFor(() -> went[0] == 1);

        site.put("lanrelix/status.txt", "maintenance\n");
        // busy is cleared again, as clearGuard does before each test, so the second guard starts
        // from the same state as the first.
        LanrelixChecks.busy = 0;
        LanrelixChecks.guard(a, () -> went[0]++);
        // Under maintenance the check ends with chk false and maint true and the callback is not
        // run, so went stays 1.
        waitFor(() -> !LanrelixChecks.chk && LanrelixChecks.maint);
        assertEquals(1, went[0]);
    }
}
