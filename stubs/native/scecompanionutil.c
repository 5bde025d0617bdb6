/*
 * libscecompanionutil stand-in: the companion library's native token helper is not in this
 * repository. It loads, and sceInvert gives no value (null): nothing here turns a token into
 * another.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_ralverio_companionutil_CompanionUtilTokenUtil_sceInvert(JNIEnv *env, jclass cls, jstring token) {
    return NULL;
}
