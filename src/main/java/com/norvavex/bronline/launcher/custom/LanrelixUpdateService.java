/*
 * Downloads an APK in a foreground service and, once the file passes its checks, posts a
 * notification that opens the package installer. A start intent with a "url" extra launches a Job
 * thread unless one is already running; an intent with action "cancel", sent by the notification's
 * button, sets a flag that the download loop tests before each read. Progress and outcome are
 * published through static fields and through progress notification 7413. fin() clears busy,
 * removes the foreground notification and stops the service, and on success posts install
 * notification 7414.
 */
package com.norvavex.bronline.launcher.custom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class LanrelixUpdateService extends Service {
    /**
     * Expected SHA-256 of the APK as hex; when null, the hash check is skipped entirely.
     */
    public static String sha;

    /**
     * Set when a download starts and cleared only in fin(), so start intents arriving while it is
     * true are ignored.
     */
    public static boolean busy;
    public static int pct;
    public static String txt;
    /**
     * Set to 2 on success and 3 on every other outcome of Job.
     */
    public static int st;
    /**
     * Reset for each new download and polled by Job before every read.
     */
    public static boolean cancel;

    public IBinder onBind(Intent i) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only sets the flag; the running Job sees it at its next loop check and ends through
            // fin(false).
            if ("cancel".equals(intent.getAction())) {
                cancel = true;
                return START_NOT_STICKY;
            }

            if (!busy) {
                String url = intent.getStringExtra("url");
                if (url != null) {
                    busy = true;
                    cancel = false;
                    // On API 26 and up the channel must exist before the notification below is
                    // posted with it.
                    chan(this);
                    Notification n = build(this, "Подготовка...", 0);
                    // The three-argument startForeground with a service type exists from API 29
                    // (Q).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(7413, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    } else {
                        startForeground(7413, n);
                    }

                    new Thread(new Job(this, url)).start();
                } else {
                    // A start intent without a url stops the service at once.
                    stopSelf();
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Creating a channel with an existing id does not duplicate it, so calling this on every
     * download is harmless.
     */
    static void chan(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("lanrelix_update",
                    "Обновление лаунчера", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(ch);
        }
    }

    static Notification build(Context ctx, String text, int pct) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "lanrelix_update");
        b.setContentTitle("Загрузка обновления лаунчера...");
        b.setContentText(text);
        b.setSmallIcon(ctx.getApplicationInfo().icon);
        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        b.setProgress(100, pct, false);
        Intent cancelIntent = new Intent(ctx, LanrelixUpdateService.class);
        cancelIntent.setAction("cancel");
        // The cancel button delivers a "cancel" intent back to onStartCommand through a
        // PendingIntent with request code 1.
        b.addAction(0, "Отмена", PendingIntent.getService(ctx, 1, cancelIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b.build();
    }

    static void fin(Service svc, boolean ok) {
        // busy is cleared first so a new start intent is accepted after this point.
        busy = false;
        // Passing true also removes progress notification 7413.
        svc.stopForeground(true);
        if (ok) {
            try {
                // Points at the same file Job writes, exposed through the FileProvider authority
                // lanrelix.russia.provider.
                Uri uri = FileProvider.getUriForFile(svc, "lanrelix.russia.provider",
                        new File(svc.getExternalFilesDir(null), "lanrelix_update.apk"));
                Intent i = new Intent("android.intent.action.INSTALL_PACKAGE");
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; NEW_TASK is needed
                // because the activity is launched from outside any activity.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pi = PendingIntent.getActivity(svc, 2, i,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder b = new NotificationCompat.Builder(svc, "lanrelix_update");
                b.setContentTitle("Обновление загружено");
                b.setContentText("Нажмите, чтобы установить");
                b.setSmallIcon(svc.getApplicationInfo().icon);
                b.setAutoCancel(true);
                b.setContentIntent(pi);
                ((NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(7414, b.build());
            } catch (Throwable t) {
            }
        }

        // Runs on both success and failure, after any install notification is posted.
        svc.stopSelf();
    }

    public static final class Job implements Runnable {
        private final Service svc;
        private final String url;

        public Job(Service svc, String url) {
            this.svc = svc;
            this.url = url;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream fos = null;

            try {
                // Shares its path with fin(); any earlier file is deleted first so a leftover
                // partial download cannot be offered.
                File out = new File(svc.getExternalFilesDir(null), "lanrelix_update.apk");
                out.delete();
                conn = (HttpURLConnection)(new URL(url)).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // Any status other than 200 skips to the failure path below.
                if (conn.getResponseCode() == 200) {
                    // -1 when the server sends no length; the completeness check then accepts any
                    // size and the percentage stays 0.
                    int total = conn.getContentLength();
                    in = conn.getInputStream();
                    fos = new FileOutputStream(out);
                    byte[] buf = new byte[65536];
                    int done = 0;
                    long lastUiTime = SystemClock.elapsedRealtime();

                    // The label lets a hash mismatch inside the inner loop leave this outer loop
                    // directly.
                    download:
                    while (!LanrelixUpdateService.cancel) {
                        int n = in.read(buf);
                        if (n < 0) {
                            fos.close();
                            in.close();
                            // A stream that ends short of the announced length falls to the break
                            // below and fails.
                            if (total <= 0 || done == total) {
                                PackageManager pm = svc.getPackageManager();
                                // Returns null when the file is not a readable APK, which rejects
                                // it.
                                PackageInfo pi = pm.getPackageArchiveInfo(out.getAbsolutePath(), 0);
                                // Only a newer build of this same package is accepted
                                if (pi != null && svc.getPackageName().equals(pi.packageName) && pi.versionCode > pm.getPackageInfo(svc.getPackageName(), 0).versionCode) {
                                    String expect = LanrelixUpdateService.sha;
                                    if (expect != null) {
                                        // The file is hashed in 16 KB chunks after being fully
                                        // written.
                                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                                        FileInputStream fis = new FileInputStream(out);
                                        byte[] cbuf = new byte[16384];

                                        while (true) {
                                            int r = fis.read(cbuf);
                                            if (r < 0) {
                                                fis.close();
                                                // Signum 1 makes the digest non-negative, and
                                                // comparing BigIntegers ignores leading zeros and
                                                // hex letter case. Invalid hex in sha throws
                                                // NumberFormatException, which the outer catch turns
                                                // into failure.
                                                BigInteger got = new BigInteger(1, md.digest());
                                                if (!got.equals(new BigInteger(expect, 16))) {
                                                    break download;
                                                }
                                                break;
                                            }

                                            md.update(cbuf, 0, r);
                                        }
                                    }

                                    // The only success path: it reports 100 percent and status 2,
                                    // then returns, so the failure lines after finally are
                                    // skipped.
                                    LanrelixUpdateService.pct = 100;
                                    LanrelixUpdateService.st = 2;
                                    LanrelixUpdateService.fin(svc, true);
                                    return;
                                }
                            }
                            // Reached for an incomplete download or a rejected package, which
                            // leads to the failure path.
                            break;
                        }

                        fos.write(buf, 0, n);
                        done += n;
                        long now = SystemClock.elapsedRealtime();
                        // Limits notification and status updates to one every 500 ms.
                        if ((int)(now - lastUiTime) >= 500) {
                            lastUiTime = SystemClock.elapsedRealtime();
                            // total/100 is the number of bytes per percent: with a total of
                            // 2000000 and 500000 done, the result is 500000 / 20000 = 25. A total
                            // under 100, including -1, gives 0 and avoids dividing by zero.
                            int pct = total >= 100 ? done / (total / 100) : 0;
                            // Also advances LanrelixSpeed's shared line() state.
                            String line = LanrelixSpeed.lineI(done, total);
                            LanrelixUpdateService.txt = line;
                            LanrelixUpdateService.pct = pct;
                            Notification n2 = LanrelixUpdateService.build(svc, line, pct);
                            ((NotificationManager)svc.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7413, n2);
                        }
                    }
                }
            } catch (Throwable t) {
            } finally {
                // Streams may already be closed on the completion path; a second close is harmless
                // or caught here.
                try { if (fos != null) fos.close(); } catch (Exception ignored) { }
                try { if (in != null) in.close(); } catch (Exception ignored) { }
                if (conn != null) conn.disconnect();
            }

            // Reached after cancel, a non-200 response, an incomplete download, a rejected
            // package, a hash mismatch or any exception.
            LanrelixUpdateService.st = 3;
            LanrelixUpdateService.fin(svc, false);
        }
    }
}
