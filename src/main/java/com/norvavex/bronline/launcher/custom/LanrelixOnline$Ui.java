package com.norvavex.bronline.launcher.custom;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public final class LanrelixOnline$Ui implements Runnable {
    private final Activity activity;
    private final int failed;
    private final String text;

    public LanrelixOnline$Ui(Activity activity, int failed, String text) {
        this.activity = activity;
        this.failed = failed;
        this.text = text;
    }

    @Override
    public void run() {
        View tv = LanrelixChecks.fv(activity, activity.getWindow().getDecorView(), "lanrelix_server_status");
        if (tv != null) {
            ((TextView) tv).setText(text);
            ((TextView) tv).setTextColor(failed != 0 ? 0xFFFF6B6B : 0xD9FFFFFF);
        }
    }
}
