/*
 * Stand-in for the CambrianSDK library's CB_Harmony (the image behind CBHarmony, the view that
 * reports the colour under the user's touch). Choices made here:
 * - CB_Harmony has no handle field, so each Java object's image is kept in a cb_object_table
 *   (cb_common.h), made on first use; the images of objects that are gone are freed.
 * - loadImage takes a Bitmap's bytes (Bitmap.copyPixelsToBuffer; in the order they have here, see
 *   cb_common.h) and, as its 4th argument, the EXIF orientation, as the image painter's does;
 *   loadCompressedImage decodes PNG or JPEG bytes. renderedImage gives the image back as a
 *   Bitmap's bytes (for copyPixelsFromBuffer).
 * - The most common colours are counted with each channel cut to its top 4 bits, so shades that
 *   differ by less than 16 levels count together; each such group is reported as the mean of its
 *   pixels, opaque, most frequent first.
 */
#include <stdlib.h>
#include <string.h>

#include "cb_common.h"

typedef struct {
    cb_image img;
} harmony;

static void harmony_free(void *state)
{
    cb_image_free(&((harmony *)state)->img);
    free(state);
}

static cb_object_table harmonies = { .free_state = harmony_free };

/* The Java object's state, made on first use. */
static harmony *state_of(JNIEnv *env, jobject obj)
{
    harmony *h = cb_object_state(env, &harmonies, obj);
    if (!h) {
        h = calloc(1, sizeof(harmony));
        if (h && !cb_object_add(env, &harmonies, obj, h)) {
            free(h);
            h = NULL;
        }
    }
    return h;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1Harmony_loadImage(JNIEnv *env, jobject obj, jbyteArray bytes,
        jint width, jint height, jint orientation)
{
    harmony *h = state_of(env, obj);
    cb_image img;
    if (h && cb_image_from_bitmap_bytes(env, &img, bytes, width, height, orientation)) {
        cb_image_free(&h->img);
        h->img = img;
    }
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1Harmony_loadCompressedImage(JNIEnv *env, jobject obj,
        jbyteArray bytes, jint length)
{
    harmony *h = state_of(env, obj);
    if (!h || length > (*env)->GetArrayLength(env, bytes))
        return;
    jbyte *src = (*env)->GetByteArrayElements(env, bytes, NULL);
    cb_image img;
    if (cb_image_from_encoded(&img, (const uint8_t *)src, length)) {
        cb_image_free(&h->img);
        h->img = img;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, src, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1Harmony_getRenderedWidth(JNIEnv *env, jobject obj)
{
    harmony *h = state_of(env, obj);
    return h ? h->img.w : 0;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1Harmony_getRenderedHeight(JNIEnv *env, jobject obj)
{
    harmony *h = state_of(env, obj);
    return h ? h->img.h : 0;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1Harmony_renderedImage(JNIEnv *env, jobject obj, jbyteArray bytes)
{
    harmony *h = state_of(env, obj);
    jsize size = h ? h->img.w * h->img.h * 4 : 0;
    uint8_t *px = size ? malloc(size) : NULL;
    if (!px)
        return;
    memcpy(px, h->img.px, size);
    cb_bitmap_bytes_from_rgba(env, bytes, px, size / 4);
    free(px);
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1Harmony_getColorAtPoint(JNIEnv *env, jobject obj, jint x, jint y)
{
    harmony *h = state_of(env, obj);
    if (!h || x < 0 || y < 0 || x >= h->img.w || y >= h->img.h)
        return 0;
    const uint8_t *p = h->img.px + ((size_t)y * h->img.w + x) * 4;
    return CB_ARGB(p[3], p[0], p[1], p[2]);
}

JNIEXPORT jintArray JNICALL Java_com_gartaro_CB_1Harmony_getMostCommonColors(JNIEnv *env, jobject obj,
        jint numColors)
{
    enum { BINS = 16 * 16 * 16 };
    harmony *h = state_of(env, obj);
    long (*bins)[4] = calloc(BINS, sizeof *bins); /* pixel count, then the sums of R, G and B */
    jint *colors = malloc((numColors > 0 ? numColors : 1) * sizeof(jint));
    int found = 0;
    size_t pixels = bins && colors && h ? (size_t)h->img.w * h->img.h : 0;

    for (size_t i = 0; i < pixels; i++) {
        const uint8_t *p = h->img.px + i * 4;
        long *bin = bins[(p[0] >> 4) << 8 | (p[1] >> 4) << 4 | p[2] >> 4];
        bin[0]++;
        bin[1] += p[0];
        bin[2] += p[1];
        bin[3] += p[2];
    }
    /* take the fullest group, numColors times */
    while (pixels && found < numColors) {
        long *best = bins[0];
        for (int b = 1; b < BINS; b++)
            if (bins[b][0] > best[0])
                best = bins[b];
        if (best[0] == 0)
            break;
        colors[found++] = CB_ARGB(255, best[1] / best[0], best[2] / best[0], best[3] / best[0]);
        best[0] = 0;
    }
    jintArray result = (*env)->NewIntArray(env, found);
    if (result)
        (*env)->SetIntArrayRegion(env, result, 0, found, colors);
    free(bins);
    free(colors);
    return result;
}
