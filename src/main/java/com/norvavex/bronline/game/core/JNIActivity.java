/*
 * The game's screen: a GLSurfaceView whose JNIRenderer drives the native engine. The running
 * instance is what the renderer reads its settings and the player's nick through.
 */
package com.norvavex.bronline.game.core;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.norvavex.bronline.game.core.preferences.Preferences;

public class JNIActivity extends Activity {
    private static JNIActivity instance;
    private GLSurfaceView view;

    public static JNIActivity getContext() {
        return instance;
    }

    public String getNick() {
        return Preferences.getNick(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        view = new GLSurfaceView(this);
        view.setEGLContextClientVersion(2);
        view.setRenderer(new JNIRenderer());
        setContentView(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
    }
}
