/*
 * libvoucher_ocr stand-in: the OCR engine behind com.ralverio.voucherocr.VoucherOcr (voucher and
 * sign-in codes read from camera frames) is not in this repository. This one hands the recognition
 * to Debian's tesseract (its C API, linked with -ltesseract -llept): it measures a frame's sharpness,
 * finds the code's bounds (the marks well darker than the rest of the frame area it is given),
 * recognizes the characters there as one line, restricted to the characters a code holds (A-Z, 0-9,
 * the hyphens between its groups), and answers in VoucherOcr's strings: the code's 12 characters, or
 * ':' and an Error name (ERROR_FOUND_BOUNDS without marks, ERROR_TESSERACT for no text read or an
 * engine that could not start, ERROR_RESULT_FORMAT for text of another length).
 *
 * The frame arguments are read as every caller passes them: (pixels, offset, stride, width, height),
 * the pixels row by row from offset, stride apart; a pixel is a luminance (0-255) or an ARGB colour.
 * The grayscale and sign-in flags change nothing here: each pixel is read as its luminance, and
 * voucher and sign-in codes hold the same characters.
 * initialize takes the folder holding tessdata/eng.traineddata, tesseract's English trained data.
 * link: -ltesseract -llept
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

static TessBaseAPI *engine;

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

static void end(void) {
    if (engine != NULL) {
        TessBaseAPIEnd(engine);
        TessBaseAPIDelete(engine);
        engine = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeInitialize(JNIEnv *env, jobject self, jstring dataPath) {
    end();
    if (dataPath == NULL) {
        return;
    }
    const char *dir = (*env)->GetStringUTFChars(env, dataPath, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/tessdata", dir);
    (*env)->ReleaseStringUTFChars(env, dataPath, dir);
    engine = TessBaseAPICreate();
    if (TessBaseAPIInit3(engine, path, "eng") != 0) {
        TessBaseAPIDelete(engine);
        engine = NULL;
        return;
    }
    TessBaseAPISetVariable(engine, "tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-");
    TessBaseAPISetPageSegMode(engine, PSM_SINGLE_LINE);
}

JNIEXPORT void JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeTerminate(JNIEnv *env, jobject self) {
    end();
}

JNIEXPORT jstring JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeGetSharpness(JNIEnv *env, jobject self, jintArray pixels, jint offset, jint stride, jint width, jint height) {
    return sharpness(env, pixels, offset, stride, width, height, 0);
}

JNIEXPORT jstring JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeGetSharpnessNormalized(JNIEnv *env, jobject self, jintArray pixels, jint offset, jint stride, jint width, jint height) {
    return sharpness(env, pixels, offset, stride, width, height, 1);
}

/* The characters read without the spaces and hyphens between the code's groups; 0 unless they are a code's 12. */
static int code(const char *text, char *out) {
    int n = 0;
    for (const char *c = text; *c != '\0'; c++) {
        if (strchr(" -\n", *c) == NULL) {
            if (n == 12) {
                return 0;
            }
            out[n++] = *c;
        }
    }
    out[n] = '\0';
    return n == 12;
}

JNIEXPORT jstring JNICALL Java_com_ralverio_voucherocr_VoucherOcr_nativeOcr(JNIEnv *env, jobject self, jintArray pixels, jint offset, jint stride, jint width, jint height, jboolean grayscale, jboolean signIn) {
    if (engine == NULL) {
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
    /* The code's bounds: the marks, pixels well darker than the rest; a frame without them holds no code. */
    if (max - min < 32) {
        free(l);
        return answer(env, "ERROR_FOUND_BOUNDS");
    }
    int dark = min + (max - min) / 3, left = width, right = -1, top = height, bottom = -1;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (l[y * width + x] < dark) {
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
    }
    /* The bounds with a margin of half their height, as tesseract reads a line best with room around it. */
    int margin = (bottom - top + 2) / 2;
    left = left > margin ? left - margin : 0;
    top = top > margin ? top - margin : 0;
    right = right + margin < width ? right + margin : width - 1;
    bottom = bottom + margin < height ? bottom + margin : height - 1;
    int w = right - left + 1, h = bottom - top + 1;
    unsigned char *area = malloc((size_t) w * h);
    if (area == NULL) {
        free(l);
        return answer(env, "ERROR_FATAL_MEMORY");
    }
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            area[y * w + x] = (unsigned char) l[(top + y) * width + left + x];
        }
    }
    free(l);
    TessBaseAPISetImage(engine, area, w, h, 1, w);
    TessBaseAPISetSourceResolution(engine, 300);
    char *text = TessBaseAPIGetUTF8Text(engine);
    free(area);
    char read[13];
    const char *result = text == NULL || strspn(text, " -\n") == strlen(text) ? ":ERROR_TESSERACT"
            : code(text, read) ? read : ":ERROR_RESULT_FORMAT";
    if (text != NULL) {
        TessDeleteText(text);
    }
    return (*env)->NewStringUTF(env, result);
}
