/*
 * Stand-in for the native library "CambrianSDK": the shared image helpers (see cb_common.h).
 * PNG and JPEG files are read and written with Debian's stb (libstb-dev).
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define STB_IMAGE_IMPLEMENTATION
#define STBI_ONLY_PNG
#define STBI_ONLY_JPEG
#include <stb/stb_image.h>
#define STB_IMAGE_WRITE_IMPLEMENTATION
#include <stb/stb_image_write.h>

#include "cb_common.h"

int cb_image_from_rgba(cb_image *out, const uint8_t *src, int w, int h, int exif_orientation)
{
    int turned = exif_orientation == 6 || exif_orientation == 8;
    int ow = turned ? h : w, oh = turned ? w : h;
    uint8_t *px = malloc((size_t)w * h * 4);
    if (!px || w <= 0 || h <= 0) {
        free(px);
        return 0;
    }
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int nx = x, ny = y;
            if (exif_orientation == 3) {
                nx = w - 1 - x; ny = h - 1 - y;
            } else if (exif_orientation == 6) {
                nx = h - 1 - y; ny = x;
            } else if (exif_orientation == 8) {
                nx = y; ny = w - 1 - x;
            }
            memcpy(px + ((size_t)ny * ow + nx) * 4, src + ((size_t)y * w + x) * 4, 4);
        }
    }
    out->w = ow;
    out->h = oh;
    out->px = px;
    return 1;
}

static int from_stbi(cb_image *out, uint8_t *px, int w, int h, int opaque)
{
    if (!px)
        return 0;
    if (opaque)
        for (size_t i = 0; i < (size_t)w * h; i++)
            px[i * 4 + 3] = 255;
    out->w = w;
    out->h = h;
    out->px = px;
    return 1;
}

int cb_image_from_file(cb_image *out, const char *path, int opaque)
{
    int w, h, n;
    uint8_t *px = stbi_load(path, &w, &h, &n, 4);
    return from_stbi(out, px, w, h, opaque);
}

int cb_image_from_encoded(cb_image *out, const uint8_t *data, int len)
{
    int w, h, n;
    uint8_t *px = stbi_load_from_memory(data, len, &w, &h, &n, 4);
    return from_stbi(out, px, w, h, 0);
}

int cb_image_write_png(const char *path, const cb_image *img)
{
    return stbi_write_png(path, img->w, img->h, 4, img->px, img->w * 4);
}

int cb_image_from_bitmap_bytes(JNIEnv *env, cb_image *out, jbyteArray bytes, int w, int h,
        int exif_orientation)
{
    size_t n = w > 0 && h > 0 ? (size_t)w * h : 0;
    if (n == 0 || !bytes || (size_t)(*env)->GetArrayLength(env, bytes) < n * 4)
        return 0;
    uint8_t *px = malloc(n * 4);
    if (!px)
        return 0;
    (*env)->GetByteArrayRegion(env, bytes, 0, (jsize)(n * 4), (jbyte *)px);
    for (uint8_t *p = px; p < px + n * 4; p += 4) {
        uint8_t a = p[0];
        memmove(p, p + 1, 3);
        p[3] = a;
    }
    int ok = cb_image_from_rgba(out, px, w, h, exif_orientation);
    free(px);
    return ok;
}

void cb_bitmap_bytes_from_rgba(JNIEnv *env, jbyteArray bytes, uint8_t *rgba, size_t pixels)
{
    for (uint8_t *p = rgba; p < rgba + pixels * 4; p += 4) {
        uint8_t a = p[3];
        memmove(p + 1, p, 3);
        p[0] = a;
    }
    jsize len = (*env)->GetArrayLength(env, bytes);
    (*env)->SetByteArrayRegion(env, bytes, 0, len < (jsize)(pixels * 4) ? len : (jsize)(pixels * 4),
            (const jbyte *)rgba);
}

static pthread_mutex_t object_tables_lock = PTHREAD_MUTEX_INITIALIZER;

/* The index of obj's entry, or -1. Under the lock. */
static int object_index(JNIEnv *env, cb_object_table *table, jobject obj)
{
    for (int i = table->count - 1; i >= 0; i--)
        if ((*env)->IsSameObject(env, table->objects[i].ref, obj))
            return i;
    return -1;
}

static void object_forget(JNIEnv *env, cb_object_table *table, int i)
{
    (*env)->DeleteWeakGlobalRef(env, table->objects[i].ref);
    table->free_state(table->objects[i].state);
    table->objects[i] = table->objects[--table->count];
}

void *cb_object_state(JNIEnv *env, cb_object_table *table, jobject obj)
{
    pthread_mutex_lock(&object_tables_lock);
    int i = object_index(env, table, obj);
    void *state = i < 0 ? NULL : table->objects[i].state;
    pthread_mutex_unlock(&object_tables_lock);
    return state;
}

int cb_object_add(JNIEnv *env, cb_object_table *table, jobject obj, void *state)
{
    pthread_mutex_lock(&object_tables_lock);
    for (int i = table->count - 1; i >= 0; i--)
        if ((*env)->IsSameObject(env, table->objects[i].ref, NULL))
            object_forget(env, table, i);
    struct cb_object *grown = realloc(table->objects, sizeof(struct cb_object) * (table->count + 1));
    if (grown) {
        table->objects = grown;
        table->objects[table->count].ref = (*env)->NewWeakGlobalRef(env, obj);
        table->objects[table->count++].state = state;
    }
    pthread_mutex_unlock(&object_tables_lock);
    return grown != NULL;
}

void cb_object_release(JNIEnv *env, cb_object_table *table, jobject obj)
{
    pthread_mutex_lock(&object_tables_lock);
    int i = object_index(env, table, obj);
    if (i >= 0)
        object_forget(env, table, i);
    pthread_mutex_unlock(&object_tables_lock);
}

void cb_image_free(cb_image *img)
{
    free(img->px);
    img->px = NULL;
    img->w = img->h = 0;
}
