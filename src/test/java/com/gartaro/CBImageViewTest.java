/*
 * Checks CBImagePainter's view behaviour: pinch zoom, limits on panning, which image pixel a tap
 * hits, zoomOut, and the camera orientation chosen from a run of orientation readings. painter
 * puts the view into an Activity at 400 x 400 and loads a white 200 x 100 PNG, then idles the main
 * looper so queued work runs. touch builds MotionEvents with several pointers on a clock that
 * advances 20 ms per event, and matrix reads the scale and translation of getImageMatrix.
 */
package com.gartaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** CBImageView through CBImagePainter: a 200x100 image fitted into a 400x400 view (scale 2, 100 px above and below). */
@RunWith(RobolectricTestRunner.class)
public class CBImageViewTest {
    /**
     * A shared clock for event times; every event advances it 20 ms, so gestures in a test have
     * increasing timestamps.
     */
    private long time;

    private static CBImagePainter painter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CBImagePainter painter = new CBImagePainter(activity);
        activity.setContentView(painter, new ViewGroup.LayoutParams(400, 400));
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        painter.loadCompressedImage(png.toByteArray());
        // Idling runs tasks posted during load and layout before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        return painter;
    }

    /** One touch event, pointers given as x, y pairs. */
    private MotionEvent touch(int action, float... xy) {
        // Each x, y pair is one pointer, so n is half the array length.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids are 0..n-1 in order, so each pointer's index equals its id.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // time is increased before use; the arguments after the coordinates are meta state 0,
        // button state 0, precision 1 in x and y, device 0, edge flags 0, a touchscreen source and
        // flags 0.
        return MotionEvent.obtain(0, time += 20, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A two-finger pinch about the view's centre, from half-span a to half-span b, horizontally. */
    private void pinch(CBImagePainter view, float a, float b) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200 - a, 200));
        // ACTION_POINTER_DOWN carries the index of the new pointer, 1, in the action's
        // pointer-index bits.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - a, 200, 200 + a, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 - a - 30, 200, 200 + a + 30, 200));
        // The span goes from 2a to 2b, so the expected zoom factor is b / a: 100 to 400 is 4.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 - b, 200, 200 + b, 200));
    }

    private static float[] matrix(CBImagePainter view) {
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        // Returns x scale, x translation, y scale, y translation, in that order.
        return new float[] { m[Matrix.MSCALE_X], m[Matrix.MTRANS_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_Y] };
    }

    @Test
    public void pinchZoomIsClampedPanStaysInsideTouchesMapToPixelsAndZoomOutFits() {
        CBImagePainter view = painter();
        // Fitted: scale 2 on both axes, no x shift and a 100 px y shift.
        assertArrayEquals(new float[] { 2, 0, 2, 100 }, matrix(view), 1e-3f);

        pinch(view, 100, 400);
        // getZoomScale is relative to the fit, so 4 makes the matrix scale 2 · 4 = 8.
        assertEquals(4.0, view.getZoomScale(), 1e-6);
        assertEquals(8f, matrix(view)[0], 1e-3f);
        // the 1600x800 image pans only as far as its edges: x in [-1200, 0], y in [-400, 0]
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2000, 2000, 2800, 2000));
        // Dragging far right and down stops the translation at 0, 0.
        assertArrayEquals(new float[] { 8, 0, 8, 0 }, matrix(view), 1e-3f);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -8000, -8000, -7200, -8000));
        // Dragging far left and up stops it at 400 - 1600 = -1200 and 400 - 800 = -400.
        assertArrayEquals(new float[] { 8, -1200, 8, -400 }, matrix(view), 1e-3f);
        // Lifting the second pointer and then the first ends the gesture.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -8000, -8000, -7200, -8000));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -8000, -8000));

        // 300 ms after the pinch a tap paints the image pixel under it: ((200 + 1200) / 8, (200 + 400) / 8)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // shouldStartTool returns true, so the tap may start the paint tool.
        view.setCBImagePainterListener(new CBImagePainter.CBImagePainterListener() {
            public void onHistoryChanged() { }
            public void onStartedTool(int toolID) { }
            public void onFinishedTool(int toolID) { }
            public boolean shouldStartTool(int toolID) { return true; }
            public String getCBLicenseKey() { return "none"; }
        });
        view.setBrushSize(5);
        view.setPaintColor(Color.RED);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 200));
        Bitmap rendered = view.getImageBitmap();
        assertEquals(Color.RED, rendered.getPixel(175, 75));
        // Column 160 is 15 px left of the tap, beyond a size-5 brush, so it stays white.
        assertEquals(Color.WHITE, rendered.getPixel(160, 75));

        // Pinching in from half-span 400 to 100 brings the zoom back to 1 and the scale to 2.
        pinch(view, 400, 100);
        assertEquals(1.0, view.getZoomScale(), 1e-6);
        assertEquals(2f, matrix(view)[0], 1e-3f);
        pinch(view, 100, 300);
        // zoomOut after a 3x pinch, followed by idling the looper, must restore the fitted matrix.
        view.zoomOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.0, view.getZoomScale(), 1e-6);
        assertArrayEquals(new float[] { 2, 0, 2, 100 }, matrix(view), 1e-3f);
    }

    @Test
    public void orientationHistoryDecidesTheCameraOrientation() {
        // The shadow camera needs info for id 0 before openedCamera runs.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CBImagePainter view = painter();
        view.openedCamera();
        // a turn seen in the first readings is not yet a rotation change: five readings, three upright
        for (int degrees : new int[] { 0, 80, 100, 350, 10 }) {
            // The readings go straight into the view's orientation listener, with no sensor
            // involved.
            view._imageViewOrientationListener.onOrientationChanged(degrees);
        }
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, view.getCameraOrientation());
        view._imageViewOrientationListener.onOrientationChanged(95);
        // A single 95 degree reading after that history turns the result to ROTATE_180.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, view.getCameraOrientation());
        // back to the rotation the camera opened at: the recorded turn is kept
        view._imageViewOrientationListener.onOrientationChanged(20);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, view.getCameraOrientation());
    }
}
