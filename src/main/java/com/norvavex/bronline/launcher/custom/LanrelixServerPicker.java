package com.norvavex.bronline.launcher.custom;

import android.app.Activity;
import android.view.View;

public final class LanrelixServerPicker {
    public static void bind(Activity activity) {
        View sel = activity.findViewById(id(activity, "lanrelix_select_server", "id"));
        if (sel != null) sel.setOnClickListener(new LanrelixServerPicker$Open(activity));
        LanrelixChecks.start(activity);
        LanrelixSnow.start(activity);
        LanrelixOnline.start(activity);
    }

    static int id(Activity activity, String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
