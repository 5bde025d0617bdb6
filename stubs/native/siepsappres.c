/*
 * libsiepsappres stand-in: the native library that holds the app's hidden resources (the client
 * values NativeResource.get looks up by name, the current app's and the older app's class) is not in this repository. It loads and holds no
 * resource: get gives null for every name, so the app's own path for an absent resource runs.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_draratro_sie_metropolis_secure_NativeResource_get(JNIEnv *env, jclass cls, jstring key) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_draratro_sie_tesseract_resource_NativeResource_get(JNIEnv *env, jclass cls, jstring key) {
    return NULL;
}
