/*
 * libsiepsapputil stand-in: the native library that holds the key and IV SecureKey decrypts the app's
 * hidden resources with is not in this repository. It loads and gives none of its values: initNative
 * gives a zero handle, getKeyNative, getIvNative and substituteNative give no bytes (null), so the
 * app's own paths for their absence run.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_draratro_sie_metropolis_secure_SecureKey_initNative(JNIEnv *env, jobject self, jobject context) {
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_draratro_sie_metropolis_secure_SecureKey_getKeyNative(JNIEnv *env, jobject self, jint handle) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_draratro_sie_metropolis_secure_SecureKey_getIvNative(JNIEnv *env, jobject self, jint handle) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_draratro_sie_metropolis_secure_SecureKey_substituteNative(JNIEnv *env, jobject self, jint handle, jbyteArray value) {
    return NULL;
}
