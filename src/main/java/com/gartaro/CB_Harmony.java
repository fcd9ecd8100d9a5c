/*
 * Declares native methods that load an image, raw or compressed, and read back its most common
 * colors, rendered pixels, size and the color at a point.
 */
package com.gartaro;

public class CB_Harmony {
    static boolean cb_required = CBNatives.require();

    native void loadImage(byte[] bytes, int width, int height, int orientation);
    native void loadCompressedImage(byte[] bytes, int length);
    native int[] getMostCommonColors(int numColors);
    native void renderedImage(byte[] bytes);
    native int getRenderedWidth();
    native int getRenderedHeight();
    native int getColorAtPoint(int x, int y);
}
