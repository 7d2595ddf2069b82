package com.norvavex.bronline.launcher.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public final class LanrelixServerPicker$Close implements View.OnClickListener {
    private final Dialog dialog;
    private final Activity activity;
    private final boolean isRed;

    public LanrelixServerPicker$Close(Dialog dialog, Activity activity, boolean isRed) {
        this.dialog = dialog;
        this.activity = activity;
        this.isRed = isRed;
    }

    @Override
    public void onClick(View view) {
        if (isRed) {
            activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    .edit().putInt("USER_SERVER", 0).apply();
        }
        dialog.dismiss();
    }
}
