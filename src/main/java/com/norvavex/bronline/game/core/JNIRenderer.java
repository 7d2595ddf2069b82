/*
 * Drives a native game engine from a GLSurfaceView render thread. The first surface-size callback
 * fills in any missing control, graphics and sound preferences with defaults, packs the stored
 * values into a JSON string, and hands it to JNILib.init together with the surface size and the
 * player's nick as UTF-8 bytes. The static initialized flag ties the three callbacks together.
 * Before it is set, size changes run initialise and frames are skipped; after it is set, size
 * changes only call JNILib.resize and each frame calls JNILib.step. Because the flag is static,
 * every instance of this renderer shares it, and nothing here ever clears it.
 */
package com.norvavex.bronline.game.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.WindowManager;

import com.norvavex.bronline.game.core.preferences.Preferences;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public class JNIRenderer implements GLSurfaceView.Renderer {
    public static final int BUILD_VARIANT_SITE = 0;
    public static final int BUILD_VARIANT_MARKET = 1;
    public static final int BUILD_VARIANT_RUSTORE = 2;
    /**
     * Set only at the end of initialise and never cleared here; onSurfaceChanged and onDrawFrame
     * read it to choose between first-time setup, resizing and stepping a frame.
     */
    public static boolean initialized;

    /**
     * Does nothing; native setup waits for onSurfaceChanged, which supplies the width and height
     * that JNILib.init needs.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig egl) {}

    /**
     * Each of the three blocks below writes its defaults only when its marker key reads -1, and
     * then sets the marker to 1. A user's saved choices therefore survive later launches, and each
     * group is seeded at most once.
     */
    public final void initialise(int width, int height) {
        if (Preferences.getInteger(JNIActivity.getContext(), "IS_INIT_SETTING_CONTROL_updated") == -1) {
            Preferences.putInteger(JNIActivity.getContext(), "car_control_new", 0);
            Preferences.putFloat(JNIActivity.getContext(), "car_control_sensibility_new", 1.0f);

            Preferences.putInteger(JNIActivity.getContext(), "hud_version", 1);
            Preferences.putInteger(JNIActivity.getContext(), "chat_version", 1);

            Preferences.putFloat(JNIActivity.getContext(), "camSensX_new", 1.0f);
            Preferences.putFloat(JNIActivity.getContext(), "camSensY_new", 1.0f);
            Preferences.putFloat(JNIActivity.getContext(), "aimCamSensX_new", 1.0f);
            Preferences.putFloat(JNIActivity.getContext(), "aimCamSensY_new", 1.0f);

            Preferences.putInteger(JNIActivity.getContext(), "look_back_new", 1);

            Preferences.putInteger(JNIActivity.getContext(), "IS_INIT_SETTING_CONTROL_updated", 1);
        }


        // Graphics defaults share one marker, so a device whose marker is already 1 keeps every
        // stored graphics value, including any that were never written.
        if (Preferences.getInteger(JNIActivity.getContext(), "IS_INIT_SETTING_GRAPHIC_new") == -1) {
            Preferences.putInteger(JNIActivity.getContext(), "value_of_resolution_new", 100);
            Preferences.putInteger(JNIActivity.getContext(), "effect_quality_new", 1);
            Preferences.putInteger(JNIActivity.getContext(), "water_quality_new", 0);
            Preferences.putInteger(JNIActivity.getContext(), "shadow_quality_new", 0);
            Preferences.putInteger(JNIActivity.getContext(), "reflection_on_car_new", 0);
            Preferences.putInteger(JNIActivity.getContext(), "distance_new", 1);
            Preferences.putInteger(JNIActivity.getContext(), "vegetation", 0);

            WindowManager windowManager = (WindowManager) JNIActivity.getContext().getSystemService(Context.WINDOW_SERVICE);
            // The default frame cap follows the display: the refresh rate is cast to int, which
            // truncates, so 59.94 Hz is stored as 59 and 120 Hz as 120.
            float refresh_rate = windowManager.getDefaultDisplay().getRefreshRate();
            Preferences.putInteger(JNIActivity.getContext(), "fps_new",  (int)refresh_rate);

            Preferences.putInteger(JNIActivity.getContext(), "ssaa_new", 0);
            Preferences.putInteger(JNIActivity.getContext(), "IS_INIT_SETTING_GRAPHIC_new", 1);
        }

        // Sound defaults; mute_micro starts at 20 but is only sent when always_on_voice_chat is
        // not 1, as handled where the JSON is built.
        if(Preferences.getInteger(JNIActivity.getContext(), "INIT_SETTING_SOUND_WITH_NEW_PARAM") == -1){
            Preferences.putInteger(JNIActivity.getContext(), "all_sound_new", 100);
            Preferences.putInteger(JNIActivity.getContext(), "speaker_vol", 100);
            Preferences.putInteger(JNIActivity.getContext(), "mute_micro", 20);
            Preferences.putInteger(JNIActivity.getContext(), "show_speakers", 1);
            Preferences.putInteger(JNIActivity.getContext(), "show_voice_chat", 1);
            Preferences.putInteger(JNIActivity.getContext(), "always_on_voice_chat", 1);
            Preferences.putInteger(JNIActivity.getContext(), "radio_without_censorship", 0);

            Preferences.putInteger(JNIActivity.getContext(), "INIT_SETTING_SOUND_WITH_NEW_PARAM", 1);
        }

        // Checked apart from the graphics block, because that block is skipped whenever its marker
        // is already 1, which can leave this key unset. A -1 here is replaced by 0 both in storage
        // and in the local passed to the engine.
        int vegetation = Preferences.getInteger(JNIActivity.getContext(), "vegetation");
        if (vegetation == -1)
        {
            Preferences.putInteger(JNIActivity.getContext(), "vegetation", 0);
            vegetation = 0;
        }

        // Read after the seeding blocks, so each key holds at least its default. The JSON names
        // differ from the storage keys, for example camSensX_new is sent as camSensX and
        // aimCamSensX_new as aimCamSensX.
        final int res = Preferences.getInteger(JNIActivity.getContext(), "value_of_resolution_new");
        final int effect = Preferences.getInteger(JNIActivity.getContext(), "effect_quality_new");
        final int water = Preferences.getInteger(JNIActivity.getContext(), "water_quality_new");
        final int shad = Preferences.getInteger(JNIActivity.getContext(), "shadow_quality_new");
        final int refl = Preferences.getInteger(JNIActivity.getContext(), "reflection_on_car_new");
        final int dd = Preferences.getInteger(JNIActivity.getContext(), "distance_new");
        final int ssaa = Preferences.getInteger(JNIActivity.getContext(), "ssaa_new");
        final int fps = Preferences.getInteger(JNIActivity.getContext(), "fps_new");

        final int aimControl = Preferences.getInteger(JNIActivity.getContext(), "car_control_new");
        final float joysens = Preferences.getFloat(JNIActivity.getContext(), "car_control_sensibility_new");
        final float aimCamSensX = Preferences.getFloat(JNIActivity.getContext(), "camSensX_new");
        final float aimCamSensY = Preferences.getFloat(JNIActivity.getContext(), "camSensY_new");
        final float fireCamSensX = Preferences.getFloat(JNIActivity.getContext(), "aimCamSensX_new");
        final float fireCamSensY = Preferences.getFloat(JNIActivity.getContext(), "aimCamSensY_new");
        final int lookBehind = Preferences.getInteger(JNIActivity.getContext(), "look_back_new");

        //sound

        final int effvolume = Preferences.getInteger(JNIActivity.getContext(), "all_sound_new");
        final int speakervol = Preferences.getInteger(JNIActivity.getContext(), "speaker_vol");
        final int mutemicro = Preferences.getInteger(JNIActivity.getContext(), "mute_micro");
        final int alwaysMute = Preferences.getInteger(JNIActivity.getContext(), "always_on_voice_chat");
        final int showspeakers = Preferences.getInteger(JNIActivity.getContext(), "show_speakers");
        final int showvoicechat = Preferences.getInteger(JNIActivity.getContext(), "show_voice_chat");


        // Repaired the same way as vegetation, since the control block that also writes
        // hud_version is skipped once its marker is 1; a -1 becomes 1 in storage and in the value
        // sent.
        int hudVersion = Preferences.getInteger(JNIActivity.getContext(), "hud_version");
        if (hudVersion == -1) {
            Preferences.putInteger(JNIActivity.getContext(), "hud_version", 1);

            hudVersion = 1;
        }

        final int chatVer = Preferences.getInteger(JNIActivity.getContext(), "chat_version");
        final int keyboardVer = Preferences.getInteger(JNIActivity.getContext(), "keyboard_version");

        Preferences.getInteger(JNIActivity.getContext(), "snow_intensity_new", 2);
        Preferences.getInteger(JNIActivity.getContext(), "winter_slip_new", 0);

        final int censoredRadio = Preferences.getInteger(JNIActivity.getContext(), "radio_without_censorship", 0);

        JSONObject jsonWithParameters = new JSONObject();
        // If any put throws, the catch only logs and records the exception to Crashlytics. Keys
        // added before the failure remain, and that partial JSON is still sent to JNILib.init
        // below.
        try{
            jsonWithParameters.put("res", res);
            jsonWithParameters.put("effect", effect);
            jsonWithParameters.put("water", water);
            jsonWithParameters.put("shad", shad);
            jsonWithParameters.put("refl", refl);
            jsonWithParameters.put("dd", dd);

            jsonWithParameters.put("vegetation", vegetation);
            jsonWithParameters.put("ssaa", ssaa);
            jsonWithParameters.put("fps", fps);

            jsonWithParameters.put("carcontrols", aimControl);

            jsonWithParameters.put("joysens", joysens);
            jsonWithParameters.put("camSensX", aimCamSensX);
            jsonWithParameters.put("camSensY", aimCamSensY);
            jsonWithParameters.put("aimCamSensX", fireCamSensX);
            jsonWithParameters.put("aimCamSensY", fireCamSensY);

            jsonWithParameters.put("lookbehind", lookBehind);

            jsonWithParameters.put("effvolume", effvolume);
            jsonWithParameters.put("speakervol", speakervol);
            // Always-on voice chat overrides the stored mute level. For example, with
            // always_on_voice_chat 1 and mute_micro 20, mutemicro is sent as -1; with
            // always_on_voice_chat 0, it is sent as 20.
            jsonWithParameters.put("mutemicro", alwaysMute == 1 ? -1 : mutemicro);

            jsonWithParameters.put("showspeakers", showspeakers);
            jsonWithParameters.put("showvoicechat", showvoicechat);


            jsonWithParameters.put("hudVersion", hudVersion);
            jsonWithParameters.put("chatVersion", chatVer);
            jsonWithParameters.put("keyboardVersion", keyboardVer);

            jsonWithParameters.put("censoredRadio", censoredRadio);

            jsonWithParameters.put("apiUrl", "https://cache.gameserver.example/BR///client/");
            jsonWithParameters.put("apiUserName", "");
            jsonWithParameters.put("apiPassword", "");

            jsonWithParameters.put("apiBackupUrl", "https://cache.gameserver.example/BR///");
            jsonWithParameters.put("apiBackupUserName", "");
            jsonWithParameters.put("apiBackupPassword", "");
            jsonWithParameters.put("apiUserAgent", "MOl9ISIvsVFgqqVgDIBpVmf");
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().log("jsonWithParameters error, e: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Width and height come from the onSurfaceChanged call that triggered initialisation. The
        // nick and the JSON are both encoded explicitly as UTF-8, so the native side receives the
        // same bytes whatever the platform default charset is.
        JNILib.init(width, height, 1132, 0, JNIActivity.getContext().getNick().getBytes(StandardCharsets.UTF_8), jsonWithParameters.toString().getBytes(StandardCharsets.UTF_8));

        // Set only after JNILib.init returns, so if anything above throws, the flag stays false
        // and the next surface change runs initialise again.
        initialized = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // The first size callback builds the native side; every later one only passes the new
        // dimensions to JNILib.resize.
        if (!initialized) {
            initialise(width, height);
        } else {
            JNILib.resize(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Frames that arrive before initialise has completed are dropped, so JNILib.step never
        // runs before JNILib.init.
        if (initialized) {
            JNILib.step();
        }
    }

}
