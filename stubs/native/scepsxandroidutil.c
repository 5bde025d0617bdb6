/*
 * libscepsxandroidutil stand-in: the native library that holds ConnectManager's hidden client
 * values (client id and secret, app key and secret, cached account id) is not in this repository.
 * It loads, and getClientInfoFromNDK gives none of those values (null for every index), so
 * ConnectManager's own path for their absence runs.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_ralverio_companionutil_ConnectManager_getClientInfoFromNDK(JNIEnv *env, jclass cls, jint index) {
    return NULL;
}
