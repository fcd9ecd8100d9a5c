/*
 * Stand-in for the CambrianSDK library's live painting engine (CB_VideoPainter) and its YUV
 * conversions (CB_VideoPainter and com.gartaro.gpuimage.GPUImageNativeLibrary). Choices made here:
 * - The engine is plain: it tracks no walls. Its state is one for the process, as most of its
 *   natives are static: running, enabled, the paint points kept, the paint colour and the last
 *   device rotation (a quaternion). It draws nothing; the overlay filter does, by getParameters.
 * - touchedAt keeps a paint point only while the engine runs and is enabled; stopRunning drops
 *   the points. While points are kept the frame is tinted by half with the paint colour:
 *   getParameters gives {alpha 0.5, beta 0.5, colour}, else {1, 0, colour} (the frame as it is),
 *   for frame * alpha + colour * beta; the colour goes as a float, as CBVideoPainter reads it.
 * - updateQuaternion keeps the rotation and logs it (android.util.Log, tag CambrianSDK), as
 *   nothing else shows it.
 * - captureCurrentStateIntoPainter turns the RGBA frame clockwise by the rotation (a multiple of
 *   90 degrees), scales it to cover newWidth x newHeight, crops the middle, makes it opaque (a
 *   camera frame) and gives it to the image painter made last.
 * - YUV: NV21 frames (full-range BT.601, as camera previews are: a Y plane, then V,U pairs for
 *   each 2x2 block) to ARGB ints, or to ints whose bytes in memory are R, G, B, A.
 * - preLoad has nothing to load; the GL logging natives and addGLFrame, which nothing calls, are
 *   not here.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "cb_common.h"

static struct {
    int running, enabled;
    int (*points)[2];
    int count, capacity;
    jint color;
    float quaternion[4];
} engine = {.enabled = 1};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- YUV ---- */

