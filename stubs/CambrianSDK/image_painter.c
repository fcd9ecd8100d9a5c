/*
 * Stand-in for the CambrianSDK library's image painter: the natives of com.gartaro.CB_ImagePainter
 * (only those the Java calls), working on the pixels and data they are given.
 *
 * Choices made here:
 * - State: one painter per Java CB_ImagePainter object, kept in a cb_object_table (cb_common.h):
 *   release frees it; painters whose object has been collected are freed when the next one is made. The painter made last is the current painter (cb_current_painter_set_image).
 * - Java Bitmap buffers (loadImage's bytes from Bitmap.copyPixelsToBuffer, renderedImage's for
 *   copyPixelsFromBuffer) are turned to and from RGBA at that boundary (cb_common.h says their
 *   byte order); everything else here is RGBA.
 * - Layers: up to 6, index 0 at the bottom. A layer holds a colour per pixel (0: unpainted,
 *   else 0xFF000000 | RGB), its colour (the one last given to it), sheen, finish, transparency,
 *   user data. Brush size is the disc radius in image pixels.
 * - Tools: fill floods the 4-connected image pixels alike to the touched one (RGB distance <= 40);
 *   the smart brush paints only pixels alike to the stroke's first; with brush tap fill, a brush
 *   stroke that never leaves its first disc is a fill instead. A cancelled stroke is undone.
 * - Project ids: "<milliseconds since 1970>-<counter>", made at init and by cloneProject.
 * - Render: over the image pixel (R, G, B, luma L = 0.299R + 0.587G + 0.114B), each painted layer
 *   from the bottom gives shaded = paint colour * L / (mean luma of the image), each channel
 *   clamped to 255, so a flat wall takes the colour exactly and keeps its light and shade; it is
 *   laid over at the layer's opacity: out = out + (shaded - out) * opacity / 100.
 *   Transparency code -> opacity %: 0 None 100, 1 Clear 10, 2 Translucent 40, 3 Transparent 25,
 *   4 SemiTransparent 60, 5 Solid 85, 6 UltraSolid 100. Sheen, finish and simulated lighting are
 *   kept, saved and given back, and do not change the render.
 * - History: a commit is a step holding, for each layer changed since the previous commit, that
 *   layer's pixels and colour as they were. Decommit puts the changed layers back to the last
 *   commit; stepping backward first drops uncommitted changes, else undoes the last step. Past
 *   maxHistorySize steps the oldest is dropped. Layer settings, adding and removing layers are
 *   not steps; a removed layer's records are forgotten.
 * - Projects: a folder holding project.txt (text: "cbproject 1", "id <id>", "lighting <n>",
 *   "imagedata <n>" then n lines "key<TAB>value", "layers <n>", then per layer
 *   "layer <colour> <sheen> <finish> <transparency> <n>" and its n user data lines; in keys and
 *   values backslash, tab, CR and LF are escaped as \\ \t \r \n, and a null is \0), image.png (the
 *   image), layer<i>.png (the layer's paint, alpha 0 where unpainted), preview.png (the render)
 *   and thumbnail.png (the render, at most 160 pixels a side).
 */
#include <errno.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>

#include "cb_common.h"

#define MAX_LAYERS 6
#define DEFAULT_BRUSH_SIZE 20
#define DEFAULT_MAX_HISTORY 10
#define TOOL_FILL 0
#define TOOL_PAINT 1
#define TOOL_ERASER 2
#define STEP_BEGAN 0
#define STEP_MOVED 1
#define STEP_ENDED 2
#define STEP_CANCELLED 3
/* Two image colours are alike (fill, smart brush) when their RGB distance is at most this. */
#define LIKE_COLOUR_DISTANCE 40
/* A pixel is on a strong edge when the Sobel gradient of its luma is at least this. */
#define STRONG_EDGE 200
#define THUMBNAIL_SIDE 160

typedef struct {
    char *key, *value; /* either may be NULL */
} user_row;

typedef struct {
    int count;
    user_row *rows;
} user_data;

typedef struct {
    int id;
    uint32_t *paint;     /* w * h: 0 unpainted, else 0xFF000000 | RGB */
    uint32_t *committed; /* paint as of the last commit */
    jint color, committed_color;
    int sheen, finish, transparency;
    int dirty;   /* changed since the last commit */
    int changed; /* changed since the image or project was loaded */
    user_data data;
} layer;

typedef struct {
    int layer_id;
    uint32_t *paint;
    jint color;
} undo_record;

typedef struct {
    int count;
    undo_record *records;
} undo_step;

typedef struct {
    cb_image image;
    double mean_luma;
    layer *layers[MAX_LAYERS];
    int num_layers, edit_layer, next_layer_id;
    jint paint_color;
    int tool_mode, brush_size, auto_brush_size, brush_tap_fill, smart_brush, lighting;
    user_data image_data;
    undo_step *steps;
    int num_steps, max_history;
    /* the stroke in progress */
    uint32_t *stroke_backup;
    int stroke_x, stroke_y, last_x, last_y, stroke_left_start;
    uint8_t stroke_rgb[3];
    char project_id[48];
} painter;

/* ---------------------------------------------------------------- user data */

static char *copy_string(const char *s)
{
    return s ? strdup(s) : NULL;
}

static void user_data_clear(user_data *d)
{
    for (int i = 0; i < d->count; i++) {
        free(d->rows[i].key);
        free(d->rows[i].value);
    }
    free(d->rows);
    d->rows = NULL;
    d->count = 0;
}

static void user_data_add(user_data *d, char *key, char *value)
{
    user_row *rows = realloc(d->rows, sizeof(user_row) * (d->count + 1));
    if (!rows) {
        free(key);
        free(value);
        return;
    }
    d->rows = rows;
    d->rows[d->count].key = key;
    d->rows[d->count].value = value;
    d->count++;
}

