/*
 * Shows the camera preview on a GLSurfaceView through a GPUImage filter group, with the overlay
 * filter first and a display filter last. It sends taps, rotation-vector quaternions and the paint
 * color to the native video painter, and every fifth frame it reads overlay parameters back. The
 * constructor builds the filter group and the touch handler. setCBVideoPainterListener checks the
 * license, startRunning opens camera 0 and the sensor, and shutdown releases both.
 * captureCurrentState crops the frame to a CBImagePainter's aspect, hands the captured output to
 * native code, then refreshes that painter on the UI thread and notifies the listener.
 */
package com.gartaro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gartaro.filters.CBOverlayFilter;
import com.gartaro.gpuimage.GPUImage;
import com.gartaro.gpuimage.GPUImageDisplay;
import com.gartaro.gpuimage.GPUImageFilterGroup;
import com.gartaro.utils.CameraHelper;

import java.nio.ByteBuffer;

public class CBVideoPainter extends GLSurfaceView implements CBOverlayFilter.FrameListener, SensorEventListener {
    String TAG = "CBVideoPainter";

    CB_VideoPainter _painter;
    
    /**
     * Callbacks from the host: the license key is read once when the listener is set, and
     * currentStateCaptured fires after a capture has been pushed into a CBImagePainter.
     */
    public interface CBVideoPainterListener {
        public String getCBLicenseKey();
        public void currentStateCaptured();
    }

    CBVideoPainterListener _listener;
    private boolean _isLicensed;
    private boolean _hasCheckedLicense;

    /**
     * Must run after construction, because _painter is created in init; the capture callback later
     * calls _listener, so this must also run before any capture completes.
     */
    public void setCBVideoPainterListener(CBVideoPainterListener listener) {
        _listener = listener;

        int result = _painter.enableWithLicenseKey(getContext(), listener.getCBLicenseKey());
        // A result of 0 is the only value treated as licensed; any other code is passed to
        // showLicenseError.
        _isLicensed = result == 0;

        if(!_isLicensed)
        {
            CBImageUtilities.showLicenseError(result);
        }

        _hasCheckedLicense = true;
    }

    private Context _context;
    private GPUImage mGPUImage;
    private CameraHelper mCameraHelper;
    private CameraLoader mCamera;
    private GPUImageFilterGroup mainGroup;
    private CBOverlayFilter overlayFilter;
    private MediaActionSound shutterSound;

    /**
     * The PBO id arrays, PBO_LENGTH and mPixelBuf are not read by any method shown here.
     */
    private int[] _pboPackIds;
    private int[] _pboUnpackIds;
    private int PBO_LENGTH = 3;
    ByteBuffer mPixelBuf = null;

    private float timestamp;

    public CBVideoPainter(Context context) {
        super(context);
        init(context);
    }

    public CBVideoPainter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The view must be created with an Activity context, otherwise this cast throws
     * ClassCastException; init, camera setup and capture all rely on it.
     */
    private Activity getActivity() {
        return (Activity) _context;
    }

    private void init(Context context) {
        // In the layout editor only a gray box is drawn and every field stays null, so no camera,
        // GPUImage or native painter exists there.
        if (isInEditMode()) {
            setBackgroundColor(Color.GRAY);
            return;
        }

        _context = context;

        // CAMBRIAN PROPERTIES
        _painter = new CB_VideoPainter();

        // GPUIMAGE PROPERTIES
        mGPUImage = new GPUImage(_context);
        mGPUImage.setGLSurfaceView(this);

        // Prevent screen from dimming
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCameraHelper = new CameraHelper(_context);
        mCamera = new CameraLoader();

        // PAINTER PROPERTIES
        setOnTouchListener(new View.OnTouchListener() {


            // Performs the painting
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A disabled view returns false, leaving the event unconsumed.
                if (!isEnabled()) {
                    return false;
                }

                // Returning true for down and move keeps the gesture stream coming, so only the
                // point where the finger lifts is painted.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }

                GLSurfaceView view = (GLSurfaceView) v;
                // coords are already scaled into filter-output pixels, so the bounds check below
                // compares like with like.
                float[] coords = getPointerCoords(view, event);
                Point point = new Point((int) coords[0], (int) coords[1]);

                int paddingLeft = 50;
                int paddingTop = 50;
                // Accepts taps up to 50 px beyond the output frame: with output width 720, x = 760
                // passes (710 ≤ 720) but x = 780 is rejected (730 > 720).
                if (point.x - paddingLeft > mainGroup.getOutputWidth() || point.y - paddingTop > mainGroup.getOutputHeight() || point.x + paddingLeft < 0 || point.y + paddingTop < 0) {
                    return false;
                }

                Log.d("JOEL", "Touched at " + point.x + ", " + point.y);
                CB_VideoPainter.touchedAt(point.x, point.y);
                return true;
            }
        });

