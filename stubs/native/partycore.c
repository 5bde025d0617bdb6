/*
 * libpartycore stand-in: the voice-chat engine (com.ralverio.party.core.nativePartyCore.
 * NativePartyCoreWrapper) that talks to the network's media servers is not in this repository.
 * This library takes the wrapper's calls without any network or media: it keeps whether a session
 * is joined, the own microphone's and each member's mute state, answers createJoinSession and
 * leaveSession through the wrapper's completion callbacks, and tells the core's events
 * (onNotifyPartyCoreEvent) with what the call carried. A second join is refused through
 * onJoinSessionFailure; any other call without a joined session returns -1. The microphone's loss
 * mutes the own microphone as toggleMicMute does.
 *
 * A watch of a share screen drives the app's decoder as the engine does, through JNI: it creates
 * com.ralverio.party.video.VideoSource, gives it its pointer and starts it with the stream's size
 * and parameter sets, which here come from the startWatchingShareScreen JSON ("width", "height",
 * "sps" and "pps", base64). No stream comes from a media server here, so no frame is fed (feedFrame
 * and render are never called) and no frame is rendered. VideoSource's native callbacks (its
 * surface resumed, paused, updated) keep the watch's state and are logged on Android's log (tag
 * "partycore"); stopWatchingShareScreen and leaving the session stop and release the decoder.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int joined;
static int mic_muted;
static char *account;
static char *muted_members[64];

/* The watched share screen: the decoder (VideoSource) and what it is started with, and the state
 * of its surface as its callbacks tell it. */
struct watch {
    jobject source;
    int width, height;
    jobject sps, pps;
    unsigned char *bytes;
    int resumed, updates;
};
static struct watch *watch;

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

/* A line on Android's log, as the engine logs. */
static void log_line(JNIEnv *env, const char *format, ...) {
    char line[256];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "partycore"), (*env)->NewStringUTF(env, line));
}

/* key's string value in the JSON object json, in a new buffer ("" if it has none). */
static char *json_string(const char *json, const char *key) {
    char *name = malloc(strlen(key) + 3);
    sprintf(name, "\"%s\"", key);
    const char *p = strstr(json, name);
    if (p) p += strlen(name) + strspn(p + strlen(name), " :");
    free(name);
    if (!p || *p != '"') return strdup("");
    return strndup(p + 1, strcspn(p + 1, "\""));
}

static int json_int(const char *json, const char *key) {
    char name[32];
    snprintf(name, sizeof name, "\"%s\"", key);
    const char *p = strstr(json, name);
    return p ? atoi(p + strlen(name) + strspn(p + strlen(name), " :")) : 0;
}

/* text decoded from base64 into out; returns its length. */
static int base64(const char *text, unsigned char *out) {
    static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    int length = 0, bits = 0, value = 0;
    for (; *text && *text != '='; text++) {
        const char *digit = strchr(digits, *text);
        if (!digit) continue;
        value = (value << 6 | (int)(digit - digits)) & 0xffffff;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[length++] = value >> bits & 0xff;
        }
    }
    return length;
}

static void tell_mic(JNIEnv *env, jobject thiz, const char *id) {
    char *q = quoted(id), *json = malloc(strlen(q) + 40);
    sprintf(json, "{\"accountId\":%s,\"isMuted\":%s}", q, mic_muted ? "true" : "false");
    notify(env, thiz, "onMicStateChanged", json);
    free(json);
    free(q);
}

static jmethodID method(JNIEnv *env, jobject object, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, object), name, sig);
}

/* Starts the watch's decoder with the stream's size and parameter sets (VideoSource stays unstarted
 * while it has no surface). */
static void start_decoder(JNIEnv *env, struct watch *w) {
    jint status = (*env)->CallIntMethod(env, w->source, method(env, w->source, "start", "(IILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)I"),
                                        w->width, w->height, w->sps, w->pps);
    log_line(env, "decoder start %dx%d: %d", w->width, w->height, status);
}

static void end_watch(JNIEnv *env) {
    jboolean stopped = (*env)->CallBooleanMethod(env, watch->source, method(env, watch->source, "stop", "()Z"));
    (*env)->CallVoidMethod(env, watch->source, method(env, watch->source, "release", "()V"));
    log_line(env, "watch ended, decoder stopped %s and released", stopped ? "true" : "false");
    (*env)->DeleteGlobalRef(env, watch->source);
    (*env)->DeleteGlobalRef(env, watch->sps);
    (*env)->DeleteGlobalRef(env, watch->pps);
    free(watch->bytes);
    free(watch);
    watch = NULL;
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
    const char *s = (*env)->GetStringUTFChars(env, json, NULL);
    free(account);
    account = json_string(s, "accountId");
    (*env)->ReleaseStringUTFChars(env, json, s);
    call(env, thiz, "onJoinSessionSuccess", COMPLETION, json, completion);
    call(env, thiz, "onFinishJoining", "()V", NULL, NULL);
    return 0;
}

JNIEXPORT jint W(nativeLeaveSession)(JNIEnv *env, jobject thiz, jobject completion) {
    if (!joined) return -1;
    joined = 0;
    if (watch) end_watch(env);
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
    tell_mic(env, thiz, id);
    (*env)->ReleaseStringUTFChars(env, accountId, id);
    return 0;
}