static char *string_from_java(JNIEnv *env, jstring s)
{
    if (!s)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = copy_string(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jstring string_to_java(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* rows: String[n][2] of key, value */
static void user_data_from_java(JNIEnv *env, user_data *d, jobjectArray rows)
{
    user_data_clear(d);
    int n = rows ? (*env)->GetArrayLength(env, rows) : 0;
    for (int i = 0; i < n; i++) {
        jobjectArray row = (*env)->GetObjectArrayElement(env, rows, i);
        jstring key = (*env)->GetObjectArrayElement(env, row, 0);
        jstring value = (*env)->GetObjectArrayElement(env, row, 1);
        user_data_add(d, string_from_java(env, key), string_from_java(env, value));
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, row);
    }
}

static jobjectArray user_data_to_java(JNIEnv *env, const user_data *d)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jclass row_class = (*env)->FindClass(env, "[Ljava/lang/String;");
    jobjectArray rows = (*env)->NewObjectArray(env, d->count, row_class, NULL);
    for (int i = 0; i < d->count; i++) {
        jobjectArray row = (*env)->NewObjectArray(env, 2, string_class, NULL);
        jstring key = string_to_java(env, d->rows[i].key);
        jstring value = string_to_java(env, d->rows[i].value);
        (*env)->SetObjectArrayElement(env, row, 0, key);
        (*env)->SetObjectArrayElement(env, row, 1, value);
        (*env)->SetObjectArrayElement(env, rows, i, row);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, row);
    }
    return rows;
}

/* ---------------------------------------------------------------- layers and history */

static size_t pixel_count(const painter *p)
{
    return (size_t)p->image.w * p->image.h;
}

static layer *layer_at(painter *p, int index)
{
    return index >= 0 && index < p->num_layers ? p->layers[index] : NULL;
}

static layer *edit_layer(painter *p)
{
    return layer_at(p, p->edit_layer);
}

static void layer_free(layer *l)
{
    free(l->paint);
    free(l->committed);
    user_data_clear(&l->data);
    free(l);
}

static layer *layer_new(painter *p)
{
    layer *l = calloc(1, sizeof(layer));
    if (!l)
        return NULL;
    l->paint = calloc(pixel_count(p), sizeof(uint32_t));
    l->committed = calloc(pixel_count(p), sizeof(uint32_t));
    if (!l->paint || !l->committed) {
        layer_free(l);
        return NULL;
    }
    l->id = ++p->next_layer_id;
    l->color = l->committed_color = p->paint_color;
    return l;
}

static void mark_changed(layer *l)
{
    l->dirty = 1;
    l->changed = 1;
}

/* After a stroke is undone the layer may be as it was at the last commit again. */
static void recheck_dirty(painter *p, layer *l)
{
    l->dirty = l->color != l->committed_color
            || memcmp(l->paint, l->committed, pixel_count(p) * sizeof(uint32_t)) != 0;
}

static void step_free(undo_step *s)
{
    for (int i = 0; i < s->count; i++)
        free(s->records[i].paint);
    free(s->records);
    s->records = NULL;
    s->count = 0;
}

static void drop_step(painter *p, int index)
{
    step_free(&p->steps[index]);
    memmove(p->steps + index, p->steps + index + 1, sizeof(undo_step) * (p->num_steps - index - 1));
    p->num_steps--;
}

static void history_trim(painter *p)
{
    while (p->num_steps > p->max_history && p->num_steps > 0)
        drop_step(p, 0);
}

static void history_clear(painter *p)
{
    while (p->num_steps > 0)
        drop_step(p, p->num_steps - 1);
}

static int has_changes_to_commit(painter *p)
{
    for (int i = 0; i < p->num_layers; i++)
        if (p->layers[i]->dirty)
            return 1;
    return 0;
}

static void history_commit(painter *p)
{
    if (!has_changes_to_commit(p))
        return;
    undo_step step = { 0, calloc(p->num_layers, sizeof(undo_record)) };
    undo_step *steps = realloc(p->steps, sizeof(undo_step) * (p->num_steps + 1));
    if (!step.records || !steps) {
        free(step.records);
        if (steps)
            p->steps = steps;
        return;
    }
    p->steps = steps;
    for (int i = 0; i < p->num_layers; i++) {
        layer *l = p->layers[i];
        uint32_t *now = malloc(pixel_count(p) * sizeof(uint32_t));
        if (!l->dirty || !now) {
            free(now);
            continue;
        }
        memcpy(now, l->paint, pixel_count(p) * sizeof(uint32_t));
        step.records[step.count++] = (undo_record) { l->id, l->committed, l->committed_color };
        l->committed = now;
        l->committed_color = l->color;
        l->dirty = 0;
    }
    p->steps[p->num_steps++] = step;
    history_trim(p);
}

static void history_decommit(painter *p)
{
    for (int i = 0; i < p->num_layers; i++) {
        layer *l = p->layers[i];
        if (l->dirty) {
            memcpy(l->paint, l->committed, pixel_count(p) * sizeof(uint32_t));
            l->color = l->committed_color;
            l->dirty = 0;
        }
    }
}

static layer *layer_by_id(painter *p, int id)
{
    for (int i = 0; i < p->num_layers; i++)
        if (p->layers[i]->id == id)
            return p->layers[i];
    return NULL;
}

static void history_step_backward(painter *p)
{
    if (has_changes_to_commit(p)) {
        history_decommit(p);
        return;
    }
    if (p->num_steps == 0)
        return;
    undo_step *step = &p->steps[p->num_steps - 1];
    for (int i = 0; i < step->count; i++) {
        layer *l = layer_by_id(p, step->records[i].layer_id);
        if (!l)
            continue;
        free(l->committed);
        l->committed = step->records[i].paint;
        step->records[i].paint = NULL;
        memcpy(l->paint, l->committed, pixel_count(p) * sizeof(uint32_t));
        l->color = l->committed_color = step->records[i].color;
    }
    drop_step(p, p->num_steps - 1);
}

