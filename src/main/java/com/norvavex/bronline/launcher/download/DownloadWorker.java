/*
 * Brings the game files up to date, then starts the game. The launcher server's files.txt lists a
 * file a line as "<size> <path>"; each file that is missing under the game folder, or of another
 * size, is fetched from the server's files/ folder by ParDl on ten threads. countSizeFiles holds
 * the bytes to fetch, which ParDl.add corrects where the server's length differs from the list.
 * Progress and errors show in the launcher's lanrelix_download line; after an error, or once the
 * worker is stopped, no game starts.
 */
package com.norvavex.bronline.launcher.download;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.norvavex.bronline.game.core.JNIActivity;
import com.norvavex.bronline.launcher.custom.LanrelixChecks;
import com.norvavex.bronline.launcher.custom.LanrelixSpeed;
import com.norvavex.bronline.launcher.data.MyFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lanrelix.russia.R;

public final class DownloadWorker implements Runnable {
    private static final String LIST_URL = "https://launcher.example/lanrelix/files.txt";
    private static final String FILES_URL = "https://launcher.example/lanrelix/files/";

    public volatile long countSizeFiles;
    private final AtomicLong done = new AtomicLong();
    private final Activity activity;
    private volatile boolean stopped;
    private volatile long shown;

    public DownloadWorker(Activity activity) {
        this.activity = activity;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Counts bytes that a download wrote, and shows the progress line at most every 250 ms.
     */
    public void progress(long bytes) {
        done.addAndGet(bytes);
        long now = SystemClock.elapsedRealtime();
        if (now - shown >= 250) {
            shown = now;
            activity.runOnUiThread(new Ui(this, null, false));
        }
    }

    @Override
    public void run() {
        try {
            String raw = LanrelixChecks.fetch(LIST_URL);
            if (raw == null) throw new IOException("нет списка файлов");
            File dir = activity.getExternalFilesDir(null);
            List<MyFile> list = new ArrayList<>();
            for (String line : raw.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                int sp = line.indexOf(' ');
                long size = Long.parseLong(line.substring(0, sp));
                String path = line.substring(sp + 1).trim();
                File f = new File(dir, path);
                if (!f.isFile() || f.length() != size) {
                    list.add(new MyFile(f, size, FILES_URL + path));
                    countSizeFiles += size;
                }
            }
            ParDl.run(this, list);
            if (!stopped) activity.runOnUiThread(new Ui(this, null, true));
        } catch (Throwable t) {
            if (!stopped) activity.runOnUiThread(new Ui(this, "Ошибка загрузки: " + t.getMessage(), false));
        }
    }

    private static final class Ui implements Runnable {
        private final DownloadWorker w; private final String text; private final boolean game;
        Ui(DownloadWorker w, String text, boolean game) { this.w = w; this.text = text; this.game = game; }

        @Override
        public void run() {
            final TextView line = w.activity.findViewById(R.id.lanrelix_download);
            line.setText(text != null ? text
                : LanrelixSpeed.lineMB(w.done.get() / 1048576.0F, w.countSizeFiles / 1048576.0F));
            if (game) w.activity.startActivity(new Intent(w.activity, JNIActivity.class));
        }
    }
}
