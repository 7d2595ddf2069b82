/*
 * Wires the server-selection button to a dialog and starts the check, snow and online-status
 * helpers for the activity. Resource ids are resolved by name at runtime through id(), which the
 * snow helper also uses. Open builds a fresh dialog on each click and copies the current status
 * text into it. Close dismisses the dialog, and for the pick buttons first stores the server
 * choice in shared preferences.
 */
package com.norvavex.bronline.launcher.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public final class LanrelixServerPicker {
    public static void bind(Activity activity) {
        View sel = activity.findViewById(id(activity, "lanrelix_select_server", "id"));
        // If the layout has no select button, no listener is set, but the three helpers below are
        // still started.
        if (sel != null) sel.setOnClickListener(new Open(activity));
        LanrelixChecks.start(activity);
        LanrelixSnow.start(activity);
        LanrelixOnline.start(activity);
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists, so callers
     * get 0 instead of an exception.
     */
    static int id(Activity activity, String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    public static final class Open implements View.OnClickListener {
        private final Activity activity;

        public Open(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Activity a = this.activity;
            // A new dialog is built and inflated from the layout named lanrelix_server_dialog on
            // every click; none is reused.
            Dialog d = new Dialog(a);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View root = LayoutInflater.from(a).inflate(
                    LanrelixServerPicker.id(a, "lanrelix_server_dialog", "layout"), null);
            d.setContentView(root);

            Window w = d.getWindow();
            if (w != null) {
                // Replaces the default dialog window background with a transparent one so only the
                // inflated layout is drawn.
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            View b1 = root.findViewById(LanrelixServerPicker.id(a, "lanrelix_pick_red", "id"));
            // The RED button and the OK button share one Close with isRed true, so either of them
            // saves the choice before dismissing.
            Close c = new Close(d, a, true);
            b1.setOnClickListener(c);
            root.findViewById(LanrelixServerPicker.id(a, "lanrelix_pick_ok", "id"))
                    .setOnClickListener(c);

            // Reads the status view that LanrelixOnline fills; the dialog gets a snapshot taken at
            // open time and is not refreshed while it stays open.
            View s = a.findViewById(LanrelixServerPicker.id(a, "lanrelix_server_status", "id"));
            if (s != null) {
                CharSequence t = ((TextView) s).getText();
                ((TextView) root.findViewById(LanrelixServerPicker.id(a, "lanrelix_pick_online", "id")))
                        .setText(t);
            }

            // The close button dismisses the dialog without writing any preference.
            root.findViewById(LanrelixServerPicker.id(a, "lanrelix_pick_close", "id"))
                    .setOnClickListener(new Close(d, a, false));

            d.show();
        }
    }

    public static final class Close implements View.OnClickListener {
        private final Dialog dialog;
        private final Activity activity;
        private final boolean isRed;

        public Close(Dialog dialog, Activity activity, boolean isRed) {
            this.dialog = dialog;
            this.activity = activity;
            this.isRed = isRed;
        }

        @Override
        public void onClick(View view) {
            if (isRed) {
                // Stores 0 under USER_SERVER in the "preferences" file; apply() commits to memory
                // at once and writes to disk asynchronously.
                activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                        .edit().putInt("USER_SERVER", 0).apply();
            }
            dialog.dismiss();
        }
    }
}