/* Drops a removed layer's records, and the steps left with none. */
static void history_forget_layer(painter *p, int layer_id)
{
    for (int s = p->num_steps - 1; s >= 0; s--) {
        undo_step *step = &p->steps[s];
        for (int i = step->count - 1; i >= 0; i--) {
            if (step->records[i].layer_id != layer_id)
                continue;
            free(step->records[i].paint);
            step->records[i] = step->records[--step->count];
        }
        if (step->count == 0)
            drop_step(p, s);
    }
}

static void stroke_end(painter *p)
{
    free(p->stroke_backup);
    p->stroke_backup = NULL;
}

static void remove_all_layers(painter *p)
{
    stroke_end(p);
    history_clear(p);
    for (int i = 0; i < p->num_layers; i++)
        layer_free(p->layers[i]);
    p->num_layers = 0;
    p->edit_layer = 0;
}

static int append_layer(painter *p)
{
    if (p->image.px == NULL || p->num_layers >= MAX_LAYERS)
        return 0;
    layer *l = layer_new(p);
    if (!l)
        return 0;
    p->layers[p->num_layers++] = l;
    return 1;
}

/* ---------------------------------------------------------------- painter */

static void make_project_id(painter *p)
{
    static int counter = 0;
    struct timeval now;
    gettimeofday(&now, NULL);
    snprintf(p->project_id, sizeof(p->project_id), "%lld-%d",
             (long long)now.tv_sec * 1000 + now.tv_usec / 1000, ++counter);
}

static painter *painter_new(void)
{
    painter *p = calloc(1, sizeof(painter));
    if (!p)
        return NULL;
    p->paint_color = (jint)0xFFFFFFFF;
    p->tool_mode = TOOL_PAINT;
    p->brush_size = DEFAULT_BRUSH_SIZE;
    p->max_history = DEFAULT_MAX_HISTORY;
    make_project_id(p);
    return p;
}

static void painter_free(painter *p)
{
    remove_all_layers(p);
    free(p->steps);
    user_data_clear(&p->image_data);
    cb_image_free(&p->image);
    free(p);
}

static double luma(const uint8_t *rgba)
{
    return 0.299 * rgba[0] + 0.587 * rgba[1] + 0.114 * rgba[2];
}

/* Takes the image (its pixels now belong to the painter); the painter has one empty layer. */
static void painter_set_image(painter *p, cb_image *img)
{
    remove_all_layers(p);
    cb_image_free(&p->image);
    p->image = *img;
    double sum = 0;
    for (size_t i = 0; i < pixel_count(p); i++)
        sum += luma(p->image.px + i * 4);
    p->mean_luma = pixel_count(p) ? sum / pixel_count(p) : 0;
    append_layer(p);
}

/* ---------------------------------------------------------------- the JNI object table */

static painter *current_painter;

static void forget_painter(void *state)
{
    if (state == current_painter)
        current_painter = NULL;
    painter_free(state);
}

static cb_object_table painters = { .free_state = forget_painter };

static painter *painter_of(JNIEnv *env, jobject self)
{
    return cb_object_state(env, &painters, self);
}

void cb_current_painter_set_image(const uint8_t *rgba, int w, int h)
{
    cb_image img;
    if (current_painter && cb_image_from_rgba(&img, rgba, w, h, 1))
        painter_set_image(current_painter, &img);
}

/* ---------------------------------------------------------------- pixels */

static const uint8_t *image_px(const painter *p, int x, int y)
{
    return p->image.px + ((size_t)y * p->image.w + x) * 4;
}

static int inside(const painter *p, int x, int y)
{
    return x >= 0 && y >= 0 && x < p->image.w && y < p->image.h;
}

static int clamp_to(int v, int size)
{
    return v < 0 ? 0 : v >= size ? size - 1 : v;
}

static int alike(const uint8_t *a, const uint8_t *b)
{
    int dr = a[0] - b[0], dg = a[1] - b[1], db = a[2] - b[2];
    return dr * dr + dg * dg + db * db <= LIKE_COLOUR_DISTANCE * LIKE_COLOUR_DISTANCE;
}

static uint32_t painted(jint color)
{
    return 0xFF000000u | ((uint32_t)color & 0xFFFFFFu);
}

/* Sets one pixel of the layer; 1 when it changed. */
static int put_pixel(painter *p, layer *l, int x, int y, uint32_t value)
{
    uint32_t *px = l->paint + (size_t)y * p->image.w + x;
    if (*px == value)
        return 0;
    *px = value;
    return 1;
}

/* The brush disc (radius brushSize) at cx, cy: paint or clear, within like pixels for the
 * smart brush. Gives the number of pixels changed. */
static int stamp_disc(painter *p, layer *l, int cx, int cy, int erase)
{
    int r = p->brush_size > 0 ? p->brush_size : 1, changed = 0;
    uint32_t value = erase ? 0 : painted(p->paint_color);
    for (int y = cy - r; y <= cy + r; y++) {
        for (int x = cx - r; x <= cx + r; x++) {
            if (!inside(p, x, y) || (x - cx) * (x - cx) + (y - cy) * (y - cy) > r * r)
                continue;
            if (p->smart_brush && !alike(image_px(p, x, y), p->stroke_rgb))
                continue;
            changed += put_pixel(p, l, x, y, value);
        }
    }
    return changed;
}

/* Discs along the segment from the last stroke point to x, y, spaced at most half a radius. */
static int stamp_segment(painter *p, layer *l, int x, int y, int erase)
{
    double dx = x - p->last_x, dy = y - p->last_y;
    double spacing = p->brush_size > 2 ? p->brush_size / 2.0 : 1.0;
    int n = (int)ceil(sqrt(dx * dx + dy * dy) / spacing), changed = 0;
    for (int i = 1; i <= n; i++)
        changed += stamp_disc(p, l, (int)lround(p->last_x + dx * i / n),
                              (int)lround(p->last_y + dy * i / n), erase);
    p->last_x = x;
    p->last_y = y;
    return changed;
}

