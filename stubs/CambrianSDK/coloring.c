/*
 * Stand-in for the CambrianSDK library's CBColoring (colour distance and colour harmonies).
 * Choices made here:
 * - getColorDistance: without perceptual, the euclidean distance of R, G and B (0..255); with it,
 *   the CIE76 difference of the two colours' CIE L*a*b* (sRGB, D65 primaries, to XYZ) under the
 *   white point given as XYZ (scaled so its Y is 1, so 0..1 and 0..100 both do), D65 when none.
 * - Hues are turned in HSV, by degrees. getComplementaryColors gives three colours across the hue:
 *   the complement (hue + 180) and the two beside it at hue + 180 - distance and + distance.
 *   getAdjacentColors gives the two beside the colour: hue - distance and hue + distance.
 * - sportyness is how bold the harmony is, 0..100 (outside is clamped): the share by which the
 *   saturation and the brightness of the colours given are pushed toward full. 0 keeps them as
 *   the colour has them. A grey has no hue; it is taken as hue 0.
 * - getShadesOfColor(color, n): n shades, dark to light, at lightness t = (i + 1) / (n + 1): below
 *   t = 1/2 the colour mixed with black, above it mixed with white (t = 1/2 is the colour itself).
 * Alpha is kept as the colour has it.
 */
#include <math.h>

#include "cb_common.h"

static double channel_to_linear(int c)
{
    double v = c / 255.0;
    return v <= 0.04045 ? v / 12.92 : pow((v + 0.055) / 1.055, 2.4);
}

static double lab_f(double t)
{
    return t > 216.0 / 24389.0 ? cbrt(t) : (24389.0 / 27.0 * t + 16.0) / 116.0;
}

static void to_lab(jint color, const double white[3], double lab[3])
{
    double r = channel_to_linear(CB_R(color)), g = channel_to_linear(CB_G(color)), b = channel_to_linear(CB_B(color));
    double fx = lab_f((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / white[0]);
    double fy = lab_f((0.2126729 * r + 0.7151522 * g + 0.0721750 * b) / white[1]);
    double fz = lab_f((0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / white[2]);
    lab[0] = 116.0 * fy - 16.0;
    lab[1] = 500.0 * (fx - fy);
    lab[2] = 200.0 * (fy - fz);
}

JNIEXPORT jdouble JNICALL Java_com_gartaro_CBColoring_getColorDistance(JNIEnv *env, jclass cls, jint color1,
        jint color2, jboolean perceptual, jfloatArray whitePoint)
{
    double d[3];
    if (!perceptual) {
        d[0] = (double)CB_R(color1) - CB_R(color2);
        d[1] = (double)CB_G(color1) - CB_G(color2);
        d[2] = (double)CB_B(color1) - CB_B(color2);
    } else {
        double white[3] = {0.95047, 1.0, 1.08883};
        if (whitePoint && (*env)->GetArrayLength(env, whitePoint) >= 3) {
            jfloat given[3];
            (*env)->GetFloatArrayRegion(env, whitePoint, 0, 3, given);
            if (given[0] > 0 && given[1] > 0 && given[2] > 0)
                for (int i = 0; i < 3; i++)
                    white[i] = given[i] / given[1];
        }
        double lab1[3], lab2[3];
        to_lab(color1, white, lab1);
        to_lab(color2, white, lab2);
        for (int i = 0; i < 3; i++)
            d[i] = lab1[i] - lab2[i];
    }
    return sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
}

/* hue in degrees 0..360, saturation and value 0..1 */
static void to_hsv(jint color, double hsv[3])
{
    double r = CB_R(color) / 255.0, g = CB_G(color) / 255.0, b = CB_B(color) / 255.0;
    double max = fmax(r, fmax(g, b)), min = fmin(r, fmin(g, b)), range = max - min;
    double h = 0;
    if (range > 0) {
        if (max == r)
            h = fmod((g - b) / range + 6.0, 6.0);
        else if (max == g)
            h = (b - r) / range + 2.0;
        else
            h = (r - g) / range + 4.0;
    }
    hsv[0] = h * 60.0;
    hsv[1] = max > 0 ? range / max : 0;
    hsv[2] = max;
}

static jint from_hsv(double h, double s, double v, int alpha)
{
    h = fmod(fmod(h, 360.0) + 360.0, 360.0) / 60.0;
    double c = v * s, x = c * (1 - fabs(fmod(h, 2.0) - 1)), m = v - c;
    double rgb[6][3] = {{c, x, 0}, {x, c, 0}, {0, c, x}, {0, x, c}, {x, 0, c}, {c, 0, x}};
    const double *p = rgb[(int)h % 6];
    return CB_ARGB(alpha, lround((p[0] + m) * 255), lround((p[1] + m) * 255), lround((p[2] + m) * 255));
}

/* The colour at each hue offset (degrees), made bolder by sportyness. */
static jintArray harmony(JNIEnv *env, jint color, jint sportyness, const double *offsets, int count)
{
    double hsv[3];
    double bold = (sportyness < 0 ? 0 : sportyness > 100 ? 100 : sportyness) / 100.0;
    to_hsv(color, hsv);
    hsv[1] += (1 - hsv[1]) * bold;
    hsv[2] += (1 - hsv[2]) * bold;

    jint colors[3];
    for (int i = 0; i < count; i++)
        colors[i] = from_hsv(hsv[0] + offsets[i], hsv[1], hsv[2], CB_A(color));
    jintArray result = (*env)->NewIntArray(env, count);
    if (result)
        (*env)->SetIntArrayRegion(env, result, 0, count, colors);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_gartaro_CBColoring_getComplementaryColors(JNIEnv *env, jclass cls,
        jint color, jint sportyness, jdouble distance)
{
    double offsets[3] = {180.0, 180.0 - distance, 180.0 + distance};
    return harmony(env, color, sportyness, offsets, 3);
}

JNIEXPORT jintArray JNICALL Java_com_gartaro_CBColoring_getAdjacentColors(JNIEnv *env, jclass cls,
        jint color, jint sportyness, jdouble distance)
{
    double offsets[2] = {-distance, distance};
    return harmony(env, color, sportyness, offsets, 2);
}

JNIEXPORT jintArray JNICALL Java_com_gartaro_CBColoring_getShadesOfColor(JNIEnv *env, jclass cls,
        jint color, jint shadeValues)
{
    int n = shadeValues > 0 ? shadeValues : 0;
    jintArray result = (*env)->NewIntArray(env, n);
    for (int i = 0; result && i < n; i++) {
        double t = (i + 1.0) / (n + 1.0);
        int c[3] = {CB_R(color), CB_G(color), CB_B(color)};
        for (int k = 0; k < 3; k++)
            c[k] = (int)lround(t <= 0.5 ? c[k] * 2 * t : c[k] + (255 - c[k]) * (2 * t - 1));
        jint shade = CB_ARGB(CB_A(color), c[0], c[1], c[2]);
        (*env)->SetIntArrayRegion(env, result, i, 1, &shade);
    }
    return result;
}
