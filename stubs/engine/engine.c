/*
 * Stand-in for the native game engine that JNILib loads (built as libgame.so). It renders nothing:
 * it writes what it is given to stderr and counts the frames it is asked to step.
 */
#include <jni.h>
#include <stdio.h>

static long frames;

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_core_JNILib_init(JNIEnv *env, jclass cls,
        jint width, jint height, jint a, jint b, jbyteArray nick, jbyteArray json) {
    jsize nlen = (*env)->GetArrayLength(env, nick), jlen = (*env)->GetArrayLength(env, json);
    jbyte *n = (*env)->GetByteArrayElements(env, nick, NULL);
    jbyte *j = (*env)->GetByteArrayElements(env, json, NULL);
    fprintf(stderr, "engine: init %dx%d %d %d nick=%.*s json=%.*s\n", width, height, a, b,
            (int) nlen, (const char *) n, (int) jlen, (const char *) j);
    fflush(stderr);
    (*env)->ReleaseByteArrayElements(env, nick, n, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, json, j, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_core_JNILib_resize(JNIEnv *env, jclass cls,
        jint width, jint height) {
    fprintf(stderr, "engine: resize %dx%d\n", width, height);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_core_JNILib_step(JNIEnv *env, jclass cls) {
    fprintf(stderr, "engine: frame %ld\n", ++frames);
    fflush(stderr);
}