/* Floods the layer with the paint colour from x, y over the 4-connected image pixels alike to
 * the one at x, y. Gives the number of pixels changed. */
static int flood_fill(painter *p, layer *l, int x, int y)
{
    if (!inside(p, x, y))
        return 0;
    size_t n = pixel_count(p);
    uint8_t *seen = calloc(n, 1);
    int *stack = malloc(n * sizeof(int));
    int top = 0, changed = 0;
    uint8_t seed[3];
    memcpy(seed, image_px(p, x, y), 3);
    uint32_t value = painted(p->paint_color);
    if (seen && stack) {
        stack[top++] = y * p->image.w + x;
        seen[y * p->image.w + x] = 1;
    }
    while (top > 0) {
        int i = stack[--top], px = i % p->image.w, py = i / p->image.w;
        changed += put_pixel(p, l, px, py, value);
        const int next[4][2] = { { px + 1, py }, { px - 1, py }, { px, py + 1 }, { px, py - 1 } };
        for (int k = 0; k < 4; k++) {
            int nx = next[k][0], ny = next[k][1];
            if (!inside(p, nx, ny) || seen[ny * p->image.w + nx] || !alike(image_px(p, nx, ny), seed))
                continue;
            seen[ny * p->image.w + nx] = 1;
            stack[top++] = ny * p->image.w + nx;
        }
    }
    free(seen);
    free(stack);
    return changed;
}

static int compare_doubles(const void *a, const void *b)
{
    double x = *(const double *)a, y = *(const double *)b;
    return (x > y) - (x < y);
}

/* Paints the closed polygon (x, y pairs; even-odd rule, pixel centres). */
static int fill_polygon(painter *p, layer *l, const jint *pts, int n)
{
    double *cross = malloc(sizeof(double) * (n + 1));
    uint32_t value = painted(p->paint_color);
    int changed = 0;
    for (int y = 0; cross && y < p->image.h; y++) {
        double yc = y + 0.5;
        int count = 0;
        for (int i = 0; i < n; i++) {
            double x0 = pts[2 * i], y0 = pts[2 * i + 1];
            double x1 = pts[2 * ((i + 1) % n)], y1 = pts[2 * ((i + 1) % n) + 1];
            if ((y0 <= yc && yc < y1) || (y1 <= yc && yc < y0))
                cross[count++] = x0 + (yc - y0) * (x1 - x0) / (y1 - y0);
        }
        qsort(cross, count, sizeof(double), compare_doubles);
        for (int i = 0; i + 1 < count; i += 2)
            for (int x = 0; x < p->image.w; x++)
                if (x + 0.5 >= cross[i] && x + 0.5 < cross[i + 1])
                    changed += put_pixel(p, l, x, y, value);
    }
    free(cross);
    return changed;
}

static int edge_strength(const painter *p, int x, int y)
{
    if (x < 1 || y < 1 || x >= p->image.w - 1 || y >= p->image.h - 1)
        return 0;
    double l[3][3];
    for (int j = 0; j < 3; j++)
        for (int i = 0; i < 3; i++)
            l[j][i] = luma(image_px(p, x + i - 1, y + j - 1));
    double gx = (l[0][2] + 2 * l[1][2] + l[2][2]) - (l[0][0] + 2 * l[1][0] + l[2][0]);
    double gy = (l[2][0] + 2 * l[2][1] + l[2][2]) - (l[0][0] + 2 * l[0][1] + l[0][2]);
    return (int)sqrt(gx * gx + gy * gy);
}

static int opacity_percent(int transparency)
{
    static const int table[] = { 100, 10, 40, 25, 60, 85, 100 };
    return transparency >= 0 && transparency <= 6 ? table[transparency] : 100;
}

/* The composite, RGBA, into out (w * h * 4 bytes). */
static void render_rgba(painter *p, uint8_t *out)
{
    for (size_t i = 0; i < pixel_count(p); i++) {
        const uint8_t *src = p->image.px + i * 4;
        double shade = p->mean_luma > 0 ? luma(src) / p->mean_luma : 1;
        double c[3] = { src[0], src[1], src[2] };
        for (int k = 0; k < p->num_layers; k++) {
            uint32_t v = p->layers[k]->paint[i];
            if (!v)
                continue;
            double a = opacity_percent(p->layers[k]->transparency) / 100.0;
            double paint[3] = { CB_R(v), CB_G(v), CB_B(v) };
            for (int ch = 0; ch < 3; ch++)
                c[ch] += (cb_clamp_channel(paint[ch] * shade) - c[ch]) * a;
        }
        for (int ch = 0; ch < 3; ch++)
            out[i * 4 + ch] = cb_clamp_channel(c[ch]);
        out[i * 4 + 3] = src[3];
    }
}

/* ---------------------------------------------------------------- projects */

static int make_dirs(const char *path)
{
    char *dir = strdup(path);
    int ok = dir != NULL;
    for (char *s = dir ? dir + 1 : NULL; ok && s && *s; s++) {
        if (*s != '/')
            continue;
        *s = '\0';
        ok = mkdir(dir, 0777) == 0 || errno == EEXIST;
        *s = '/';
    }
    ok = ok && (mkdir(dir, 0777) == 0 || errno == EEXIST);
    free(dir);
    return ok;
}

static char *join_path(const char *dir, const char *name)
{
    size_t n = strlen(dir) + strlen(name) + 2;
    char *path = malloc(n);
    if (path)
        snprintf(path, n, "%s/%s", dir, name);
    return path;
}

