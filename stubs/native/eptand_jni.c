/*
 * Stand-in for the terminal's native beeper library libeptand_jni.so (used by
 * com.landicorp.android.eptapi.device.Beeper). There is no speaker: it keeps the frequency and
 * duration it was given, which host.pos.BeeperProbe reads back.
 */
#include <jni.h>

static int lastFrequency = 0;
static int lastMillis = -1;

/* 0 = ok; -1 for an unknown tone type or a frequency outside 1..20000 Hz. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_eptapi_device_Beeper_setBeepTone(JNIEnv *env, jclass cls, jint tone, jint frequency) {
    if (tone != 1 || frequency <= 0 || frequency > 20000) {
        return -1;
    }
    lastFrequency = frequency;
    return 0;
}

/* ms > 0 sounds the beeper for ms milliseconds, 0 stops it. */
JNIEXPORT void JNICALL Java_com_landicorp_android_eptapi_device_Beeper_beep(JNIEnv *env, jclass cls, jint ms) {
    lastMillis = ms;
}

JNIEXPORT jint JNICALL Java_host_pos_BeeperProbe_lastFrequency(JNIEnv *env, jclass cls) {
    return lastFrequency;
}

JNIEXPORT jint JNICALL Java_host_pos_BeeperProbe_lastMillis(JNIEnv *env, jclass cls) {
    return lastMillis;
}
