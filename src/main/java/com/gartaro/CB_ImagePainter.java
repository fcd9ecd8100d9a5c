/*
 * Java handle for a native image painter: the constructor runs native init and finalize releases
 * it. Key-value user data for the image and its layers crosses to native code as n×2 String
 * arrays, built by mapToArray and read by arrayToMap. Every other member is a native declaration
 * covering painting tools, history, layers, masks, projects and licensing.
 */
package com.gartaro;

import java.util.HashMap;
import java.util.Map;

public class CB_ImagePainter {
    /**
     * Runs when the class is initialized, so CBNatives.require() is called before any native
     * method here is used.
     */
    static boolean cb_required = CBNatives.require();

    CB_ImagePainter() {
        init();
    }

    @Override
    protected void finalize() {
        // Errors from release or super.finalize are printed and never rethrown, since finalization
        // cannot report them.
        try {
            release();
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    Map<String,String> getImageUserData() {
        return arrayToMap(_getImageUserData());
    }
    void setImageUserData(Map<String,String> imageUserData) {
        _setImageUserData(mapToArray(imageUserData));
    }

    Map<String,String> getLayerUserData(int index) {
        Map<String,String> layerUserData = null;

        // The native getter is called twice, once to test for null and once to convert; null
        // passes through as a null map.
        if (_getLayerUserData(index) != null)
            layerUserData = arrayToMap(_getLayerUserData(index));

        return layerUserData;
    }
    void setLayerUserData(Map<String,String> layerUserData, int index) {
        _setLayerUserData(mapToArray(layerUserData), index);
    }

    private String[][] mapToArray(Map<String,String> map) {
        // Each entry becomes a [key, value] row in the map's iteration order; an empty map yields
        // a zero-length array.
        String array[][] = new String[map.size()][2];

        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            array[i][0] = entry.getKey();
            array[i][1] = entry.getValue();
            i++;
        }
        return array;
    }
    /**
     * Expects a non-null array, since a null one throws NullPointerException at array.length; if a
     * key repeats, the later row replaces the earlier one.
     */
    private Map<String,String> arrayToMap(String[][] array) {
        Map<String,String> map = new HashMap<>();
        for (int i = 0; i < array.length; ++i)
            map.put(array[i][0], array[i][1]);

        return map;
    }

    private native void init();
    private native void release();

    private native String[][] _getImageUserData();
    private native void _setImageUserData(String[][] userData);

    private native String[][] _getLayerUserData(int index);
    private native void _setLayerUserData(String[][] userData, int index);

    static native String getPreviewPath(String directory);
    static native String getThumbnailPath(String directory);

    native int paintColor();
    native void setPaintColor(int paintColor, boolean refreshGLqueue);
    native int toolMode();
    native void setToolMode(int toolMode);
    native int brushSize();
    native void setBrushSize(int brushSize);
    native boolean autoBrushSizeEnabled();
    native void setAutoBrushSizeEnabled(boolean enabled);
    native boolean brushTapFillEnabled();
    native void setBrushTapFillEnabled(boolean enabled);

    native int enableWithLicenseKey(Object context, String key);

    native int getRenderedWidth();
    native int getRenderedHeight();

    native void loadImage(byte[] bytes, int width, int height, int orientation);
    native void loadCompressedImage(byte[] bytes, int length);
    native void loadPNG(String path, boolean ignoreAlpha);
    native void renderedImage(byte[] bytes);

    native void commitChanges();
    native void decommitChanges();
    native void clearHistory();
    native boolean canStepBackward();
    native void stepBackward();

    native int maxHistorySize();
    native void setMaxHistorySize(int maxHistorySize);

    native boolean loadProjectFromDirectory(String path, String projectID);
    native boolean saveToDirectory(String path);
    native boolean saveProjectToDirectory(String path);
    native String getProjectID();
    native String cloneProject();

    native boolean hasMadeChanges();
    native boolean smartBrushEnabled();
    native void setSmartBrushEnabled(boolean smartBrushEnabled);

    /**
     * touchStep selects the stage of a touch; the return reports whether the native side handled
     * it.
     */
    native boolean touchedImage(int x, int y, int touchStep);
    native int[] getClosestLinePoint(int x, int y, int searchRange);

    native void setSimulatedLighting(int newVal);
    native int getSimulatedLighting();

    native int numLayers();
    native int editLayerIndex();
    native void setEditLayerIndex(int editLayerIndex);
    native boolean canAppendNewLayer();
    native boolean appendNewLayer();
    native boolean removeLayerAtIndex(int layerIndex);

    native int getLayerFinish(int layerIndex);
    native void setLayerFinish(int layerIndex, int val);
    native int getLayerSheen(int layerIndex);
    native void setLayerSheen(int layerIndex, int val);
    native int getLayerTransparency(int layerIndex);
    native void setLayerTransparency(int layerIndex, int val);

    native boolean isMaskUtilized(int maskIndex);
    native boolean hasMadeChangesInTopLayer();
    native boolean clearMaskAtIndex(int maskIndex);
    native boolean hasMadeChangesInMaskAtIndex(int maskIndex);
    native boolean hasChangesToCommit();

    native int paintColorAtIndex(int maskIndex);

    native void drawFilledPolygon(int[] points);
}
