package com.norvavex.bronline.launcher.custom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class LanrelixUpdateService$Job implements Runnable {
    private final Service svc;
    private final String url;

    public LanrelixUpdateService$Job(Service svc, String url) {
        this.svc = svc;
        this.url = url;
    }

    @Override
    public void run() {
        Service svc = this.svc;
        String url = this.url;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;

        try {
            File out = new File(svc.getExternalFilesDir((String)null), "lanrelix_update.apk");
            out.delete();
            conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() == 200) {
                int total = conn.getContentLength();
                in = conn.getInputStream();
                fos = new FileOutputStream(out);
                byte[] buf = new byte[65536];
                int done = 0;
                long lastUiTime = SystemClock.elapsedRealtime();

                download:
                while (!LanrelixUpdateService.cancel) {
                    int n = in.read(buf);
                    if (n < 0) {
                        fos.close();
                        in.close();
                        if (total <= 0 || done == total) {
                            PackageManager pm = svc.getPackageManager();
                            PackageInfo pi = pm.getPackageArchiveInfo(out.getAbsolutePath(), 0);
                            // Only a newer build of this same package is accepted
                            if (pi != null && svc.getPackageName().equals(pi.packageName) && pi.versionCode > pm.getPackageInfo(svc.getPackageName(), 0).versionCode) {
                                String expect = LanrelixUpdateService.sha;
                                if (expect != null) {
                                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                                    FileInputStream fis = new FileInputStream(out);
                                    byte[] cbuf = new byte[16384];

                                    while (true) {
                                        int r = fis.read(cbuf);
                                        if (r < 0) {
                                            fis.close();
                                            BigInteger got = new BigInteger(1, md.digest());
                                            if (!got.equals(new BigInteger(expect, 16))) {
                                                break download;
                                            }
                                            break;
                                        }

                                        md.update(cbuf, 0, r);
                                    }
                                }

                                LanrelixUpdateService.pct = 100;
                                LanrelixUpdateService.st = 2;
                                LanrelixUpdateService.fin(svc, true);
                                return;
                            }
                        }
                        break;
                    }

                    fos.write(buf, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    if ((int)(now - lastUiTime) >= 500) {
                        lastUiTime = SystemClock.elapsedRealtime();
                        int pct = total >= 100 ? done / (total / 100) : 0;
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
            try { if (fos != null) fos.close(); } catch (Exception ignored) { }
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            if (conn != null) conn.disconnect();
        }

        LanrelixUpdateService.st = 3;
        LanrelixUpdateService.fin(svc, false);
    }
}
