/*
 * libpartycore stand-in: the voice-chat engine (com.ralverio.party.core.nativePartyCore.
 * NativePartyCoreWrapper) that talks to the network's media servers is not in this repository.
 * This library takes the wrapper's calls without any network or media: it keeps whether a session
 * is joined, the own microphone's and each member's mute state, answers createJoinSession and
 * leaveSession through the wrapper's completion callbacks, and tells the core's events
 * (onNotifyPartyCoreEvent) with what the call carried. A second join is refused through
 * onJoinSessionFailure; any other call without a joined session returns -1.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int joined;
static int mic_muted;
static char *muted_members[64];

/* str as a JSON string value (quotes and backslashes escaped), into a new buffer. */
static char *quoted(const char *str) {
    char *out = malloc(2 * strlen(str) + 3), *p = out;
    *p++ = '"';
    for (; *str; str++) {
        if (*str == '"' || *str == '\\') *p++ = '\\';
        *p++ = *str;
    }
    *p++ = '"';
    *p = 0;
    return out;
}

static void call(JNIEnv *env, jobject thiz, const char *name, const char *sig, jstring json, jobject completion) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
    if (json) (*env)->CallVoidMethod(env, thiz, m, json, completion);
    else (*env)->CallVoidMethod(env, thiz, m);
}

static void notify(JNIEnv *env, jobject thiz, const char *event, const char *json) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onNotifyPartyCoreEvent",
                                      "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, m, (*env)->NewStringUTF(env, event), (*env)->NewStringUTF(env, json));
}

static void notify_string(JNIEnv *env, jobject thiz, const char *event, jstring json) {
    const char *s = (*env)->GetStringUTFChars(env, json, NULL);
    notify(env, thiz, event, s);
    (*env)->ReleaseStringUTFChars(env, json, s);
}

/* Toggles key in the muted members; returns the new state. */
static int toggle_member(const char *key) {
    int free_slot = -1;
    for (int i = 0; i < 64; i++) {
        if (muted_members[i] && strcmp(muted_members[i], key) == 0) {
            free(muted_members[i]);
            muted_members[i] = NULL;
            return 0;
        }
        if (!muted_members[i] && free_slot < 0) free_slot = i;
    }
    if (free_slot >= 0) muted_members[free_slot] = strdup(key);
    return 1;
}

#define W(name) JNICALL Java_com_ralverio_party_core_nativePartyCore_NativePartyCoreWrapper_##name
#define COMPLETION "(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V"

