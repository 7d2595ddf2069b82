/*
 * The native game engine's entry points. JNIRenderer calls init once with the surface size, the
 * nick and the settings JSON as UTF-8 bytes, then resize on later size changes and step each frame.
 */
package com.norvavex.bronline.game.core;

public final class JNILib {
    static {
        System.loadLibrary("game");
    }

    public static native void init(int width, int height, int a, int b, byte[] nick, byte[] json);

    public static native void resize(int width, int height);

    public static native void step();
}
