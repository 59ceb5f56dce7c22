/*
 * Stand-in for the native ID reader library libSRIdReader.so (com.garsavan.NfcReader), as the mPOS
 * CardDevice uses it. It holds none of the library's own open/auth/read algorithm: it relays through
 * the device handle (com.renletro.reader.xgdmpos.data.IDReaderTrans) and speaks the decoding
 * server's frames 55 AA | LEN(2 LE) | TYPE | FLAG | DATA | CHK (CHK = XOR of TYPE, FLAG and DATA).
 *   openId(h)         -> a 0x90 frame whose data is the card id from h.cardId() (the search reply without its type byte)
 *   authId/readInfo   -> the server frame's data goes to the card through h.transmitCard(apdu); the reply is a frame
 *                        of the same type, flag 0 and the card's answer as data (flag 1, no data, when none came)
 * A Java exception in the handle is cleared and gives null.
 * The handle's auth flag is not read: every step goes the same plain way (the library's own choice of
 * path for the authentication phase is part of what it hides).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jbyteArray frame(JNIEnv *env, int type, int flag, const jbyte *data, int len) {
    jbyte *b = malloc(len + 7);
    int i;
    jbyte cs = (jbyte) (type ^ flag);
    b[0] = 0x55;
    b[1] = (jbyte) 0xAA;
    b[2] = (jbyte) ((len + 2) & 0xFF);
    b[3] = (jbyte) ((len + 2) >> 8);
    b[4] = (jbyte) type;
    b[5] = (jbyte) flag;
    for (i = 0; i < len; i++) {
        b[6 + i] = data[i];
        cs ^= data[i];
    }
    b[6 + len] = cs;
    jbyteArray out = (*env)->NewByteArray(env, len + 7);
    (*env)->SetByteArrayRegion(env, out, 0, len + 7, b);
    free(b);
    return out;
}

/* Calls byte[] name(args) on the handle; null on a Java exception or a missing method. */
static jbyteArray call(JNIEnv *env, jobject h, const char *name, const char *sig, jbyteArray arg) {
    if (h == NULL) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, h);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jbyteArray r = arg == NULL ? (jbyteArray) (*env)->CallObjectMethod(env, h, m)
                               : (jbyteArray) (*env)->CallObjectMethod(env, h, m, arg);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_garsavan_NfcReader_openId(JNIEnv *env, jobject self, jobject h) {
    jbyteArray r = call(env, h, "cardId", "()[B", NULL);
    if (r == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, r);
    if (n < 2) {
        return NULL;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, r, NULL);
    jbyteArray out = frame(env, 0x90, 0, b + 1, n - 1);
    (*env)->ReleaseByteArrayElements(env, r, b, JNI_ABORT);
    return out;
}

/* Relays one server frame (whole bytes) to the card; null for a frame that is not one. */
static jbyteArray relay(JNIEnv *env, jobject h, jbyteArray in) {
    if (in == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, in);
    if (n < 7) {
        return NULL;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, in, NULL);
    int len = (b[2] & 0xFF) | (b[3] & 0xFF) << 8;
    int type = b[4] & 0xFF;
    if ((b[0] & 0xFF) != 0x55 || (b[1] & 0xFF) != 0xAA || len < 2 || len > n - 5) {
        (*env)->ReleaseByteArrayElements(env, in, b, JNI_ABORT);
        return NULL;
    }
    jbyteArray apdu = (*env)->NewByteArray(env, len - 2);
    (*env)->SetByteArrayRegion(env, apdu, 0, len - 2, b + 6);
    (*env)->ReleaseByteArrayElements(env, in, b, JNI_ABORT);
    jbyteArray answer = call(env, h, "transmitCard", "([B)[B", apdu);
    if (answer == NULL) {
        return frame(env, type, 1, NULL, 0);
    }
    jsize an = (*env)->GetArrayLength(env, answer);
    jbyte *a = (*env)->GetByteArrayElements(env, answer, NULL);
    jbyteArray out = frame(env, type, 0, a, an);
    (*env)->ReleaseByteArrayElements(env, answer, a, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_garsavan_NfcReader_authId(JNIEnv *env, jobject self, jobject h, jbyteArray data) {
    return relay(env, h, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_garsavan_NfcReader_readInfo(JNIEnv *env, jobject self, jobject h, jbyteArray data) {
    return relay(env, h, data);
}
