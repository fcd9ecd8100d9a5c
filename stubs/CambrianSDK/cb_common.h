/*
 * Stand-in for the native library "CambrianSDK" (libCambrianSDK.so), which can't be had here.
 * A small C (JNI) replacement with only the natives that the Java in com.gartaro calls, doing the
 * work on the pixels and data it is given. This header holds what its files share: RGBA images,
 * their loading (EXIF turns, PNG/JPEG files) and the current image painter.
 */
#ifndef CB_COMMON_H
#define CB_COMMON_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

/* An RGBA image, 4 bytes a pixel, rows top to bottom. */
typedef struct {
    int w, h;
    uint8_t *px;
} cb_image;

/* Copies w x h RGBA pixels, turned as the EXIF orientation says (1 or 0 normal, 3 half a turn,
 * 6 a quarter turn clockwise, 8 a quarter turn anticlockwise; the others are taken as normal). */
int cb_image_from_rgba(cb_image *out, const uint8_t *src, int w, int h, int exif_orientation);
/* Decodes a PNG or JPEG file or memory block; opaque: every alpha made 255. 0 on failure. */
int cb_image_from_file(cb_image *out, const char *path, int opaque);
int cb_image_from_encoded(cb_image *out, const uint8_t *data, int len);
int cb_image_write_png(const char *path, const cb_image *img);
void cb_image_free(cb_image *img);

/* The bytes of Bitmap.copyPixelsToBuffer and copyPixelsFromBuffer where this stand-in runs, under
 * Robolectric's (legacy) graphics: each pixel is an ARGB int written big-endian, so A, R, G, B (a
 * device gives R, G, B, A). cb_image_from_bitmap_bytes reads w x h such pixels, turned as
 * cb_image_from_rgba does (0 when the array is too short); cb_bitmap_bytes_from_rgba writes RGBA
 * pixels into such an array (rgba is overwritten on the way), as many as it holds. */
int cb_image_from_bitmap_bytes(JNIEnv *env, cb_image *out, jbyteArray bytes, int w, int h,
        int exif_orientation);
void cb_bitmap_bytes_from_rgba(JNIEnv *env, jbyteArray bytes, uint8_t *rgba, size_t pixels);

/* The native states of Java objects that have no handle field, each found through a JNI weak
 * global reference (IsSameObject). free_state frees the state of an object that is gone or
 * released. The tables are used under one lock, as a finalizer thread releases states. */
typedef struct {
    struct cb_object { jweak ref; void *state; } *objects;
    int count;
    void (*free_state)(void *state);
} cb_object_table;
/* The state kept for obj, or NULL. */
void *cb_object_state(JNIEnv *env, cb_object_table *table, jobject obj);
/* Keeps state for obj, after freeing the states of objects that are gone; 0 when out of memory. */
int cb_object_add(JNIEnv *env, cb_object_table *table, jobject obj, void *state);
/* Frees the state kept for obj, if any, and forgets obj. */
void cb_object_release(JNIEnv *env, cb_object_table *table, jobject obj);

/* Gives the image painter made last a new image (the live painter's capture), w x h RGBA. */
void cb_current_painter_set_image(const uint8_t *rgba, int w, int h);

/* What enableWithLicenseKey answers every key: there is no licence to check here, so each is
 * refused as an invalid licence key (11, one of the codes 10..13 CBImageUtilities.showLicenseError
 * knows); no key is ever accepted. */
#define CB_LICENSE_REFUSED 11

/* A colour channel from a computed value: rounded, and clamped to 0..255. */
static inline uint8_t cb_clamp_channel(double v)
{
    return v <= 0 ? 0 : v >= 255 ? 255 : (uint8_t)(v + 0.5);
}

/* ARGB int <-> parts */
#define CB_A(c) (((uint32_t)(c) >> 24) & 0xFF)
#define CB_R(c) (((uint32_t)(c) >> 16) & 0xFF)
#define CB_G(c) (((uint32_t)(c) >> 8) & 0xFF)
#define CB_B(c) ((uint32_t)(c) & 0xFF)
#define CB_ARGB(a, r, g, b) ((jint)(((uint32_t)(a) << 24) | ((uint32_t)(r) << 16) | ((uint32_t)(g) << 8) | (uint32_t)(b)))

#endif
