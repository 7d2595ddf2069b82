package com.norvavex.bronline.game.core;

import static com.norvavex.bronline.game.core.preferences.Preferences.getInteger;
import static com.norvavex.bronline.game.core.preferences.Preferences.putInteger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    private JNIActivity game;
    private JNIRenderer renderer;

    @Before
    public void startGame() throws Exception {
        JNIRenderer.initialized = false;
        game = Robolectric.buildActivity(JNIActivity.class).setup().get();
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
        f.setAccessible(true);
        renderer = (JNIRenderer) f.get(view);
    }

    @Test
    public void firstSize_seedsSettingsOnce_laterSizesOnlyResize() {
        renderer.onDrawFrame(null);
        assertFalse(JNIRenderer.initialized);
        renderer.onSurfaceChanged(null, 1280, 720);
        assertTrue(JNIRenderer.initialized);
        assertEquals(60, getInteger(game, "fps_new"));
        assertEquals(100, getInteger(game, "value_of_resolution_new"));
        assertEquals(20, getInteger(game, "mute_micro"));
        assertEquals(1, getInteger(game, "hud_version"));
        assertEquals(1, getInteger(game, "IS_INIT_SETTING_CONTROL_updated"));
        assertEquals(1, getInteger(game, "INIT_SETTING_SOUND_WITH_NEW_PARAM"));

        putInteger(game, "IS_INIT_SETTING_GRAPHIC_new", -1);
        putInteger(game, "fps_new", 30);
        renderer.onSurfaceChanged(null, 1920, 1080);
        renderer.onDrawFrame(null);
        assertEquals(30, getInteger(game, "fps_new"));
    }

    @Test
    public void savedSettingsStay_unsetVegetationAndHudAreRepaired() {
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
}
