/*
 * libmetadata_helper: the native side of PSMMetadataHelper (com.ralverio.metadatahelper).
 * nativeOverrideVideoMeta sets the creation and modification times in the movie header ('mvhd'
 * inside 'moov') of an MP4/QuickTime file to now, in place. Returns 0 on success, -1 otherwise.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define SECONDS_1904_TO_1970 2082844800ULL

static uint64_t read_be(const unsigned char *p, int n) {
    uint64_t v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | p[i];
    return v;
}

static void write_be(unsigned char *p, uint64_t v, int n) {
    for (int i = n - 1; i >= 0; i--) { p[i] = v & 0xff; v >>= 8; }
}

/* Finds the box of the given type among the boxes in [start, end); sets its payload range. */
static int find_box(FILE *f, long start, long end, const char *type, long *payload, long *payload_end) {
    unsigned char h[16];
    for (long pos = start; pos + 8 <= end;) {
        if (fseek(f, pos, SEEK_SET) != 0 || fread(h, 1, 8, f) != 8) return -1;
        uint64_t size = read_be(h, 4);
        long header = 8;
        if (size == 1) {
            if (fread(h + 8, 1, 8, f) != 8) return -1;
            size = read_be(h + 8, 8);
            header = 16;
        } else if (size == 0) {
            size = end - pos;
        }
        if (size < (uint64_t) header || pos + (long) size > end) return -1;
        if (memcmp(h + 4, type, 4) == 0) {
            *payload = pos + header;
            *payload_end = pos + (long) size;
            return 0;
        }
        pos += (long) size;
    }
    return -1;
}

static int override_times(const char *path) {
    FILE *f = fopen(path, "r+b");
    if (f == NULL) return -1;
    long moov, moov_end, mvhd, mvhd_end, end;
    unsigned char b[20];
    int result = -1;
    if (fseek(f, 0, SEEK_END) == 0 && (end = ftell(f)) > 0
            && find_box(f, 0, end, "moov", &moov, &moov_end) == 0
            && find_box(f, moov, moov_end, "mvhd", &mvhd, &mvhd_end) == 0
            && fseek(f, mvhd, SEEK_SET) == 0 && fread(b, 1, 20, f) == 20) {
        /* version 0: 32-bit times after version and flags; version 1: 64-bit times */
        int width = b[0] == 1 ? 8 : 4;
        uint64_t now = (uint64_t) time(NULL) + SECONDS_1904_TO_1970;
        write_be(b + 4, now, width);
        write_be(b + 4 + width, now, width);
        if (mvhd + 4 + 2 * width <= mvhd_end && fseek(f, mvhd, SEEK_SET) == 0
                && fwrite(b, 1, 4 + 2 * width, f) == (size_t) (4 + 2 * width)) {
            result = 0;
        }
    }
    if (fclose(f) != 0) result = -1;
    return result;
}

JNIEXPORT jint JNICALL
Java_com_ralverio_metadatahelper_MetadataHelperModule_nativeOverrideVideoMeta(JNIEnv *env, jobject self, jstring uri) {
    if (uri == NULL) return -1;
    const char *path = (*env)->GetStringUTFChars(env, uri, NULL);
    if (path == NULL) return -1;
    int result = override_times(path);
    (*env)->ReleaseStringUTFChars(env, uri, path);
    return result;
}