static void write_escaped(FILE *f, const char *s)
{
    if (!s) {
        fputs("\\0", f);
        return;
    }
    for (; *s; s++) {
        switch (*s) {
        case '\\': fputs("\\\\", f); break;
        case '\t': fputs("\\t", f); break;
        case '\n': fputs("\\n", f); break;
        case '\r': fputs("\\r", f); break;
        default: fputc(*s, f);
        }
    }
}

/* Unescapes s in place; "\0" alone is null. */
static char *unescape(char *s)
{
    if (strcmp(s, "\\0") == 0)
        return NULL;
    char *out = s;
    for (char *in = s; *in; in++) {
        if (*in == '\\' && in[1]) {
            in++;
            *out++ = *in == 't' ? '\t' : *in == 'n' ? '\n' : *in == 'r' ? '\r' : *in;
        } else {
            *out++ = *in;
        }
    }
    *out = '\0';
    return copy_string(s);
}

static void write_user_data(FILE *f, const user_data *d)
{
    for (int i = 0; i < d->count; i++) {
        write_escaped(f, d->rows[i].key);
        fputc('\t', f);
        write_escaped(f, d->rows[i].value);
        fputc('\n', f);
    }
}

static int read_line(FILE *f, char **line, size_t *cap)
{
    ssize_t n = getline(line, cap, f);
    if (n < 0)
        return 0;
    if (n > 0 && (*line)[n - 1] == '\n')
        (*line)[n - 1] = '\0';
    return 1;
}

static int read_user_data(FILE *f, user_data *d, int count, char **line, size_t *cap)
{
    for (int i = 0; i < count; i++) {
        if (!read_line(f, line, cap))
            return 0;
        char *tab = strchr(*line, '\t');
        if (!tab)
            return 0;
        *tab = '\0';
        user_data_add(d, unescape(*line), unescape(tab + 1));
    }
    return 1;
}

static int write_rgba_png(const char *dir, const char *name, const cb_image *img)
{
    char *path = join_path(dir, name);
    int ok = path && cb_image_write_png(path, img);
    free(path);
    return ok;
}

static int write_layer_png(painter *p, const char *dir, int index)
{
    cb_image img = { p->image.w, p->image.h, malloc(pixel_count(p) * 4) };
    char name[32];
    snprintf(name, sizeof(name), "layer%d.png", index);
    for (size_t i = 0; img.px && i < pixel_count(p); i++) {
        uint32_t v = p->layers[index]->paint[i];
        img.px[i * 4] = CB_R(v);
        img.px[i * 4 + 1] = CB_G(v);
        img.px[i * 4 + 2] = CB_B(v);
        img.px[i * 4 + 3] = CB_A(v);
    }
    int ok = img.px && write_rgba_png(dir, name, &img);
    cb_image_free(&img);
    return ok;
}

/* The composite shrunk to fit THUMBNAIL_SIDE, by nearest pixel. */
static int write_thumbnail(const cb_image *render, const char *dir)
{
    double scale = (double)THUMBNAIL_SIDE / (render->w > render->h ? render->w : render->h);
    if (scale > 1)
        scale = 1;
    cb_image thumb = { (int)(render->w * scale), (int)(render->h * scale), NULL };
    if (thumb.w < 1)
        thumb.w = 1;
    if (thumb.h < 1)
        thumb.h = 1;
    thumb.px = malloc((size_t)thumb.w * thumb.h * 4);
    for (int y = 0; thumb.px && y < thumb.h; y++)
        for (int x = 0; x < thumb.w; x++)
            memcpy(thumb.px + ((size_t)y * thumb.w + x) * 4,
                   render->px + ((size_t)(int)(y / scale) * render->w + (int)(x / scale)) * 4, 4);
    int ok = thumb.px && write_rgba_png(dir, "thumbnail.png", &thumb);
    cb_image_free(&thumb);
    return ok;
}

static int save_project(painter *p, const char *dir)
{
    if (!p->image.px || !make_dirs(dir))
        return 0;
    char *path = join_path(dir, "project.txt");
    FILE *f = path ? fopen(path, "w") : NULL;
    free(path);
    if (!f)
        return 0;
    fprintf(f, "cbproject 1\nid %s\nlighting %d\nimagedata %d\n",
            p->project_id, p->lighting, p->image_data.count);
    write_user_data(f, &p->image_data);
    fprintf(f, "layers %d\n", p->num_layers);
    for (int i = 0; i < p->num_layers; i++) {
        layer *l = p->layers[i];
        fprintf(f, "layer %d %d %d %d %d\n",
                (int)l->color, l->sheen, l->finish, l->transparency, l->data.count);
        write_user_data(f, &l->data);
    }
    int ok = fclose(f) == 0 && write_rgba_png(dir, "image.png", &p->image);
    for (int i = 0; ok && i < p->num_layers; i++)
        ok = write_layer_png(p, dir, i);
    cb_image render = { p->image.w, p->image.h, malloc(pixel_count(p) * 4) };
    if (render.px)
        render_rgba(p, render.px);
    ok = ok && render.px && write_rgba_png(dir, "preview.png", &render) && write_thumbnail(&render, dir);
    cb_image_free(&render);
    return ok;
}

static int read_layer_png(painter *p, const char *dir, int index)
{
    char name[32];
    cb_image img;
    snprintf(name, sizeof(name), "layer%d.png", index);
    char *path = join_path(dir, name);
    int ok = path && cb_image_from_file(&img, path, 0);
    free(path);
    if (!ok)
        return 0;
    ok = img.w == p->image.w && img.h == p->image.h;
    layer *l = p->layers[index];
    for (size_t i = 0; ok && i < pixel_count(p); i++) {
        const uint8_t *q = img.px + i * 4;
        l->paint[i] = q[3] ? (uint32_t)CB_ARGB(255, q[0], q[1], q[2]) : 0;
    }
    if (ok)
        memcpy(l->committed, l->paint, pixel_count(p) * sizeof(uint32_t));
    cb_image_free(&img);
    return ok;
}