/* The microphone is lost (audio focus taken): the own microphone is muted, as toggleMicMute tells. */
JNIEXPORT jint W(nativeOnMicrophoneLost)(JNIEnv *env, jobject thiz) {
    if (!joined) return -1;
    if (!mic_muted) {
        mic_muted = 1;
        tell_mic(env, thiz, account);
    }
    return 0;
}

/* A watch starts: the engine creates the decoder, gives it its pointer and starts it. A watch
 * already open ends first. */
JNIEXPORT jint W(nativeStartWatchingShareScreen)(JNIEnv *env, jobject thiz, jstring json) {
    if (!joined) return -1;
    if (watch) end_watch(env);
    jclass type = (*env)->FindClass(env, "com/ralverio/party/video/VideoSource");
    jobject source = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        jthrowable error = (*env)->ExceptionOccurred(env);
        (*env)->ExceptionClear(env);
        jstring text = (*env)->CallObjectMethod(env, error, method(env, error, "toString", "()Ljava/lang/String;"));
        const char *t = (*env)->GetStringUTFChars(env, text, NULL);
        log_line(env, "no decoder: %s", t);
        (*env)->ReleaseStringUTFChars(env, text, t);
        return -1;
    }
    const char *s = (*env)->GetStringUTFChars(env, json, NULL);
    char *sps = json_string(s, "sps"), *pps = json_string(s, "pps");
    watch = calloc(1, sizeof *watch);
    watch->source = (*env)->NewGlobalRef(env, source);
    watch->width = json_int(s, "width");
    watch->height = json_int(s, "height");
    watch->bytes = malloc(strlen(sps) + strlen(pps) + 1);
    int sps_length = base64(sps, watch->bytes), pps_length = base64(pps, watch->bytes + sps_length);
    watch->sps = (*env)->NewGlobalRef(env, (*env)->NewDirectByteBuffer(env, watch->bytes, sps_length));
    watch->pps = (*env)->NewGlobalRef(env, (*env)->NewDirectByteBuffer(env, watch->bytes + sps_length, pps_length));
    free(sps);
    free(pps);
    (*env)->ReleaseStringUTFChars(env, json, s);
    (*env)->CallVoidMethod(env, source, method(env, source, "setNativePtr", "(J)V"), (jlong)(intptr_t)watch);
    log_line(env, "watch: decoder created for %dx%d (sps %d bytes, pps %d bytes)", watch->width, watch->height, sps_length, pps_length);
    start_decoder(env, watch);
    notify_string(env, thiz, "onWatchStarted", json);
    return 0;
}

JNIEXPORT jint W(nativeStopWatchingShareScreen)(JNIEnv *env, jobject thiz, jstring json) {
    if (!joined) return -1;
    if (watch) end_watch(env);
    notify_string(env, thiz, "onWatchStopped", json);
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
NOTICE(nativeRequestBlockListUpdate)

/* A share-screen view is being created (SurfaceManagerImpl); the engine renders nothing here. */
JNIEXPORT void JNICALL Java_com_ralverio_party_video_SurfaceManagerImpl_onStartCreateViewInstance(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL Java_com_ralverio_party_video_SurfaceManagerImpl_onEndCreateViewInstance(JNIEnv *env, jobject thiz) {}

/* VideoSource's callbacks about its surface, with the pointer the engine gave it: the engine keeps
 * the surface's state, logs it and has the decoder follow (a resumed surface starts a decoder that
 * waited for one; an updated one goes to the decoder). */
#define V(name) JNICALL Java_com_ralverio_party_video_VideoSource_##name

static void surface_state(JNIEnv *env, struct watch *w, const char *what) {
    log_line(env, "surface %s: resumed=%d updates=%d", what, w->resumed, w->updates);
}

JNIEXPORT void V(nativeResume)(JNIEnv *env, jobject thiz, jlong ptr) {
    struct watch *w = (struct watch *)(intptr_t)ptr;
    if (!w) return;
    w->resumed = 1;
    surface_state(env, w, "resumed");
    (*env)->CallVoidMethod(env, thiz, method(env, thiz, "onResume", "()V"));
    start_decoder(env, w);
}

JNIEXPORT void V(nativePause)(JNIEnv *env, jobject thiz, jlong ptr) {
    struct watch *w = (struct watch *)(intptr_t)ptr;
    if (!w) return;
    w->resumed = 0;
    surface_state(env, w, "paused");
    (*env)->CallVoidMethod(env, thiz, method(env, thiz, "onPause", "()V"));
}

JNIEXPORT void V(nativeUpdateSurface)(JNIEnv *env, jobject thiz, jlong ptr) {
    struct watch *w = (struct watch *)(intptr_t)ptr;
    if (!w) return;
    w->updates++;
    surface_state(env, w, "updated");
    (*env)->CallVoidMethod(env, thiz, method(env, thiz, "onUpdateSurface", "()V"));
}

JNIEXPORT void V(nativeOnFirstFrameRendered)(JNIEnv *env, jobject thiz, jlong ptr) {
    if (ptr) log_line(env, "first frame rendered");
}
