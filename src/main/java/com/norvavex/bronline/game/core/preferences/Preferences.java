/*
 * The game's settings, kept in the shared preferences file "preferences", the same file where the
 * launcher's server picker stores USER_SERVER. An unset integer or float reads -1, which is the
 * marker JNIRenderer checks before it seeds defaults.
 */
package com.norvavex.bronline.game.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {
    private static final String NICK = "nick";

    private static SharedPreferences of(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static int getInteger(Context context, String key) {
        return getInteger(context, key, -1);
    }

    public static int getInteger(Context context, String key, int def) {
        return of(context).getInt(key, def);
    }

    public static void putInteger(Context context, String key, int value) {
        of(context).edit().putInt(key, value).apply();
    }

    public static float getFloat(Context context, String key) {
        return of(context).getFloat(key, -1.0f);
    }

    public static void putFloat(Context context, String key, float value) {
        of(context).edit().putFloat(key, value).apply();
    }

    public static String getNick(Context context) {
        return of(context).getString(NICK, "");
    }

    public static void putNick(Context context, String nick) {
        of(context).edit().putString(NICK, nick).apply();
    }
}