        filterSetup();
    }

    /**
     * Owns the single Camera instance and always uses camera id 0; onResume opens it and onPause
     * releases it.
     */
    private class CameraLoader {
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        public void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        public void onPause() {
            releaseCamera();
        }

        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            // If opening failed, setup stops here, leaving no preview and no filter set.
            if (mCameraInstance == null) {
                return;
            }
            Camera.Parameters parameters = mCameraInstance.getParameters();

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            mCameraInstance.setParameters(parameters);

            int orientation = mCameraHelper.getCameraDisplayOrientation(getActivity(), mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // Front-facing cameras are mirrored horizontally so the preview reads like a mirror.
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
            // The filter group is attached only after the camera is wired into GPUImage, so frames
            // start flowing through the overlay filter from here.
            mGPUImage.setFilter(mainGroup);


        }

        /**
         * Any exception from opening is printed and turned into null, which setUpCamera treats as
         * no camera.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        private void releaseCamera() {
            if (mCameraInstance != null) {
                // The preview callback is cleared before release so no further frames are
                // delivered to a released camera.
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }
    }

    private void filterSetup() {
        mainGroup = new GPUImageFilterGroup();

        // Passing this as FrameListener routes every processed frame to newFrameAvailable.
        overlayFilter = new CBOverlayFilter(this);
        mainGroup.addFilter(overlayFilter);

        GPUImageDisplay display = new GPUImageDisplay();

        // The display filter is added after the overlay so it renders the overlay's output on
        // screen.
        mainGroup.addFilter(display);
    }

    /**
     * Starts the native painter first, then the camera, then rotation-vector updates at game rate;
     * shutdown undoes these steps in reverse.
     */
    public void startRunning() {
        // This methods starts the camera processing and views

        _painter.startRunning();
        mCamera.onResume();
        SensorManager sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
    }

    public static void preLoad() {
    }

    public void resumeCapture() {
        // Resume the opengl capture from the camera
        mGPUImage.resume();
    }

    public void pauseCapture() {
        // Pause the opengl capture from the camera
        mGPUImage.pause();
    }

    /**
     * Releases the camera, GPUImage, the sensor listener and the shutter sound, and stops the
     * native painter last.
     */
    public void shutdown() {
        mCamera.onPause();
        mGPUImage.shutdown();
        SensorManager sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
        _painter.stopRunning();
    }

    public boolean isPainting() {
        // A paint color of 0, which is the default before setPaintColor, always reports not
        // painting.
        return paintColor() != 0 && CB_VideoPainter.isPainting();
    }

    /**
     * frameTimes is static, so every instance shares one five-slot ring of frame times indexed by
     * textureId.
     */
    static int fpsWindowSize = 5;
    static long[] frameTimes = new long[fpsWindowSize];

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void newFrameAvailable(int textureId, int width, int height) {
        // textureId serves as a running frame counter: each frame overwrites the slot it maps to
        // modulo the window size.
        frameTimes[textureId % fpsWindowSize]  = SystemClock.elapsedRealtime();

        float fps = 0;
        // No rate is computed until the ring has been filled once, so the first five frames log 0.
        if (textureId >= fpsWindowSize) {
            // Slot (id+1) % 5 holds the time from four frames back, four frame intervals. For
            // example, at id 7 slot 3 is read, and a 200 ms gap gives 4000 / 200 = 20. Equal times
            // give Infinity, not an exception.
            fps = (fpsWindowSize - 1) * 1000.0f / (frameTimes[textureId % fpsWindowSize] - frameTimes[(textureId + 1) % fpsWindowSize]);
        }

        // Refresh the overlay parameters every fifth frame
        if (textureId % 5 == 0) {
            updateParameters();
        }

        Log.d(TAG, "fps: " + fps);
    }

    void updateParameters() {
        // The native call returns at least three floats: alpha, beta, and the overlay color, which
        // arrives as a float and is truncated to int here.
        float[] params = CB_VideoPainter.getParameters(paintColor());
        overlayFilter.setAlphaBeta(params[0], params[1]);
        overlayFilter.setColor((int)params[2]);
    }

    /**
     * Get coordinates from a MotionEvent.
     */
    protected final float[] getPointerCoords(GLSurfaceView view, MotionEvent e) {
        final int index = e.getActionIndex();
        final float[] coords = new float[]{e.getX(index), e.getY(index)};
        return getTranslatedCoords(view, coords[0], coords[1], true);
    }

    /**
     * Get coordinates in terms of this view.
     */
    protected final float[] getTranslatedCoords(final GLSurfaceView view, final float x, final float y, final boolean scroll) {
        // Removes padding, undoes the view's own transform through the inverted matrix and adds
        // scroll, then scales from measured view size to output size. For example, on a 1080-wide
        // view with 720-wide output, x = 540 becomes 360.
        final float[] coords = new float[]{x - view.getPaddingLeft(), y - view.getPaddingTop()};
        final Matrix matrix = new Matrix();
        view.getMatrix().invert(matrix);
        if (scroll) {
            matrix.postTranslate(view.getScrollX(), view.getScrollY());
        }
        matrix.mapPoints(coords);

        int controllerWidth = getMeasuredWidth();
        int controllerHeight = getMeasuredHeight();

        coords[0] = (coords[0] * mainGroup.getOutputWidth())/controllerWidth;
        coords[1] = (coords[1] * mainGroup.getOutputHeight())/controllerHeight;

        return coords;
    }

    public int paintColor() {
        return _color;
    }
    /**
     * Starts at 0, which isPainting treats as no color.
     */
    private int _color;

    public void setPaintColor(int paintColor) {
        _color = paintColor;
        // The native side is told at once, so later getParameters and touchedAt calls use the new
        // color.
        CB_VideoPainter.paintColorChanged(_color);
    }

    public void clearPaintPoints() {
        _painter.clearPaintPoints();
    }

    public void captureCurrentState(final CBImagePainter painter) throws Exception {
        int width = mainGroup.getOutputWidth();
        int height = mainGroup.getOutputHeight();

        // A width of 0 would give a zero paint aspect and an empty crop, so it is rejected up
        // front.
        if(painter.getWidth() == 0)
            throw new Exception("CBImagePainter width is zero, unable to match size. Is it GONE?");

        float videoAspect = width / (float)height;
        float paintAspect = painter.getWidth() / (float)painter.getHeight();

        //if the video is wider than the painter area
        if (videoAspect > paintAspect)
            width = Math.round(width * (paintAspect / videoAspect));
        else
            height = Math.round(height * (videoAspect / paintAspect));

        captureCurrentState(painter, width, height);
    }

    /**
     * width and height are the crop size handed to native code and recorded on the painter; the
     * shutter plays before the asynchronous GPU read starts.
     */
    public void captureCurrentState(final CBImagePainter painter, final int width, final int height) {
        cameraShutter();

        mGPUImage.captureCurrentOutput(new GPUImage.CaptureOutputListener() {
            @Override
            public void rawOutputReceived(final byte[] converted, final int w, final int h) {
                // Capture output arrives on a non-UI callback, so the painter update is posted to
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        painter.setPaintColor(paintColor());

                        // The raw output is rotated by 90 and resized to the crop size inside
                        // native code.
                        CB_VideoPainter.captureCurrentStateIntoPainter(converted, w, h, 90, width, height);

                        painter._imageWidth = width;
                        painter._imageHeight = height;
                        painter.setPaintColor(_color);
                        painter.zoomOut();
                        painter.updateImageView();

                        _listener.currentStateCaptured();
                    }
                });
            }
        });
    }

    // Changes the onscreen enabled state
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the native enabled flag in step with the view's flag, which the touch handler also
        // checks.
        _painter.setIsEnabled(enabled);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any Throwable is logged rather than thrown, so a bad event cannot escape the sensor
        // callback.
        try {
            if (event.values.length == 0) {
                return;
            }

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // timestamp starts at 0, so the first rotation event only records its time; each
                // later event converts the rotation vector into a w, x, y, z quaternion and sends
                // it to native code.
                if (timestamp != 0) {
                    final float[] deltaQuaternion = new float[4];
                    SensorManager.getQuaternionFromVector(deltaQuaternion, event.values);

                    CB_VideoPainter.updateQuaternion(deltaQuaternion[0], deltaQuaternion[1], deltaQuaternion[2], deltaQuaternion[3]);
                }
                timestamp = event.timestamp;
            }

        } catch (Throwable t) {
            Log.e(TAG, "System error.", t);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void cameraShutter() {
        // MediaActionSound needs API 16; below that no sound plays. The player is created once,
        // reused for later captures and released in shutdown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (shutterSound == null)
                shutterSound = new MediaActionSound();
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
    }

}