/* Reads the project in dir into the new painter q; 0 when there is none or it can't be read. */
static int load_project(painter *q, const char *dir)
{
    char *path = join_path(dir, "project.txt");
    FILE *f = path ? fopen(path, "r") : NULL;
    free(path);
    if (!f)
        return 0;
    char *line = NULL, id[sizeof(q->project_id)];
    size_t cap = 0;
    int count = 0, num_layers = 0, ok;
    ok = read_line(f, &line, &cap) && strcmp(line, "cbproject 1") == 0
      && read_line(f, &line, &cap) && sscanf(line, "id %47s", id) == 1
      && read_line(f, &line, &cap) && sscanf(line, "lighting %d", &q->lighting) == 1
      && read_line(f, &line, &cap) && sscanf(line, "imagedata %d", &count) == 1
      && read_user_data(f, &q->image_data, count, &line, &cap)
      && read_line(f, &line, &cap) && sscanf(line, "layers %d", &num_layers) == 1
      && num_layers >= 1 && num_layers <= MAX_LAYERS;
    cb_image img;
    char *image_path = join_path(dir, "image.png");
    ok = ok && image_path && cb_image_from_file(&img, image_path, 0);
    free(image_path);
    if (ok) {
        painter_set_image(q, &img);
        snprintf(q->project_id, sizeof(q->project_id), "%s", id);
    }
    for (int i = 0; ok && i < num_layers; i++) {
        int color;
        ok = (i == 0 || append_layer(q)) && read_line(f, &line, &cap)
          && sscanf(line, "layer %d %d %d %d %d", &color, &q->layers[i]->sheen, &q->layers[i]->finish,
                    &q->layers[i]->transparency, &count) == 5
          && read_user_data(f, &q->layers[i]->data, count, &line, &cap)
          && read_layer_png(q, dir, i);
        if (ok)
            q->layers[i]->color = q->layers[i]->committed_color = color;
    }
    free(line);
    fclose(f);
    return ok;
}

/* Moves the loaded project in q into p, keeping p's tool settings; frees q. */
static void take_project(painter *p, painter *q)
{
    remove_all_layers(p);
    cb_image_free(&p->image);
    user_data_clear(&p->image_data);
    p->image = q->image;
    p->mean_luma = q->mean_luma;
    memcpy(p->layers, q->layers, sizeof(p->layers));
    p->num_layers = q->num_layers;
    p->next_layer_id = q->next_layer_id;
    p->lighting = q->lighting;
    p->image_data = q->image_data;
    memcpy(p->project_id, q->project_id, sizeof(p->project_id));
    q->image.px = NULL;
    q->num_layers = 0;
    q->image_data = (user_data) { 0, NULL };
    painter_free(q);
}

