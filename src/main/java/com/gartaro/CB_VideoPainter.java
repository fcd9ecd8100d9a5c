/*
 * Declares the native video-painter interface. Static calls take frames, taps, the paint color and
 * orientation, and return overlay parameters. Instance calls control run state, enabled state,
 * licensing and clearing points.
 */
package com.gartaro;

public class CB_VideoPainter {

    /**
     * Initializing the class calls CBNatives.require() before any native method runs.
     */
    static boolean cb_required = CBNatives.require();

    static native void preLoad();
    public static native void YUVtoARBG(byte[] input, int width, int height, int[] output);
    public static native void YUVtoRBGA(byte[] input, int width, int height, int[] output);
    public static native void glLogCurrentTexture(String name, int width, int height);
    public static native void glLogBytes(String name, int width, int height, byte[] data);
    public static native void addGLFrame(int textureId, int index, byte[] data);
    public static native void captureCurrentStateIntoPainter(byte[] data, int width, int height, int rotation, int newWidth, int newHeight);
    public static native void updateQuaternion(float w, float x, float y, float z);

    public native void clearPaintPoints();
    public native void stopRunning();
    public native void startRunning();
    native int enableWithLicenseKey(Object context, String key);
    public native void setIsEnabled(boolean enabled);
    public native boolean isEnabled();

    public static native void touchedAt(int x, int y);
    public static native boolean isPainting();

    public static native void paintColorChanged(int color);

    public static native float[] getParameters(int paintColor);
}
