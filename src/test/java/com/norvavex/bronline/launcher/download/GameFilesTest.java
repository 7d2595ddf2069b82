/*
 * Checks the game download end to end. Play, or MainActivity.go called directly, runs a
 * DownloadWorker against a Site whose files.txt lists two files, and the test waits until either
 * JNIActivity is started or the download line shows an error. The tests cover a clean download
 * with the nick reaching the game, a file already in place, a file the server lacks, and a worker
 * stopped before ParDl runs.
 */
package com.norvavex.bronline.launcher.download;

import static lanrelix.russia.Site.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norvavex.bronline.game.core.JNIActivity;
import com.norvavex.bronline.launcher.activities.MainActivity;
import com.norvavex.bronline.launcher.custom.LanrelixChecks;
import com.norvavex.bronline.launcher.data.MyFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CancellationException;

import lanrelix.russia.R;
import lanrelix.russia.Site;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    private Site site;
    private MainActivity a;

    @Before
    public void launcherWithTwoGameFiles() throws Exception {
        LanrelixChecks.busy = 0;
        // The listed sizes match the served contents, 12 and 3 bytes, so a finished download
        // passes the worker's size check on the next run.
        site = Site.usual()
            .put("lanrelix/files.txt", "12 data/main.scm\n3 data/ver.txt\n")
            .put("lanrelix/files/data/main.scm", "script bytes")
            .put("lanrelix/files/data/ver.txt", "v42");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads a downloaded file from the folder that DownloadWorker resolves its paths against.
     */
    private String local(String path) throws Exception {
        return new String(Files.readAllBytes(new File(a.getExternalFilesDir(null), path).toPath()), StandardCharsets.UTF_8);
    }

    private Intent started() throws Exception {
        TextView line = a.findViewById(R.id.lanrelix_download);
        // Ends on whichever comes first, a started activity or an error line; after an error the
        // result is null because no activity was started.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || line.getText().toString().startsWith("Ошибка"));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void play_downloadsMissingFilesThenStartsTheGame() throws Exception {
        TextView play = a.findViewById(R.id.button_play);
        waitFor(play::isEnabled);
        ((EditText) a.findViewById(R.id.lanrelix_nick)).setText("Ivan_Petrov");
        // The click stores the trimmed nick and runs the launch guard, which leads to go() and the
        // download.
        play.performClick();
        Intent game = started();
        assertEquals(JNIActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("script bytes", local("data/main.scm"));
        assertEquals("v42", local("data/ver.txt"));
        // The game screen reads the nick from the same preferences the launcher saved it to.
        assertEquals("Ivan_Petrov", Robolectric.buildActivity(JNIActivity.class, game).setup().get().getNick());
    }

    @Test
    public void fileInPlace_isNotFetchedAgain() throws Exception {
        File kept = new File(a.getExternalFilesDir(null), "data/main.scm");
        kept.getParentFile().mkdirs();
        // "local script" is also 12 bytes, the size listed for main.scm, so the worker counts the
        // file as current and does not fetch it.
        Files.write(kept.toPath(), "local script".getBytes(StandardCharsets.UTF_8));
        // Calling go() directly skips the status and update guard.
        a.go();
        assertEquals(JNIActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("local script", local("data/main.scm"));
        assertEquals("v42", local("data/ver.txt"));
    }

    @Test
    public void fileMissingOnServer_showsTheErrorAndStartsNoGame() throws Exception {
        // Deleting the file from the Site makes its request answer 404.
        new File(site.dir, "lanrelix/files/data/ver.txt").delete();
        a.go();
        // The error ends the run, so no game is started and the line shows the message that
        // FileDownload built.
        assertNull(started());
        assertEquals("Ошибка загрузки: HTTP 404 https://launcher.example/lanrelix/files/data/ver.txt",
            ((TextView) a.findViewById(R.id.lanrelix_download)).getText().toString());
    }

    @Test
    public void stoppedWorker_cancelsTheRun() {
        DownloadWorker worker = new DownloadWorker(a);
        worker.stop();
        MyFile file = new MyFile(new File(a.getExternalFilesDir(null), "data/ver.txt"), 3,
            "https://launcher.example/lanrelix/files/data/ver.txt");
        // FileDownload checks the stop flag before connecting, so the CancellationException comes
        // out of ParDl.run without any request being made.
        assertThrows(CancellationException.class, () -> ParDl.run(worker, Collections.singletonList(file)));
    }
}
