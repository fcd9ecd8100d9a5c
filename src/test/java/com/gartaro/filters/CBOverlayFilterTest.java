/*
 * Checks that CBOverlayFilter's listener is called once per drawn frame, with a count starting at
 * 0 and the size last given to onOutputSizeChanged.
 */
package com.gartaro.filters;

import static org.junit.Assert.assertEquals;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CBOverlayFilter tells its listener a running frame count and the output size after each frame it draws. */
@RunWith(RobolectricTestRunner.class)
public class CBOverlayFilterTest {
    @Test
    public void tellsItsListenerAfterEachFrame() {
        final List<String> frames = new ArrayList<>();
        // The first argument is named textureId but carries the frame count: both draws pass
        // texture 7, yet it reports 0 and then 1.
        CBOverlayFilter overlay = new CBOverlayFilter((textureId, width, height) -> frames.add(textureId + " " + width + "x" + height));
        overlay.onOutputSizeChanged(640, 480);
        overlay.onDraw(7, FloatBuffer.allocate(8), FloatBuffer.allocate(8));
        overlay.onDraw(7, FloatBuffer.allocate(8), FloatBuffer.allocate(8));
        assertEquals(List.of("0 640x480", "1 640x480"), frames);
    }
}
