/*
 * Declares native colour routines for colour distance and for complementary, adjacent and shade
 * sets. The static field runs CBNatives.require() when the class initialises, which is before any
 * native method is called.
 */
package com.gartaro;

// Native color harmony algorithms
public class CBColoring {
    static boolean cb_required = CBNatives.require();

    public static native double getColorDistance(int color1, int color2, boolean perceptual, float[] whitePoint);

    public static native int[] getComplementaryColors(int color, int sportyness, double distance);

    public static native int[] getAdjacentColors(int color, int sportyness, double distance);

    public static native int[] getShadesOfColor(int color, int shadeValues);
}
