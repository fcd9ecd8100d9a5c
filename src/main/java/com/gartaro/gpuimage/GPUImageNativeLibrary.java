/*
 * Declares two native methods that take YUV bytes, a frame width and height, and an int output
 * array.
 */
package com.gartaro.gpuimage;

public class GPUImageNativeLibrary {
    public static native void YUVtoRBGA(byte[] yuv, int width, int height, int[] out);
    public static native void YUVtoARBG(byte[] yuv, int width, int height, int[] out);
}
