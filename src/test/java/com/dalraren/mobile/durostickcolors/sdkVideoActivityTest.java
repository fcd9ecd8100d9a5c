/*
 * Runs the live painting screen under Robolectric. device() sets up a back camera turned 90°,
 * OpenGL ES 2 support and a rotation-vector sensor. startLive builds sdkVideoActivity from the
 * intent the plug-in started, and reflection reaches the painter's GPUImage and camera. The tests
 * cover the permission request, painting in the page's colour with undo, rotation readings, the
 * shutdown that releases camera and sensor, and saving the captured frame into the photo painter
 * as a project.
 */
package com.dalraren.mobile.durostickcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.gartaro.CBImagePainter;
import com.gartaro.gpuimage.GPUImage;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The live screen, started as the plug-in's startLive starts it, on a device with a back camera,
 * OpenGL ES 2 and a rotation-vector sensor. The GL renderer never runs here: its surface size and
 * frames are given by calling it as the GL thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class sdkVideoActivityTest {
    /**
     * The four permissions, in the order the screen is expected to request them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
    static final String CLOSED = "dispatchEvent(new CustomEvent('visualizerClosed', { 'detail': {} }))";
    Application app;
    SensorManager sensors;
    Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    Page page;
    ActivityController<sdkVideoActivity> controller;

    @Before
    public void device() {
        page = new Page();
        app = page.activity.getApplication();
        // Camera id 0 keeps the default facing, which is back, and gets a 90° sensor orientation.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // 0x20000 is version 2.0: the major version sits in the upper 16 bits.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(rotationVector);
    }

    sdkVideoActivity startLive() {
        page.exec("startLive", "[]");
        controller = Robolectric.buildActivity(sdkVideoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** As the GL thread does: the surface (720 x 1280, the filters' output size) comes, then a frame is drawn. */
    static void drawFrame(sdkVideoActivity live) {
        GPUImage gpuImage = ReflectionHelpers.getField(live.painter, "mGPUImage");
        // The size is given before the first frame, so the filters know their output size when the
        // frame is drawn.
        gpuImage.getRenderer().onSurfaceChanged(null, 720, 1280);
        gpuImage.getRenderer().onDrawFrame(null);
    }

    static Camera camera(sdkVideoActivity live) {
        // Two steps of reflection: first the object in the painter's mCamera, then the Camera it
        // holds, which is null when none was opened.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(live.painter, "mCamera"), "mCameraInstance");
    }

    static void layout(View view, int width, int height) {
        // With exact measure specs and a layout at the origin, the view takes precisely the given
        // size without a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void deniedPermissionsCloseTheScreenGrantedStartTheCamera() {
        sdkVideoActivity denied = startLive();
        // The first start has no permissions, so all four are requested at once.
        assertEquals(List.of(PERMISSIONS), List.of(shadowOf(denied).getLastRequestedPermission().requestedPermissions));
        // Code 10 is the request's code. A single denial, here storage write, is enough to close
        // the screen, tell the page and leave the camera unopened.
        denied.onRequestPermissionsResult(10, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Page.idle();
        assertTrue(denied.isFinishing());
        assertTrue(page.scripts.contains(CLOSED));
        assertNull(camera(denied));

        sdkVideoActivity granted = startLive();
        // A new int[4] is all zeros, and zero is PERMISSION_GRANTED, so all four are granted.
        granted.onRequestPermissionsResult(10, PERMISSIONS, new int[4]);
        Camera camera = camera(granted);
        drawFrame(granted); // the renderer starts the preview on its first frame
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void paintsInThePageColourUndoesFollowsRotationAndShutsDown() {
        // The permissions are granted beforehand, so no request result has to be delivered.
        shadowOf(app).grantPermissions(PERMISSIONS);
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        sdkVideoActivity live = startLive();
        Page.idle();
        SdkImageActivityTest.assertToolButtonsFit(live, R.id.paint_close_btn, R.id.paint_undo_btn,
                R.id.paint_add_color_btn, R.id.video_paint_save_btn);
        drawFrame(live);
        page.exec("setPaintColor", "[\"Signal red\",255,0,0]");
        // The page's colour comes as a new intent for the running screen and fills slot 1 with its
        // name and colour.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        Button slot1 = live.findViewById(R.id.color_1_btn);
        assertEquals("Signal red", slot1.getText().toString());
        assertEquals(View.VISIBLE, live.findViewById(R.id.frameLayout_color_1).getVisibility());
        assertEquals(Color.RED, live.painter.paintColor());

        // the view at half the output's size: view (x, y) is output (2x, 2y)
        layout(live.painter, 360, 640);
        // The output is 720 wide, so x 792 lies 72 px past its right edge, beyond the margin, and
        // starts no painting. Later, 768 is only 48 px past, which is within it.
        tap(live.painter, 396, 100); // output x 792: past the 50 px margin
        // A disabled painter ignores the tap.
        live.painter.setEnabled(false);
        tap(live.painter, 100, 100);
        assertFalse(live.painter.isPainting());
        live.painter.setEnabled(true);
        tap(live.painter, 384, 100); // output x 768: within the margin
        assertTrue(live.painter.isPainting());
        // Undo ends the painting started by the last tap.
        live.findViewById(R.id.paint_undo_btn).performClick();
        assertFalse(live.painter.isPainting());

        // the first reading only starts the clock
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Two readings of the same rotation vector, at timestamps 1000 and 2000 ns. Only the
        // second is logged.
        for (long time = 1; time <= 2; time++) {
            // 0.70710677 is the square root of one half. With x and y zero, the unit quaternion's
            // remaining part is also √½, which is why 0.7071 shows twice in the logged line.
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                    .setValues(new float[] {0, 0, 0.70710677f}).setTimestamp(time * 1000).build(), rotationVector);
        }
        List<ShadowLog.LogItem> engine = ShadowLog.getLogsForTag("CambrianSDK");
        assertEquals(1, engine.size());
        assertEquals("quaternion 0.7071 0.0000 0.0000 0.7071", engine.get(0).msg);

        Camera camera = camera(live);
        live.findViewById(R.id.paint_close_btn).performClick();
        Page.idle();
        assertTrue(live.isFinishing());
        assertTrue(page.scripts.contains(CLOSED));
        // Pausing, stopping and destroying must release the camera and unregister the painter as a
        // sensor listener. A tap afterwards paints nothing.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowSensors.hasListener(live.painter));
        tap(live.painter, 100, 100);
        assertFalse(live.painter.isPainting());
    }

    @Test
    public void savesTheCapturedOutputAsAProject() throws InterruptedException {
        shadowOf(app).grantPermissions(PERMISSIONS);
        sdkVideoActivity live = startLive();
        // The frame sets the 720 x 1280 output that the capture reads.
        drawFrame(live);
        CBImagePainter painter = sdkImageActivity.imagePainter;
        // A 400 x 300 view gives the 4:3 shape the capture is cut to.
        layout(painter, 400, 300);
        live.findViewById(R.id.video_paint_save_btn).performClick();
        CountDownLatch glThread = new CountDownLatch(1);
        // Events on the GL thread run in order, so once this countdown runs, the capture queued by
        // the save has run too.
        live.painter.queueEvent(glThread::countDown);
        assertTrue(glThread.await(10, TimeUnit.SECONDS));
        Page.idle();

        // the 720 x 1280 output cut to the painter's 4:3
        assertEquals(720, painter.getRenderedWidth());
        // An image 720 wide at 4:3 is 720 × 3 / 4 = 540 high.
        assertEquals(540, painter.getRenderedHeight());
        assertNotEquals(0, painter.getImageBitmap().getPixel(0, 0)); // the (opaque black) frame, not an empty image

        // Advancing the clock 100 ms runs the work the save scheduled later on the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Page.idle();
        String id = painter.getProjectID();
        Bitmap preview = BitmapFactory.decodeFile(new File(app.getFilesDir().getParentFile(),
                "Pictures/visualizer/" + id + "/preview-hd.jpg").getPath());
        assertEquals(720, preview.getWidth());
        assertEquals(540, preview.getHeight());
        assertTrue(page.scripts.contains("dispatchEvent(new CustomEvent('saveProject', { 'detail': { 'projectId':'" + id
                + "', 'preview': 'Pictures/visualizer/" + id + "/preview-hd.jpg', 'isFromLive':true} }))"));
        // After a successful save, the live screen closes.
        assertTrue(live.isFinishing());
    }

    @Test
    public void aSaveWithNothingCapturedStopsTrying() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        sdkVideoActivity live = startLive();
        // no frame drawn: the image painter has no image to save
        live.findViewById(R.id.video_paint_save_btn).performClick();
        // A minute of clock time runs every retry the save scheduled. Afterwards none is queued,
        // and the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertFalse(live.isFinishing());
    }
}
