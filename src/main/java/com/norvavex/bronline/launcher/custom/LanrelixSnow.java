/*
 * Starts a repeating-style animation on each child of the snow container, cycling through three
 * animation resources by index so neighbouring flakes move differently. Any failure, such as a
 * missing container, a container that is not a ViewGroup or a missing animation resource, is
 * swallowed and leaves the remaining flakes unanimated.
 */
package com.norvavex.bronline.launcher.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public final class LanrelixSnow {
    public static void start(Activity activity) {
        try {
            View snow = activity.findViewById(LanrelixServerPicker.id(activity, "lanrelix_snow", "id"));
            if (snow == null) {
                return;
            }
            // The cast assumes the snow view is a ViewGroup; a ClassCastException ends here in the
            // catch below.
            ViewGroup container = (ViewGroup) snow;
            int childCount = container.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                View flake = container.getChildAt(i);
                // Children 0, 3 and 6 get animation a, children 1 and 4 get b, and children 2 and
                // 5 get c.
                int mod = i % 3;
                String animName = "lanrelix_snow_a";
                if (mod == 0) {
                    animName = "lanrelix_snow_a";
                } else if (mod == 1) {
                    animName = "lanrelix_snow_b";
                } else if (mod == 2) {
                    animName = "lanrelix_snow_c";
                }

                int resId = LanrelixServerPicker.id(activity, animName, "anim");
                Animation anim = AnimationUtils.loadAnimation(activity, resId);
                flake.startAnimation(anim);
            }
        } catch (Exception e) {
        }
    }
}
