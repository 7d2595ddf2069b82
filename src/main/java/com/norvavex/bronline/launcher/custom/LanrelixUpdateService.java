package com.norvavex.bronline.launcher.custom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public final class LanrelixUpdateService extends Service {
    public static String sha;

    public static boolean busy;
    public static int pct;
    public static String txt;
    public static int st;
    public static boolean cancel;

    public IBinder onBind(Intent i) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("cancel".equals(intent.getAction())) {
                cancel = true;
                return START_NOT_STICKY;
            }

            if (!busy) {
                String url = intent.getStringExtra("url");
                if (url != null) {
                    busy = true;
                    cancel = false;
                    chan(this);
                    Notification n = build(this, "Подготовка...", 0);
                    if (Build.VERSION.SDK_INT >= 29) {
                        startForeground(7413, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    } else {
                        startForeground(7413, n);
                    }

                    new Thread(new LanrelixUpdateService$Job(this, url)).start();
                } else {
                    stopSelf();
                }
            }
        }

        return START_NOT_STICKY;
    }

    static void chan(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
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
        b.addAction(0, "Отмена", PendingIntent.getService(ctx, 1, cancelIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b.build();
    }

    static void fin(Service svc, boolean ok) {
        busy = false;
        svc.stopForeground(true);
        if (ok) {
            try {
                Uri uri = FileProvider.getUriForFile(svc, "lanrelix.russia.provider",
                        new File(svc.getExternalFilesDir(null), "lanrelix_update.apk"));
                Intent i = new Intent("android.intent.action.INSTALL_PACKAGE");
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                i.addFlags(1 | Intent.FLAG_ACTIVITY_NEW_TASK);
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

        svc.stopSelf();
    }
}
