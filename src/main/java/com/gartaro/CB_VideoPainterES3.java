/*
 * Loads the optional ES3 library once, under synchronization, and reports whether it loaded; the
 * PBO transfer natives declared here need it.
 */
package com.gartaro;

public class CB_VideoPainterES3 {
    static boolean isInitialized = false;
    static boolean hasES3 = false;
    public static synchronized boolean initialize() {
        if (!isInitialized) {
            try {
                System.loadLibrary("CambrianSDKES3");
                hasES3 = true;
            } catch (Throwable t) {
                hasES3 = false;
            }
            isInitialized = true;
        }

        return hasES3;
    }

    public static native void glTexSubImageDMA(int w, int h, int pbo);
    public static native void glReadPixelsDMA(int w, int h, int pbo);
    public static native void addPBOFrame(int pbo, int index, byte[] data);

    public static native void addPBOFrameUnpack(int pbo, int index, int w, int h, int size);
}
