package com.norvavex.bronline.launcher.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public final class LanrelixServerPicker$Open implements View.OnClickListener {
    private final Activity activity;

    public LanrelixServerPicker$Open(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Activity a = this.activity;
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = LayoutInflater.from(a).inflate(
                LanrelixServerPicker.id(a, "lanrelix_server_dialog", "layout"), (ViewGroup) null);
        d.setContentView(root);

        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
        }

        View b1 = root.findViewById(LanrelixServerPicker.id(a, "lanrelix_pick_red", "id"));
        LanrelixServerPicker$Close c = new LanrelixServerPicker$Close(d, a, true);
        b1.setOnClickListener(c);
        root.findViewById(LanrelixServerPicker.id(a, "lanrelix_pick_ok", "id"))
                .setOnClickListener(c);

        View s = a.findViewById(LanrelixServerPicker.id(a, "lanrelix_server_status", "id"));
        if (s != null) {
            CharSequence t = ((TextView) s).getText();
            ((TextView) root.findViewById(LanrelixServerPicker.id(a, "lanrelix_pick_online", "id")))
                    .setText(t);
        }

        root.findViewById(LanrelixServerPicker.id(a, "lanrelix_pick_close", "id"))
                .setOnClickListener(new LanrelixServerPicker$Close(d, a, false));

        d.show();
    }
}
