/*
 * libmiranda_notification stand-in: the native notification library behind
 * com.ralverio.party.notification.NativeNotification is not in this repository. nativeInitialize
 * keeps the NativeNotification that called it; each notification the host posts
 * (com.draratro.sie.metropolis.ViewHost.postNativeNotification, standing in for the service that
 * sends them) is handed to it unchanged through onReceiveNotification.
 */
#include <jni.h>
#include <stdint.h>

static jobject receiver;

JNIEXPORT jlong JNICALL Java_com_ralverio_party_notification_NativeNotification_nativeInitialize(JNIEnv *env, jobject thiz) {
    if (receiver) (*env)->DeleteGlobalRef(env, receiver);
    receiver = (*env)->NewGlobalRef(env, thiz);
    return (jlong) (intptr_t) receiver;
}

JNIEXPORT jboolean JNICALL Java_com_draratro_sie_metropolis_ViewHost_postNativeNotification(JNIEnv *env, jclass cls, jstring json) {
    if (!receiver) return JNI_FALSE;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, receiver), "onReceiveNotification", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, receiver, m, json);
    return JNI_TRUE;
}
