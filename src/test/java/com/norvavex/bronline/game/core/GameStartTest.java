/*
 * Runs the game screen under Robolectric and calls its renderer directly to check what the first
 * surface size does. That first size initializes the engine once, seeds default settings into
 * Preferences and repairs a few unset ones, while later sizes leave saved settings alone. Each
 * test first clears JNIRenderer's static initialized flag, then builds a fresh JNIActivity and
 * pulls the renderer out of its GLSurfaceView, so the frame and size callbacks can be called by
 * hand. A shadow of JNILib catches the settings JSON that the renderer hands to the engine's init.
 */
package com.norvavex.bronline.game.core;

import static com.norvavex.bronline.game.core.preferences.Preferences.getInteger;
import static com.norvavex.bronline.game.core.preferences.Preferences.putInteger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    private JNIActivity game;
    private JNIRenderer renderer;

    @Before
    public void startGame() throws Exception {
        // initialized is static, so without this reset one test's start would make the next test
        // skip initialization.
        JNIRenderer.initialized = false;
        game = Robolectric.buildActivity(JNIActivity.class).setup().get();
        // JNIActivity sets the GLSurfaceView as its content view, so the view is the first child
        // of the content frame.
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // GLSurfaceView keeps its renderer in a private field with no getter, so reflection reads
        // it back as the JNIRenderer the activity gave it.
        Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
        f.setAccessible(true);
        renderer = (JNIRenderer) f.get(view);
    }

    @Test
    public void firstSize_seedsSettingsOnce_laterSizesOnlyResize() {
        // A frame drawn before any surface size must not initialize anything.
        renderer.onDrawFrame(null);
        assertFalse(JNIRenderer.initialized);
        renderer.onSurfaceChanged(null, 1280, 720);
        assertTrue(JNIRenderer.initialized);
        // The first size seeds the defaults: each key checked below read -1 in Preferences before
        // that call.
        assertEquals(60, getInteger(game, "fps_new"));
        assertEquals(100, getInteger(game, "value_of_resolution_new"));
        assertEquals(20, getInteger(game, "mute_micro"));
        assertEquals(1, getInteger(game, "hud_version"));
        assertEquals(1, getInteger(game, "IS_INIT_SETTING_CONTROL_updated"));
        assertEquals(1, getInteger(game, "INIT_SETTING_SOUND_WITH_NEW_PARAM"));

        // Marking the graphics settings unset again and saving another fps shows that seeding does
        // not run a second time: the later size and frame leave fps_new at 30 rather than 60.
        putInteger(game, "IS_INIT_SETTING_GRAPHIC_new", -1);
        putInteger(game, "fps_new", 30);
        renderer.onSurfaceChanged(null, 1920, 1080);
        renderer.onDrawFrame(null);
        assertEquals(30, getInteger(game, "fps_new"));
    }

    @Test
    public void savedSettingsStay_unsetVegetationAndHudAreRepaired() {
        // With the three init markers already 1, the renderer treats the settings as saved:
        // effect_quality_new keeps 3 and fps_new stays unset at -1, yet vegetation becomes 0 and
        // hud_version 1 although neither was stored.
        putInteger(game, "IS_INIT_SETTING_CONTROL_updated", 1);
        putInteger(game, "IS_INIT_SETTING_GRAPHIC_new", 1);
        putInteger(game, "INIT_SETTING_SOUND_WITH_NEW_PARAM", 1);
        putInteger(game, "effect_quality_new", 3);
        renderer.onSurfaceChanged(null, 1280, 720);
        assertEquals(3, getInteger(game, "effect_quality_new"));
        assertEquals(-1, getInteger(game, "fps_new"));
        assertEquals(0, getInteger(game, "vegetation"));
        assertEquals(1, getInteger(game, "hud_version"));
    }

    /**
     * instrumentedPackages lets Robolectric apply the Engine shadow to JNILib, which sits in the
     * app's own package, so the shadow's init receives the JSON.
     */
    @Test
    @Config(shadows = Engine.class, instrumentedPackages = "com.norvavex.bronline.game.core")
    public void engineIsGivenTheApiAddressesOverHttps() throws Exception {
        renderer.onSurfaceChanged(null, 1280, 720);
        JSONObject json = new JSONObject(Engine.json);
        // Both API addresses in the settings JSON must use https.
        assertTrue(json.getString("apiUrl").startsWith("https://"));
        assertTrue(json.getString("apiBackupUrl").startsWith("https://"));
    }

    // Takes the engine's place in one test to keep the JSON that the renderer hands it.
    @Implements(JNILib.class)
    public static class Engine {
        /**
         * Static because the shadowed init is static; it holds the last JSON the renderer passed,
         * decoded from UTF-8.
         */
        static String json;

        @Implementation
        protected static void init(int width, int height, int a, int b, byte[] nick, byte[] json) {
            Engine.json = new String(json, StandardCharsets.UTF_8);
        }
    }
}
