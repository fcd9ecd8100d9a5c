/*
 * Checks values the SDK's GPUImage filters compute on the CPU side. These are the emboss kernel
 * and Frei-Chen intensity set during init, the display's zoomed texture coordinates and output
 * size, and the raw data output's per-frame callback.
 */
package com.gartaro.gpuimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's GPUImage filters; GL calls are no-ops here, so what a drawn frame starts is called directly. */
@RunWith(RobolectricTestRunner.class)
public class GPUImageFiltersTest {
    /**
     * Full-screen quad corners in triangle-strip order, used as vertices and, in the raw output
     * test, also as texture coordinates.
     */
    private static final FloatBuffer CUBE = FloatBuffer.wrap(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });

    @Test
    public void embossKernelAndFreiChenIntensityAreSetByInit() throws Exception {
        GPUImageEmbossFilter emboss = new GPUImageEmbossFilter(0.5f);
        emboss.ifNeedInit();
        // The kernel lives in a private field of the library's 3x3 convolution base class, so it
        // is read by reflection.
        Field kernel = jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter.class.getDeclaredField("convolutionKernel");
        kernel.setAccessible(true);
        // With intensity 0.5 the centre stays 1, and the other weights come out as plus or minus
        // 0.5 and 1, negative toward the top left.
        assertArrayEquals(new float[] { -1f, -0.5f, 0f, -0.5f, 1f, 0.5f, 0f, 0.5f, 1f }, (float[]) kernel.get(emboss), 0f);

        GPUImageFreiChenFilter freiChen = new GPUImageFreiChenFilter();
        freiChen.setIntensity(1.5f);
        // Init sets the intensity to 4, replacing the 1.5 set before it.
        freiChen.ifNeedInit();
        assertEquals(4f, freiChen.getIntensity(), 0f);
    }

    @Test
    public void displayZoomsTextureCoordinatesAndOutputsAtDisplaySize() {
        GPUImageDisplay display = new GPUImageDisplay();
        display.onOutputSizeChanged(720, 1280);
        // The display size is set after the output size, and the output getters then return the
        // display size, not 720 x 1280.
        display.mDisplayWidth = 1080;
        display.mDisplayHeight = 1920;
        assertEquals(1080, display.getOutputWidth());
        assertEquals(1920, display.getOutputHeight());
        display.onDraw(1, CUBE, FloatBuffer.wrap(new float[] { 0, 0, 1, 0, 0, 1, 1, 0.5f }));
        float[] zoomed = new float[8];
        display.zoomBuffer.get(zoomed);
        // The expected factor 720/1080 equals 1280/1920, which is 2/3; each texture coordinate is
        // multiplied by it, so (1, 0.5) becomes (2/3, 1/3).
        float z = 720f / 1080f;
        assertArrayEquals(new float[] { 0, 0, z, 0, 0, z, z, z / 2 }, zoomed, 1e-6f);
    }

    @Test
    public void rawDataOutputTellsItsHandlerEachFrame() {
        List<String> frames = new ArrayList<>();
        // The handler gets a frame index starting at 0 and the output size after each draw.
        GPUImageRawDataOutput output = new GPUImageRawDataOutput((index, width, height) -> frames.add(index + ":" + width + "x" + height));
        output.onOutputSizeChanged(640, 480);
        output.onDraw(1, CUBE, CUBE);
        output.onDraw(1, CUBE, CUBE);
        assertEquals("[0:640x480, 1:640x480]", frames.toString());
    }
}
