/*
 * Checks the preview orientation CameraHelper computes for a back and a front camera, each mounted
 * at 90, with the display at rotation 0 and then 90. The expected values fit the back camera's
 * angle being its orientation minus the display rotation, and the front camera's angle being the
 * sum. For the back camera that gives 90 - 0 = 90 and 90 - 90 = 0; for the front, 90 + 0 = 90 and
 * 90 + 90 = 180.
 */
package com.gartaro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** CameraHelper turns the preview for the display's rotation, a front camera's (mirrored by GPUImage) the other way. */
@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {
    static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Test
    public void orientationOfABackAndAFrontCameraAtTwoRotations() {
        // Camera ids 0 and 1 are registered before the helper is built, so both can be looked up.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 90));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraHelper helper = new CameraHelper(activity);
        assertArrayEquals(new int[] {90, 90},
                new int[] {helper.getCameraDisplayOrientation(activity, 0), helper.getCameraDisplayOrientation(activity, 1)});
        // ROTATION_90 is a quarter turn of the display, counted as 90 degrees in the sums above.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertArrayEquals(new int[] {0, 180},
                new int[] {helper.getCameraDisplayOrientation(activity, 0), helper.getCameraDisplayOrientation(activity, 1)});
    }
}
