/*
 * Stand-in for the native engine (libmain): the four natives that GameActivity declares. Each
 * reports its call on stderr only (writes to stdout would corrupt the test runner's channel).
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_io_github_obleno_raymanpc_GameActivity_nativeSetFrozen(JNIEnv *env, jclass cls, jboolean frozen) {
    fprintf(stderr, "engine: %s\n", frozen ? "frozen" : "running");
}

JNIEXPORT void JNICALL Java_io_github_obleno_raymanpc_GameActivity_nativeReloadSettings(JNIEnv *env, jclass cls) {
    fprintf(stderr, "engine: settings reloaded\n");
}

JNIEXPORT void JNICALL Java_io_github_obleno_raymanpc_GameActivity_nativeTouchSurface(JNIEnv *env, jclass cls, jobject surface) {
    fprintf(stderr, "engine: touch surface %s\n", surface ? "set" : "cleared");
}

JNIEXPORT void JNICALL Java_io_github_obleno_raymanpc_GameActivity_nativeEditLayout(JNIEnv *env, jclass cls) {
    fprintf(stderr, "engine: layout editor\n");
}