JNIEXPORT jint W(nativeInitialize)(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint W(nativeCreateJoinSession)(JNIEnv *env, jobject thiz, jstring json, jobject completion) {
    if (joined) {
        call(env, thiz, "onJoinSessionFailure", COMPLETION, json, completion);
        return 0;
    }
    joined = 1;
    mic_muted = 0;
    call(env, thiz, "onJoinSessionSuccess", COMPLETION, json, completion);
    call(env, thiz, "onFinishJoining", "()V", NULL, NULL);
    return 0;
}

JNIEXPORT jint W(nativeLeaveSession)(JNIEnv *env, jobject thiz, jobject completion) {
    if (!joined) return -1;
    joined = 0;
    for (int i = 0; i < 64; i++) {
        free(muted_members[i]);
        muted_members[i] = NULL;
    }
    call(env, thiz, "onLeaveSessionSuccess", COMPLETION, (*env)->NewStringUTF(env, "{}"), completion);
    call(env, thiz, "onFinishLeaving", "()V", NULL, NULL);
    return 0;
}

JNIEXPORT jint W(nativeToggleMicMute)(JNIEnv *env, jobject thiz, jstring accountId) {
    if (!joined) return -1;
    mic_muted = !mic_muted;
    const char *id = (*env)->GetStringUTFChars(env, accountId, NULL);
    char *q = quoted(id), *json = malloc(strlen(q) + 40);
    sprintf(json, "{\"accountId\":%s,\"isMuted\":%s}", q, mic_muted ? "true" : "false");
    notify(env, thiz, "onMicStateChanged", json);
    free(json);
    free(q);
    (*env)->ReleaseStringUTFChars(env, accountId, id);
    return 0;
}

JNIEXPORT jint W(nativeToggleMemberMute)(JNIEnv *env, jobject thiz, jstring accountId, jstring platform) {
    if (!joined) return -1;
    const char *id = (*env)->GetStringUTFChars(env, accountId, NULL);
    const char *pf = (*env)->GetStringUTFChars(env, platform, NULL);
    char *key = malloc(strlen(id) + strlen(pf) + 2);
    sprintf(key, "%s/%s", id, pf);
    int muted = toggle_member(key);
    char *qi = quoted(id), *qp = quoted(pf), *json = malloc(strlen(qi) + strlen(qp) + 50);
    sprintf(json, "{\"accountId\":%s,\"platform\":%s,\"isMuted\":%s}", qi, qp, muted ? "true" : "false");
    notify(env, thiz, "onMemberMuteStateChanged", json);
    free(json);
    free(qi);
    free(qp);
    free(key);
    (*env)->ReleaseStringUTFChars(env, accountId, id);
    (*env)->ReleaseStringUTFChars(env, platform, pf);
    return 0;
}

JNIEXPORT jint W(nativeKickOutFromRoomSession)(JNIEnv *env, jobject thiz, jstring accountId) {
    if (!joined) return -1;
    const char *id = (*env)->GetStringUTFChars(env, accountId, NULL);
    char *q = quoted(id), *json = malloc(strlen(q) + 20);
    sprintf(json, "{\"accountId\":%s}", q);
    notify(env, thiz, "onMemberLeft", json);
    free(json);
    free(q);
    (*env)->ReleaseStringUTFChars(env, accountId, id);
    return 0;
}

/* Calls whose JSON the engine takes and tells back as an event of the session. */
#define TOLD(name, event) \
    JNIEXPORT jint W(name)(JNIEnv *env, jobject thiz, jstring json) { \
        if (!joined) return -1; \
        notify_string(env, thiz, event, json); \
        return 0; \
    }
TOLD(nativeUpdatePartySetting, "onSessionUpdated")
TOLD(nativeUpdateRoomSessionSetting, "onSessionUpdated")
TOLD(nativeStartWatchingShareScreen, "onWatchStarted")
TOLD(nativeStopWatchingShareScreen, "onWatchStopped")

/* Calls the engine takes with no answer beyond their status. */
#define TAKEN(name) \
    JNIEXPORT jint W(name)(JNIEnv *env, jobject thiz, jstring json) { return joined ? 0 : -1; }
TAKEN(nativeSetMemberVolume)
TAKEN(nativeRequestShareScreen)
TAKEN(nativeUpdateShareScreenAudioVolume)
TAKEN(nativeSetWatchMaxResolution)
TAKEN(nativeSendShareScreenReaction)
TAKEN(nativeSendShareScreenPointer)
TAKEN(nativeSetShareScreenReactionSendingMode)
TAKEN(nativeSetShareScreenPointerSendingReady)
TAKEN(nativeSetShareScreenWatcherInteractionViewable)

#define NOTICE(name) \
    JNIEXPORT jint W(name)(JNIEnv *env, jobject thiz) { return joined ? 0 : -1; }
NOTICE(nativeNotifyFreeCommunicationFlagOff)
NOTICE(nativeNotifyNetworkInterfaceChange)
NOTICE(nativeNotifySessionTimeout)
NOTICE(nativeOnMicrophoneLost)
NOTICE(nativeRequestBlockListUpdate)

/* A share-screen view is being created (SurfaceManagerImpl); the engine renders nothing here. */
JNIEXPORT void JNICALL Java_com_ralverio_party_video_SurfaceManagerImpl_onStartCreateViewInstance(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL Java_com_ralverio_party_video_SurfaceManagerImpl_onEndCreateViewInstance(JNIEnv *env, jobject thiz) {}
