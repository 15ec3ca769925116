/*
 * Stand-in for the game's native library libhegame.so (the cocos2d-x game built with the NDK),
 * which is not rebuilt here. It holds the one JNI entry that the Java side calls: the GL-thread
 * schedule, which runs the runnable it is given.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_misarel_android_BaseActivity_onGLThreadSchedule(JNIEnv *env, jclass cls, jobject runnable)
{
    jclass runnableClass = (*env)->GetObjectClass(env, runnable);
    jmethodID run = (*env)->GetMethodID(env, runnableClass, "run", "()V");
    if (run != NULL) {
        (*env)->CallVoidMethod(env, runnable, run);
    }
}