/* NV21 to one int a pixel: ARGB, or bytes R, G, B, A in memory when rgba_bytes. */
static void nv21_convert(JNIEnv *env, jbyteArray input, jint width, jint height, jintArray output, int rgba_bytes)
{
    size_t chroma_stride = (size_t)(width + 1) & ~(size_t)1;
    size_t need = (size_t)width * height + chroma_stride * ((height + 1) / 2);
    if (width <= 0 || height <= 0 || (size_t)(*env)->GetArrayLength(env, input) < need
            || (*env)->GetArrayLength(env, output) < (jsize)width * height)
        return;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jint *out = (*env)->GetIntArrayElements(env, output, NULL);
    const uint8_t *yuv = (const uint8_t *)in, *vu = yuv + (size_t)width * height;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            const uint8_t *pair = vu + (y / 2) * chroma_stride + (x & ~1);
            double lum = yuv[(size_t)y * width + x], v = pair[0] - 128.0, u = pair[1] - 128.0;
            uint8_t r = cb_clamp_channel(lum + 1.402 * v);
            uint8_t g = cb_clamp_channel(lum - 0.344136 * u - 0.714136 * v);
            uint8_t b = cb_clamp_channel(lum + 1.772 * u);
            jint *pixel = &out[(size_t)y * width + x];
            if (rgba_bytes)
                memcpy(pixel, (uint8_t[4]){r, g, b, 255}, 4);
            else
                *pixel = CB_ARGB(255, r, g, b);
        }
    }
    (*env)->ReleaseIntArrayElements(env, output, out, 0);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_YUVtoARBG(JNIEnv *env, jclass cls, jbyteArray input,
        jint width, jint height, jintArray output)
{
    nv21_convert(env, input, width, height, output, 0);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_YUVtoRBGA(JNIEnv *env, jclass cls, jbyteArray input,
        jint width, jint height, jintArray output)
{
    nv21_convert(env, input, width, height, output, 1);
}

JNIEXPORT void JNICALL Java_com_gartaro_gpuimage_GPUImageNativeLibrary_YUVtoARBG(JNIEnv *env, jclass cls,
        jbyteArray input, jint width, jint height, jintArray output)
{
    nv21_convert(env, input, width, height, output, 0);
}

JNIEXPORT void JNICALL Java_com_gartaro_gpuimage_GPUImageNativeLibrary_YUVtoRBGA(JNIEnv *env, jclass cls,
        jbyteArray input, jint width, jint height, jintArray output)
{
    nv21_convert(env, input, width, height, output, 1);
}

/* ---- the engine ---- */

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_preLoad(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1VideoPainter_enableWithLicenseKey(JNIEnv *env, jobject obj,
        jobject context, jstring key)
{
    return CB_LICENSE_REFUSED;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_startRunning(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    engine.running = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_stopRunning(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    engine.running = 0;
    engine.count = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_setIsEnabled(JNIEnv *env, jobject obj, jboolean enabled)
{
    pthread_mutex_lock(&lock);
    engine.enabled = enabled;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1VideoPainter_isEnabled(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    jboolean enabled = engine.enabled ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return enabled;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_touchedAt(JNIEnv *env, jclass cls, jint x, jint y)
{
    pthread_mutex_lock(&lock);
    if (engine.running && engine.enabled) {
        if (engine.count == engine.capacity) {
            int capacity = engine.capacity ? engine.capacity * 2 : 16;
            int (*grown)[2] = realloc(engine.points, capacity * sizeof *grown);
            if (grown) {
                engine.points = grown;
                engine.capacity = capacity;
            }
        }
        if (engine.count < engine.capacity) {
            engine.points[engine.count][0] = x;
            engine.points[engine.count][1] = y;
            engine.count++;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_clearPaintPoints(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    engine.count = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1VideoPainter_isPainting(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jboolean painting = engine.count > 0 ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return painting;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_paintColorChanged(JNIEnv *env, jclass cls, jint color)
{
    pthread_mutex_lock(&lock);
    engine.color = color;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloatArray JNICALL Java_com_gartaro_CB_1VideoPainter_getParameters(JNIEnv *env, jclass cls,
        jint paintColor)
{
    pthread_mutex_lock(&lock);
    int painting = engine.count > 0;
    pthread_mutex_unlock(&lock);
    jfloat params[3] = {painting ? 0.5f : 1.0f, painting ? 0.5f : 0.0f, (jfloat)paintColor};
    jfloatArray result = (*env)->NewFloatArray(env, 3);
    if (result)
        (*env)->SetFloatArrayRegion(env, result, 0, 3, params);
    return result;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_updateQuaternion(JNIEnv *env, jclass cls,
        jfloat w, jfloat x, jfloat y, jfloat z)
{
    pthread_mutex_lock(&lock);
    engine.quaternion[0] = w;
    engine.quaternion[1] = x;
    engine.quaternion[2] = y;
    engine.quaternion[3] = z;
    pthread_mutex_unlock(&lock);

    char text[96];
    snprintf(text, sizeof text, "quaternion %.4f %.4f %.4f %.4f", w, x, y, z);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = log ? (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    if (d)
        (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "CambrianSDK"),
                (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1VideoPainter_captureCurrentStateIntoPainter(JNIEnv *env, jclass cls,
        jbyteArray data, jint width, jint height, jint rotation, jint newWidth, jint newHeight)
{
    if (width <= 0 || height <= 0 || newWidth <= 0 || newHeight <= 0
            || (*env)->GetArrayLength(env, data) < (jsize)width * height * 4)
        return;
    int quarter = ((rotation / 90) % 4 + 4) % 4;
    int turned_w = quarter % 2 ? height : width, turned_h = quarter % 2 ? width : height;
    /* cover newWidth x newHeight with the turned frame, centred */
    double scale = (double)newWidth / turned_w > (double)newHeight / turned_h
            ? (double)newWidth / turned_w : (double)newHeight / turned_h;
    double left = (turned_w - newWidth / scale) / 2, top = (turned_h - newHeight / scale) / 2;

    uint8_t *out = malloc((size_t)newWidth * newHeight * 4);
    if (!out)
        return;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    for (int y = 0; y < newHeight; y++) {
        for (int x = 0; x < newWidth; x++) {
            int tx = (int)(left + (x + 0.5) / scale), ty = (int)(top + (y + 0.5) / scale);
            tx = tx < turned_w ? tx : turned_w - 1;
            ty = ty < turned_h ? ty : turned_h - 1;
            /* the frame's pixel that the clockwise turn puts at (tx, ty) */
            int sx = tx, sy = ty;
            if (quarter == 1) {
                sx = ty; sy = height - 1 - tx;
            } else if (quarter == 2) {
                sx = width - 1 - tx; sy = height - 1 - ty;
            } else if (quarter == 3) {
                sx = width - 1 - ty; sy = tx;
            }
            uint8_t *pixel = out + ((size_t)y * newWidth + x) * 4;
            memcpy(pixel, in + ((size_t)sy * width + sx) * 4, 3);
            pixel[3] = 255;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    cb_current_painter_set_image(out, newWidth, newHeight);
    free(out);
}
