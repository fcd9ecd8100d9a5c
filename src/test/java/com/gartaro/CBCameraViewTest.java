/*
 * Checks that a CBCameraView turns surface-texture events into delegate calls and camera setup.
 * The test opens Robolectric's shadow camera 0 and records every delegate callback as a string in
 * a list. It then calls the view's listener methods directly, in the order a TextureView would:
 * available, size changed, destroyed. After each step it checks the calls so far, the preview
 * buffer and the transform.
 */
package com.gartaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** CBCameraView with Robolectric's camera (640x480 preview): the surface's life drives the delegate. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CBCameraViewTest {
    @Test
    public void surfaceStartsScaledPreviewAndItsEndReleasesTheCamera() {
        // Camera.open(0) on the shadow needs camera info registered for id 0 first.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        // Comparing the list's toString checks both which callbacks ran and their order.
        final List<String> calls = new ArrayList<>();
        CBCameraView view = new CBCameraView(RuntimeEnvironment.getApplication());
        view.setDelegate(new CBCameraView.CBCameraViewDelegate() {
            public void startPreview() { calls.add("start"); }
            public void stopPreview() { calls.add("stop"); }
            public void releaseCamera() { calls.add("release"); }
        });
        view.setCamera(camera);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        // The view is never attached to a window, so each lifecycle step happens only when the
        // test calls the listener with this surface.
        SurfaceTexture surface = new SurfaceTexture(0);

        listener.onSurfaceTextureAvailable(surface, 1200, 1000);
        assertEquals("[start]", calls.toString());
        // 640 * 480 * 3 / 2 = 460800 bytes, one and a half bytes per pixel, as for a YUV 4:2:0
        // frame.
        assertEquals(640 * 480 * 3 / 2, view.getPreviewData().length);
        // assertSame requires the very array returned by getPreviewData, not a copy, to be the
        // first buffer queued with the camera.
        assertSame(view.getPreviewData(), shadowOf(camera).getAddedCallbackBuffers().get(0));
        // preview 4:3 is wider than the 6:5 surface: x stretched 1600/1000, y by the fixed 3.5
        float[] m = new float[9];
        // getValues is row-major: index 0 is x scale, 4 is y scale, and 2 and 5 are the
        // translations, here zero.
        view.getTransform(new Matrix()).getValues(m);
        assertArrayEquals(new float[] { 1.6f, 0, 0, 0, 3.5f, 0, 0, 0, 1 }, m, 1e-5f);
        // a resized surface queues the same buffer with the camera
        listener.onSurfaceTextureSizeChanged(surface, 1000, 1200);
        // The resize adds a second entry, index 1, holding the same array.
        assertSame(view.getPreviewData(), shadowOf(camera).getAddedCallbackBuffers().get(1));

        // Returning false means, under the TextureView contract, the SurfaceTexture is not
        // released on the listener's behalf.
        assertFalse(listener.onSurfaceTextureDestroyed(surface));
        assertEquals("[start, stop, release]", calls.toString());
    }
}