/* ---------------------------------------------------------------- the natives */

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_init(JNIEnv *env, jobject self)
{
    painter *p = painter_new();
    if (!p || !cb_object_add(env, &painters, self, p)) {
        free(p);
        return;
    }
    current_painter = p;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_release(JNIEnv *env, jobject self)
{
    cb_object_release(env, &painters, self);
}

JNIEXPORT jobjectArray JNICALL Java_com_gartaro_CB_1ImagePainter__1getImageUserData(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? user_data_to_java(env, &p->image_data) : NULL;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter__1setImageUserData(JNIEnv *env, jobject self,
        jobjectArray rows)
{
    painter *p = painter_of(env, self);
    if (p)
        user_data_from_java(env, &p->image_data, rows);
}

JNIEXPORT jobjectArray JNICALL Java_com_gartaro_CB_1ImagePainter__1getLayerUserData(JNIEnv *env, jobject self,
        jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    return l ? user_data_to_java(env, &l->data) : NULL;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter__1setLayerUserData(JNIEnv *env, jobject self,
        jobjectArray rows, jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    if (l)
        user_data_from_java(env, &l->data, rows);
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_paintColor(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? p->paint_color : 0;
}

/* The edit layer takes the colour; with recolour its painted pixels take it too. */
JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setPaintColor(JNIEnv *env, jobject self,
        jint color, jboolean recolour)
{
    painter *p = painter_of(env, self);
    if (!p)
        return;
    p->paint_color = color;
    layer *l = edit_layer(p);
    if (!l)
        return;
    l->color = color;
    int changed = 0;
    for (size_t i = 0; recolour && i < pixel_count(p); i++)
        if (l->paint[i] && l->paint[i] != painted(color)) {
            l->paint[i] = painted(color);
            changed = 1;
        }
    if (changed)
        mark_changed(l);
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_toolMode(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? p->tool_mode : 0;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setToolMode(JNIEnv *env, jobject self, jint mode)
{
    painter *p = painter_of(env, self);
    if (p)
        p->tool_mode = mode;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_brushSize(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? p->brush_size : 0;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setBrushSize(JNIEnv *env, jobject self, jint size)
{
    painter *p = painter_of(env, self);
    if (p)
        p->brush_size = size;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_autoBrushSizeEnabled(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p && p->auto_brush_size;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setAutoBrushSizeEnabled(JNIEnv *env, jobject self,
        jboolean enabled)
{
    painter *p = painter_of(env, self);
    if (p)
        p->auto_brush_size = enabled;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_brushTapFillEnabled(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p && p->brush_tap_fill;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setBrushTapFillEnabled(JNIEnv *env, jobject self,
        jboolean enabled)
{
    painter *p = painter_of(env, self);
    if (p)
        p->brush_tap_fill = enabled;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_smartBrushEnabled(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p && p->smart_brush;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setSmartBrushEnabled(JNIEnv *env, jobject self,
        jboolean enabled)
{
    painter *p = painter_of(env, self);
    if (p)
        p->smart_brush = enabled;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_enableWithLicenseKey(JNIEnv *env, jobject self,
        jobject context, jstring key)
{
    return CB_LICENSE_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_getRenderedWidth(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? p->image.w : 0;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_getRenderedHeight(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? p->image.h : 0;
}

/* bytes: width x height pixels from Bitmap.copyPixelsToBuffer; orientation: EXIF. */
JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_loadImage(JNIEnv *env, jobject self,
        jbyteArray bytes, jint width, jint height, jint orientation)
{
    painter *p = painter_of(env, self);
    cb_image img;
    if (p && cb_image_from_bitmap_bytes(env, &img, bytes, width, height, orientation))
        painter_set_image(p, &img);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_loadCompressedImage(JNIEnv *env, jobject self,
        jbyteArray bytes, jint length)
{
    painter *p = painter_of(env, self);
    if (!p || !bytes || length <= 0 || (*env)->GetArrayLength(env, bytes) < length)
        return;
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    cb_image img;
    if (cb_image_from_encoded(&img, (const uint8_t *)data, length))
        painter_set_image(p, &img);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
}

/* A PNG or JPEG file; opaque: every alpha made 255. */
JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_loadPNG(JNIEnv *env, jobject self,
        jstring path, jboolean opaque)
{
    painter *p = painter_of(env, self);
    char *file = p ? string_from_java(env, path) : NULL;
    cb_image img;
    if (file && cb_image_from_file(&img, file, opaque))
        painter_set_image(p, &img);
    free(file);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_renderedImage(JNIEnv *env, jobject self,
        jbyteArray bytes)
{
    painter *p = painter_of(env, self);
    size_t n = p ? pixel_count(p) : 0;
    if (n == 0 || !bytes || (size_t)(*env)->GetArrayLength(env, bytes) < n * 4)
        return;
    uint8_t *out = malloc(n * 4);
    if (!out)
        return;
    render_rgba(p, out);
    cb_bitmap_bytes_from_rgba(env, bytes, out, n);
    free(out);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_commitChanges(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    if (p)
        history_commit(p);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_decommitChanges(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    if (p)
        history_decommit(p);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_clearHistory(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    if (p)
        history_clear(p);
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_canStepBackward(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p && (has_changes_to_commit(p) || p->num_steps > 0);
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_stepBackward(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    if (p)
        history_step_backward(p);
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_maxHistorySize(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? p->max_history : 0;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setMaxHistorySize(JNIEnv *env, jobject self,
        jint size)
{
    painter *p = painter_of(env, self);
    if (!p)
        return;
    p->max_history = size > 0 ? size : 0;
    history_trim(p);
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_hasChangesToCommit(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p && has_changes_to_commit(p);
}

/* Reads dir/projectID, or dir itself when projectID is empty. */
JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_loadProjectFromDirectory(JNIEnv *env, jobject self,
        jstring directory, jstring projectID)
{
    painter *p = painter_of(env, self);
    char *dir = p ? string_from_java(env, directory) : NULL;
    char *id = p ? string_from_java(env, projectID) : NULL;
    char *path = dir && id && *id ? join_path(dir, id) : dir;
    painter *q = path ? painter_new() : NULL;
    int ok = q && load_project(q, path);
    if (ok)
        take_project(p, q);
    else if (q)
        painter_free(q);
    if (path != dir)
        free(path);
    free(dir);
    free(id);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_saveToDirectory(JNIEnv *env, jobject self,
        jstring path)
{
    painter *p = painter_of(env, self);
    char *dir = p ? string_from_java(env, path) : NULL;
    int ok = dir && save_project(p, dir);
    free(dir);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_saveProjectToDirectory(JNIEnv *env, jobject self,
        jstring directory)
{
    painter *p = painter_of(env, self);
    char *dir = p ? string_from_java(env, directory) : NULL;
    char *path = dir ? join_path(dir, p->project_id) : NULL;
    int ok = path && save_project(p, path);
    free(dir);
    free(path);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_gartaro_CB_1ImagePainter_getProjectID(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? string_to_java(env, p->project_id) : NULL;
}

/* The painter's work becomes a new project: a new id, given back. */
JNIEXPORT jstring JNICALL Java_com_gartaro_CB_1ImagePainter_cloneProject(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    if (!p)
        return NULL;
    make_project_id(p);
    return string_to_java(env, p->project_id);
}

/* One touch step of the tool on the edit layer; whether the layer changed. */
static int touched(painter *p, int x, int y, int step)
{
    layer *l = edit_layer(p);
    int tool = p->tool_mode, erase = tool == TOOL_ERASER, changed = 0;
    if (!l || (tool != TOOL_FILL && tool != TOOL_PAINT && tool != TOOL_ERASER))
        return 0;
    if (step == STEP_BEGAN) {
        stroke_end(p);
        p->stroke_backup = malloc(pixel_count(p) * sizeof(uint32_t));
        if (!p->stroke_backup)
            return 0;
        memcpy(p->stroke_backup, l->paint, pixel_count(p) * sizeof(uint32_t));
        p->stroke_x = p->last_x = x;
        p->stroke_y = p->last_y = y;
        p->stroke_left_start = 0;
        memcpy(p->stroke_rgb, image_px(p, clamp_to(x, p->image.w), clamp_to(y, p->image.h)), 3);
        changed = tool == TOOL_FILL ? flood_fill(p, l, x, y) : stamp_disc(p, l, x, y, erase);
    } else if (!p->stroke_backup) {
        return 0;
    } else if (step == STEP_CANCELLED) {
        changed = memcmp(p->stroke_backup, l->paint, pixel_count(p) * sizeof(uint32_t)) != 0;
        memcpy(l->paint, p->stroke_backup, pixel_count(p) * sizeof(uint32_t));
        stroke_end(p);
        recheck_dirty(p, l);
        return changed;
    } else if (tool != TOOL_FILL) {
        int dx = x - p->stroke_x, dy = y - p->stroke_y;
        if (dx * dx + dy * dy > p->brush_size * p->brush_size)
            p->stroke_left_start = 1;
        changed = stamp_segment(p, l, x, y, erase);
        if (step == STEP_ENDED && tool == TOOL_PAINT && p->brush_tap_fill && !p->stroke_left_start) {
            /* a tap with the brush: a fill from where it began instead of the disc */
            int had_disc = memcmp(p->stroke_backup, l->paint, pixel_count(p) * sizeof(uint32_t)) != 0;
            memcpy(l->paint, p->stroke_backup, pixel_count(p) * sizeof(uint32_t));
            changed = flood_fill(p, l, p->stroke_x, p->stroke_y) > 0 || had_disc;
        }
    }
    if (step == STEP_ENDED)
        stroke_end(p);
    if (changed) {
        if (!erase)
            l->color = p->paint_color;
        mark_changed(l);
    }
    return changed != 0;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_touchedImage(JNIEnv *env, jobject self,
        jint x, jint y, jint step)
{
    painter *p = painter_of(env, self);
    return p && touched(p, x, y, step);
}

/* The strong edge pixel nearest to x, y within range, or -1, -1. */
JNIEXPORT jintArray JNICALL Java_com_gartaro_CB_1ImagePainter_getClosestLinePoint(JNIEnv *env, jobject self,
        jint x, jint y, jint range)
{
    painter *p = painter_of(env, self);
    jint best[2] = { -1, -1 };
    long best_d2 = (long)range * range + 1;
    for (int py = y - range; p && py <= y + range; py++) {
        for (int px = x - range; px <= x + range; px++) {
            long d2 = (long)(px - x) * (px - x) + (long)(py - y) * (py - y);
            if (d2 < best_d2 && edge_strength(p, px, py) >= STRONG_EDGE) {
                best_d2 = d2;
                best[0] = px;
                best[1] = py;
            }
        }
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, best);
    return result;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setSimulatedLighting(JNIEnv *env, jobject self,
        jint lighting)
{
    painter *p = painter_of(env, self);
    if (p)
        p->lighting = lighting;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_getSimulatedLighting(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? p->lighting : 0;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_numLayers(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? p->num_layers : 0;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_editLayerIndex(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p ? p->edit_layer : 0;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setEditLayerIndex(JNIEnv *env, jobject self,
        jint index)
{
    painter *p = painter_of(env, self);
    if (p && layer_at(p, index))
        p->edit_layer = index;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_appendNewLayer(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    return p && append_layer(p);
}

/* The only layer is kept, so there is always one to edit. */
JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_removeLayerAtIndex(JNIEnv *env, jobject self,
        jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    if (!l || p->num_layers == 1)
        return JNI_FALSE;
    stroke_end(p);
    history_forget_layer(p, l->id);
    layer_free(l);
    memmove(p->layers + index, p->layers + index + 1, sizeof(layer *) * (p->num_layers - index - 1));
    p->num_layers--;
    if (p->edit_layer > index || p->edit_layer == p->num_layers)
        p->edit_layer--;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_getLayerFinish(JNIEnv *env, jobject self, jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    return l ? l->finish : 0;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setLayerFinish(JNIEnv *env, jobject self,
        jint index, jint value)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    if (l)
        l->finish = value;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_getLayerSheen(JNIEnv *env, jobject self, jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    return l ? l->sheen : 0;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setLayerSheen(JNIEnv *env, jobject self,
        jint index, jint value)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    if (l)
        l->sheen = value;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_getLayerTransparency(JNIEnv *env, jobject self,
        jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    return l ? l->transparency : 0;
}

JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_setLayerTransparency(JNIEnv *env, jobject self,
        jint index, jint value)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    if (l)
        l->transparency = value;
}

static int has_paint(painter *p, layer *l)
{
    for (size_t i = 0; i < pixel_count(p); i++)
        if (l->paint[i])
            return 1;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_isMaskUtilized(JNIEnv *env, jobject self,
        jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    return l && has_paint(p, l);
}

/* The top layer is the one being edited. */
JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_hasMadeChangesInTopLayer(JNIEnv *env, jobject self)
{
    painter *p = painter_of(env, self);
    layer *l = p ? edit_layer(p) : NULL;
    return l && l->changed;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_clearMaskAtIndex(JNIEnv *env, jobject self,
        jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    if (!l)
        return JNI_FALSE;
    if (has_paint(p, l)) {
        memset(l->paint, 0, pixel_count(p) * sizeof(uint32_t));
        mark_changed(l);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_gartaro_CB_1ImagePainter_hasMadeChangesInMaskAtIndex(JNIEnv *env, jobject self,
        jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    return l && l->changed;
}

JNIEXPORT jint JNICALL Java_com_gartaro_CB_1ImagePainter_paintColorAtIndex(JNIEnv *env, jobject self,
        jint index)
{
    painter *p = painter_of(env, self);
    layer *l = p ? layer_at(p, index) : NULL;
    return l ? l->color : 0;
}

/* points: x, y pairs of a closed polygon, painted into the edit layer in the paint colour. */
JNIEXPORT void JNICALL Java_com_gartaro_CB_1ImagePainter_drawFilledPolygon(JNIEnv *env, jobject self,
        jintArray points)
{
    painter *p = painter_of(env, self);
    layer *l = p ? edit_layer(p) : NULL;
    int n = points ? (*env)->GetArrayLength(env, points) / 2 : 0;
    if (!l || n < 3)
        return;
    jint *pts = (*env)->GetIntArrayElements(env, points, NULL);
    if (fill_polygon(p, l, pts, n)) {
        l->color = p->paint_color;
        mark_changed(l);
    }
    (*env)->ReleaseIntArrayElements(env, points, pts, JNI_ABORT);
}
