/*
 * Stand-in for libpush_cluster, the push-cluster library's native part, which is not in the
 * repository. Its one call used here, AuthConfig.nativeGetAccessToken, answers with the access
 * token the native sign-in side holds. That side is not here either: the token is what the run
 * gives in the system property push_cluster.access_token, and "" (which the app reports as
 * "failed to get access token") when none is given.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_ralverio_bravonix_AuthConfig_nativeGetAccessToken(JNIEnv *env, jobject self, jobject receiver) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring token = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "push_cluster.access_token"), (*env)->NewStringUTF(env, ""));
    jclass type = (*env)->GetObjectClass(env, receiver);
    jmethodID received = (*env)->GetMethodID(env, type, "accessTokenReceived", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, receiver, received, token);
}
