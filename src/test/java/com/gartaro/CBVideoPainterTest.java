/*
 * Drives a CBVideoPainter's overlay filter one frame at a time to see which frames pick up new
 * paint parameters. It also feeds one hand-built NV21 frame through both the Java and the native
 * YUV conversion and checks the colour of every pixel. The first test reads private fields by
 * reflection instead of rendering. The second compares pixels channel by channel within a
 * tolerance, and reads the native RGBA ints back in memory byte order.
 */
package com.gartaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;

import com.gartaro.filters.CBOverlayFilter;
import com.gartaro.gpuimage.GPUImageNativeLibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** CBVideoPainter's per-frame overlay parameters, and the YUV conversions of camera frames. */
@RunWith(RobolectricTestRunner.class)
public class CBVideoPainterTest {
    @Test
    public void refreshesTheOverlayParametersOnEveryFifthFrame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        // Reports a GLES 2.0 device, with the major version in the high 16 bits, before the
        // painter is built, so the painter's construction sees that device.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        CBVideoPainter painter = new CBVideoPainter(activity);
        // Reads the painter's private overlayFilter, so the loop can call its onDraw and inspect
        // its fields directly.
        CBOverlayFilter overlay = ReflectionHelpers.getField(painter, "overlayFilter");

        painter._painter.startRunning();
        painter.setPaintColor(Color.RED);
        // One touch is registered before the first frame, so frame 0 sees a paint point and mBeta
        // is 0.5 there.
        CB_VideoPainter.touchedAt(10, 10);
        float[] seen = new float[7];
        for (int frame = 0; frame < 7; frame++) {
            if (frame == 1) {
                // Clearing right after frame 0 shows which later frames reread the painter's
                // state: mBeta stays 0.5 until frame 5.
                painter.clearPaintPoints();
            }
            overlay.onDraw(0, FloatBuffer.allocate(8), FloatBuffer.allocate(8));
            seen[frame] = ReflectionHelpers.<Float>getField(overlay, "mBeta");
        }
        painter._painter.stopRunning();
        // painted at frame 0; the cleared points show only at frame 5
        assertEquals("[0.5, 0.5, 0.5, 0.5, 0.5, 0.0, 0.0]", java.util.Arrays.toString(seen));
        // The colour set before the loop reaches the filter as mColor.
        assertEquals(Color.RED, (int) ReflectionHelpers.<Integer>getField(overlay, "mColor"));
    }

    static void assertNear(int want, int got) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Compares one byte per pass, lowest first, and allows a difference of 2 per channel
            // for rounding; the message shows the whole value in hex.
            assertEquals(Integer.toHexString(got), want >>> shift & 255, got >>> shift & 255, 2);
        }
    }

    @Test
    public void nv21FramesConvertToTheirColours() {
        // 4 x 4, quadrants red, green / blue, white: the Y plane, then V, U for each 2 x 2 block
        int[] quadrants = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        // One luma per quadrant, and one V, U pair per 2 x 2 block, so a 4 x 4 NV21 frame takes 16
        // + 8 = 24 bytes.
        int[] y = {76, 150, 29, 255}, vu = {255, 85, 21, 44, 107, 255, 128, 128};
        byte[] frame = new byte[24];
        for (int i = 0; i < 24; i++) {
            // Index i/8*2 + i%4/2 is the quadrant of pixel i: i = 10 is row 2, column 2, so 1*2 +
            // 1 = 3, which is white.
            frame[i] = (byte) (i < 16 ? y[i / 8 * 2 + i % 4 / 2] : vu[i - 16]);
        }
        int[] argb = new int[16], rgba = new int[16];
        CB_VideoPainter.YUVtoARBG(frame, 4, 4, argb);
        GPUImageNativeLibrary.YUVtoRBGA(frame, 4, 4, rgba);
        ByteBuffer bytes = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
        // Lays the native ints out in native byte order, so each pixel's four bytes can be read as
        // they sit in memory.
        bytes.asIntBuffer().put(rgba);
        for (int i = 0; i < 16; i++) {
            // Uses the same quadrant index as the frame builder, so pixel i is checked against the
            // colour its block was built from.
            int want = quadrants[i / 8 * 2 + i % 4 / 2];
            assertNear(want, argb[i]);
            // as a GL RGBA upload reads them: R, G, B, A in memory
            assertNear(want, Color.argb(bytes.get(i * 4 + 3) & 255, bytes.get(i * 4) & 255, bytes.get(i * 4 + 1) & 255, bytes.get(i * 4 + 2) & 255));
        }
    }
}
