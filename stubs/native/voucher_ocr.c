/*
 * libvoucher_ocr stand-in: the OCR engine behind com.ralverio.voucherocr.VoucherOcr (voucher and
 * sign-in codes read from camera frames) is not in this repository, nor is a character recognizer.
 * This one measures a frame's sharpness for real and finds whether it holds any marks, but reads no
 * characters: a frame with no code reads as no code (":ERROR_FOUND_BOUNDS" for a plain frame,
 * ":ERROR_TESSERACT" for one with marks, as the recognizer is absent), so no code is ever returned.
 * Answers are VoucherOcr's strings: a value, or ':' and an Error name.
 *
 * The frame arguments are read as every caller passes them: (pixels, offset, stride, width, height),
 * the pixels row by row from offset, stride apart; a pixel is a luminance (0-255) or an ARGB colour.
 * initialize takes the folder holding tessdata/eng.traineddata, which must be there and readable.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int initialized;

static int luma(jint p) {
    unsigned int v = (unsigned int) p;
    if (v <= 255) {
        return (int) v;
    }
    return (int) ((((v >> 16) & 0xff) * 299 + ((v >> 8) & 0xff) * 587 + (v & 0xff) * 114) / 1000);
}

/* Copies the frame into a luminance array; NULL and an error name if the arguments do not fit. */
static int *frame(JNIEnv *env, jintArray pixels, jint offset, jint stride, jint width, jint height, const char **error) {
    if (pixels == NULL || offset < 0 || width <= 0 || height <= 0 || stride < width) {
        *error = "ERROR_FATAL_ARGUMENTS";
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, pixels);
    if ((long) offset + (long) (height - 1) * stride + width > length) {
        *error = "ERROR_FATAL_ARGUMENTS";
        return NULL;
    }
    if (width < 16 || height < 8) {
        *error = "ERROR_SMALL_WIDTH_OR_HEIGHT";
        return NULL;
    }
    if (width > 4096 || height > 4096) {
        *error = "ERROR_BIG_WIDTH_OR_HEIGHT";
        return NULL;
    }
    int *out = malloc(sizeof(int) * width * height);
    jint *in = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (out == NULL || in == NULL) {
        free(out);
        if (in != NULL) {
            (*env)->ReleaseIntArrayElements(env, pixels, in, JNI_ABORT);
        }
        *error = "ERROR_FATAL_MEMORY";
        return NULL;
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            out[y * width + x] = luma(in[offset + y * stride + x]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, in, JNI_ABORT);
    return out;
}

static jstring answer(JNIEnv *env, const char *error) {
    char text[64];
    snprintf(text, sizeof text, ":%s", error);
    return (*env)->NewStringUTF(env, text);
}

/* Mean absolute Laplacian of the luminance; with normalize, per unit of the frame's contrast (x 255). */
static jstring sharpness(JNIEnv *env, jintArray pixels, jint offset, jint stride, jint width, jint height, int normalize) {
    const char *error;
    int *l = frame(env, pixels, offset, stride, width, height, &error);
    if (l == NULL) {
        return answer(env, error);
    }
    double sum = 0;
    int min = 255, max = 0;
    for (int y = 1; y < height - 1; y++) {
        for (int x = 1; x < width - 1; x++) {
            int c = l[y * width + x];
            sum += abs(4 * c - l[y * width + x - 1] - l[y * width + x + 1] - l[(y - 1) * width + x] - l[(y + 1) * width + x]);
        }
    }
    for (int i = 0; i < width * height; i++) {
        if (l[i] < min) min = l[i];
        if (l[i] > max) max = l[i];
    }
    free(l);
    double value = sum / ((double) (width - 2) * (height - 2));
    if (normalize) {
        value = max > min ? value * 255.0 / (max - min) : 0;
    }
    char text[64];
    snprintf(text, sizeof text, "%.3f", value);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeInitialize(JNIEnv *env, jobject self, jstring dataPath) {
    initialized = 0;
    if (dataPath == NULL) {
        return;
    }
    const char *dir = (*env)->GetStringUTFChars(env, dataPath, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/tessdata/eng.traineddata", dir);
    (*env)->ReleaseStringUTFChars(env, dataPath, dir);
    FILE *f = fopen(path, "rb");
    if (f != NULL) {
        initialized = 1;
        fclose(f);
    }
}

JNIEXPORT void JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeTerminate(JNIEnv *env, jobject self) {
    initialized = 0;
}

JNIEXPORT jstring JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeGetSharpness(JNIEnv *env, jobject self, jintArray pixels, jint offset, jint stride, jint width, jint height) {
    return sharpness(env, pixels, offset, stride, width, height, 0);
}

JNIEXPORT jstring JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeGetSharpnessNormalized(JNIEnv *env, jobject self, jintArray pixels, jint offset, jint stride, jint width, jint height) {
    return sharpness(env, pixels, offset, stride, width, height, 1);
}

JNIEXPORT jstring JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeOcr(JNIEnv *env, jobject self, jintArray pixels, jint offset, jint stride, jint width, jint height, jboolean grayscale, jboolean signIn) {
    if (!initialized) {
        return answer(env, "ERROR_TESSERACT");
    }
    const char *error;
    int *l = frame(env, pixels, offset, stride, width, height, &error);
    if (l == NULL) {
        return answer(env, error);
    }
    int min = 255, max = 0;
    for (int i = 0; i < width * height; i++) {
        if (l[i] < min) min = l[i];
        if (l[i] > max) max = l[i];
    }
    free(l);
    /* Marks are pixels well apart from the rest; a frame without them has no code's bounds. */
    return answer(env, max - min < 32 ? "ERROR_FOUND_BOUNDS" : "ERROR_TESSERACT");
}
