/*
 * Shows an image loaded from JPEG bytes, a stream or a content Uri by downsampling it, handing its
 * pixels to subclass hooks, and then displaying the buffer those hooks render. A matrix shared by
 * onMeasure, the scale listener and the drag code gives pinch-zoom and panning. Each touch event
 * goes either to the image path, which reports single-finger touches to the subclass in
 * rendered-image coordinates, or to the zoom path. An orientation listener keeps a five-sample
 * history whose median gives the device rotation in quarter turns. openedCamera and closedCamera
 * use that rotation to choose an Exif orientation for captured photos.
 */
package com.gartaro;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

abstract class CBImageView extends ImageView {
    private static final  String TAG = "CBImageView";

    OrientationEventListener _imageViewOrientationListener;
    /**
     * Size of the rendered image as written back by loadBitmapData through its outSize array. It
     * stays 0 until the first load, and updateImageView shows nothing while the width is 0. The
     * coordinate helpers use it to convert between drawable units and image units.
     */
    protected int _imageWidth = 0;
    protected int _imageHeight = 0;

    //This uses an array and an int to store multiple entries of orientation
    private int _orientationIndex;
    /**
     * Ring buffer of quarter-turn readings from 0 to 3; _orientationIndex is the next slot to
     * write and wraps to 0 after slot 4.
     */
    private int[] _orientationHistory = new int[5];
    /**
     * Highest slot written so far, or -1 before the first reading; once it reaches 4, all five
     * readings are real and rotation changes start being reported.
     */
    private int _highestIndex = -1;
    /**
     * Median of the history, updated on every sensor reading.
     */
    private int _currentRotation;
    //only track rotation changes after the camera has been opened
    private boolean _isTrackingRotation;
    //tracked rotation change (relative) after the camera has been opened
    private int _trackedRotationChange;
    //the rotation at the time of tracking start
    private int _trackedRotationChangeAtStart;

    /**
     * The returned buffer is read as an ARGB_8888 bitmap of _imageWidth by _imageHeight; null
     * means there is nothing to show.
     */
    abstract protected ByteBuffer getRenderedImage();
    abstract protected void loadCompressedImage(byte[] jpgData, int byteCount, int[] outSize);
    abstract protected boolean canZoom();
    /**
     * Receives the raw pixels of the downsampled bitmap and a two-element width/height array
     * holding its size; whatever it leaves in the array becomes the rendered size.
     */
    abstract protected void loadBitmapData(byte[] pixelData, int orientation, int[] outSize);
    /**
     * Its return value becomes the touch listener's result for in-range touches on the image path.
     */
    abstract protected boolean imageTouched(Point screenPoint, Point imagePoint, int action);
    abstract protected void outOfRangeTouched(Point screenPoint, Point imagePoint, int action);

    /**
     * Fit-and-centre transform that onMeasure rebuilds, with the zoom and pan steps posted onto
     * it.
     */
    Matrix matrix = new Matrix();

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * CLICK is not a mode: on ACTION_UP it is the pixel threshold below which movement in both
     * axes counts as a click; mode itself only holds NONE, DRAG or ZOOM.
     */
    static final int CLICK = 3;
    int mode = NONE;

    // Remember some things for zooming
    PointF last = new PointF();
    PointF start = new PointF();
    float minScale = 1f;
    float maxScale = 4f;
    /**
     * Scratch array for reading the matrix's nine values; it is allocated in init.
     */
    float[] m;

    /**
     * Half of the empty margin left on each axis after the fit-to-screen scale; onMeasure sets it.
     */
    float redundantXSpace, redundantYSpace;

    float width, height;
    /**
     * Zoom relative to the fitted size: the scale listener keeps it between minScale and maxScale,
     * and onMeasure resets it to 1.
     */
    float saveScale = 1f;
    /**
     * right and bottom are how far the translation may go below 0 on each axis at the current
     * zoom; origWidth and origHeight are the fitted display size; bmWidth and bmHeight are the
     * last bitmap size seen.
     */
    float right, bottom, origWidth, origHeight, bmWidth, bmHeight;

    ScaleGestureDetector mScaleDetector;

    Context context;

    public CBImageView(Context context)
    {
        super(context);
        init(context);
    }

    public CBImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CBImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Set when the image path receives a down, and cleared on up or cancel or when the gesture
     * moves to the zoom path.
     */
    private boolean _touchingStarted = false;
    /**
     * Set when the zoom path sees a down, and cleared 300 ms after it sees an up or cancel; while
     * it is set, the image path drops events.
     */
    private boolean _zoomingStarted = false;

    protected boolean isZooming()
    {
        return _zoomingStarted;
    }

    private void init(final Context context)
    {
        // Do the rendering stuff here iff we are not in a GUI editor (view inside an xml).
        if (this.isInEditMode())
        {
            // We're inside the editor. Only show a placeholder background.
            setBackgroundColor(Color.GRAY);
            return;
        }

        setClickable(true);

        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix.setTranslate(1f, 1f);
        m = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                int action = event.getAction();

                // When zoom is disabled, a down and every later event of a touch in progress go to
                // the image path whatever the pointer count. Otherwise, a single pointer outside a
                // zoom goes to the image path, and anything else goes to the zoom path.
                if (!canZoom() && (_touchingStarted || (action == MotionEvent.ACTION_DOWN)))
                    return (handleImageTouchEvent(view, event, action));

                if (event.getPointerCount() == 1 && !_zoomingStarted)
                    return (handleImageTouchEvent(view, event, action));
                else
                    return (handleScrollViewTouchEvent(view, event, event.getAction()));
            }
        });

        _imageViewOrientationListener = new OrientationEventListener(this.getContext(), SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // Rounds degrees to the nearest quarter turn: 300 becomes 345, which gives 3; 330
                // becomes 375, then 15 after wrapping, which gives 0. An unknown reading of -1
                // becomes 44 and so counts as 0.
                orientation = orientation + 45;
                if (orientation >= 360) {
                    orientation = orientation - 360;
                }
                orientation = orientation/90;
                // The highest slot is raised before writing, so copyOf in getCurrentRotation
                // covers the slot about to be filled.
                if(_orientationIndex > _highestIndex)
                {
                    _highestIndex = _orientationIndex;
                }
                _orientationHistory[_orientationIndex] = orientation;
                _orientationIndex++;
                if(_orientationIndex == _orientationHistory.length)
                {
                    _orientationIndex = 0;
                }
                //check the rotation again
                int oldRotation = _currentRotation;
                _currentRotation = getCurrentRotation();
                //did we get a valid rotation set yet?
                if((_highestIndex == _orientationHistory.length-1) && oldRotation != _currentRotation) {
                    rotationChanged(oldRotation, _currentRotation);
                }
            }
        };
        _imageViewOrientationListener.enable();
    }

    /// Handle touch event -------------------------------  ///

    private boolean handleImageTouchEvent(View view, MotionEvent event, int action) {
        // The coordinate translation reads the drawable's intrinsic size, so touches are ignored
        // until a drawable is set.
        if (_zoomingStarted || (getDrawable() == null))
            return (false);

        // The image point follows the pointer given by the action index, while the screen point
        // uses the first pointer's view coordinates.
        float[] coords = getPointerCoords((ImageView) view, event);

        return (handleImageTouchEventImmediate(
                new Point((int) coords[0], (int) coords[1]),
                new Point((int) event.getX(), (int) event.getY()), action));
    }

    private synchronized boolean handleImageTouchEventImmediate(Point imagePoint, Point screenPoint, int action) {
        if (_zoomingStarted)
            return (false);

        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            _touchingStarted = false;
            Log.d(TAG, "IMAGE TOUCH FINISHED");
        }
        else
            Log.d(TAG, "IMAGE TOUCH: " + action);

        boolean handled;

        // Allows a 50-pixel margin in image units outside each edge: with a 640-wide image, x from
        // -50 to 690 counts as on the image. A touch outside that margin goes to outOfRangeTouched
        // and is reported as unhandled.
        if ((imagePoint.x - 50 <= _imageWidth) && (imagePoint.y - 50 <= _imageHeight) && (imagePoint.x + 50 >= 0) && (imagePoint.y + 50 >= 0))
            handled = imageTouched(screenPoint, imagePoint, action);
        else {
            outOfRangeTouched(screenPoint, imagePoint, action);
            handled = false;
        }

        // The flag is set after dispatch, so the subclass sees the down before the gesture counts
        // as started.
        if (action == MotionEvent.ACTION_DOWN) {
            _touchingStarted = true;
            Log.d(TAG, "IMAGE TOUCH STARTED");
        }

        return (handled);
    }

    private boolean handleScrollViewTouchEvent(View view, MotionEvent event, int action) {
        // Sends the subclass a cancel for an unfinished image touch. This must run before
        // _zoomingStarted is set below, because the image path drops events once that flag is
        // true.
        if (_touchingStarted) {
            _touchingStarted = false;
            Log.d(TAG, "IMAGE TOUCH CANCELED");
            handleImageTouchEvent(view, event, MotionEvent.ACTION_CANCEL);
        }

        // Either a first-pointer down or a second-pointer down marks zooming and closes the image
        // path.
        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_2_DOWN)) {
            _zoomingStarted = true;
            mode = ZOOM;
            Log.d(TAG, "IMAGE ZOOM STARTED");
        } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            // The flag is cleared on a delay so events arriving just after a pinch ends still stay
            // out of the image path.
            final Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    _zoomingStarted = false;
                }
            }, 300);
            Log.d(TAG, "IMAGE ZOOM ENDED");
        } else
            Log.d(TAG, "IMAGE ZOOM: " + action);

        return (handleScrollViewTouchEventImmediate(view, event, action));
    }

    private boolean handleScrollViewTouchEventImmediate(View view, MotionEvent event, int action) {
        // The scale detector sees every event first, so onScale may change the matrix before the
        // translation is read for clamping the drag.
        mScaleDetector.onTouchEvent(event);
        matrix.getValues(m);
        float x = m[Matrix.MTRANS_X];
        float y = m[Matrix.MTRANS_Y];

        PointF s = new PointF(0f, 0f);
        int pointerCount = event.getPointerCount();

        // Averages every pointer's position, so a drag follows the midpoint of the fingers.
        for (int i = 0; i < event.getPointerCount(); i++) {
            s.x += event.getX(i);
            s.y += event.getY(i);
        }

        PointF curr = new PointF(s.x / pointerCount, s.y / pointerCount);

        switch (action)
        {
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                last.set(curr.x, curr.y);
                start.set(last);
                mode = ZOOM;
                break;

            case MotionEvent.ACTION_DOWN:
                last.set(curr.x, curr.y);
                start.set(last);
                mode = DRAG;
                break;

            case MotionEvent.ACTION_UP:
                mode = NONE;
                int xDiff = (int) Math.abs(curr.x - start.x);
                int yDiff = (int) Math.abs(curr.y - start.y);
                // For example, a down at (100,100) and an up at (102,101) give differences of 2
                // and 1, both under 3, so performClick runs.
                if (xDiff < CLICK && yDiff < CLICK)
                     performClick();
                break;

            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // Dragging pans only when zoomed past minScale; zoom mode always pans. The clamp
                // keeps x between -right and 0 and y between -bottom and 0, and fixes the axis the
                // scaled image does not fill. For example, x = -10 with deltaX = 30 would reach
                // 20, so deltaX becomes 10 and x lands on 0.
                if ((mode == ZOOM) || ((mode == DRAG) && (saveScale > minScale))) {
                    float deltaX = curr.x - last.x;
                    float deltaY = curr.y - last.y;
                    float scaleWidth = Math.round(origWidth * saveScale);
                    float scaleHeight = Math.round(origHeight * saveScale);
                    if (scaleWidth < width) {
                        deltaX = 0;
                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -bottom)
                            deltaY = -(y + bottom);
                    } else if (scaleHeight < height) {
                        deltaY = 0;
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -right)
                            deltaX = -(x + right);
                    } else {
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -right)
                            deltaX = -(x + right);
                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -bottom)
                            deltaY = -(y + bottom);
                    }
                    matrix.postTranslate(deltaX, deltaY);
                    last.set(curr.x, curr.y);
                }
                break;
        }

        setImageMatrix(matrix);

        // Every event on this path is consumed.
        return (true);
    }

    // ScaleListener ------------------------------------ ///

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Raising the factor to the power 2.2 speeds up zooming: a pinch factor of 1.1 becomes
            // about 1.233.
            float mScaleFactor = (float)Math.pow(detector.getScaleFactor(), 2.2);
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            // The factor is recomputed so the matrix lands exactly on the limit: with saveScale at
            // 3.5 and a factor of 1.233, the result of about 4.3 exceeds 4, so saveScale becomes 4
            // and the factor becomes 4/3.5, about 1.143.
            if (saveScale > maxScale)
            {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            }
            else if (saveScale < minScale)
            {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // Simplifies to origWidth*saveScale - width, which is how far the scaled image
            // overflows the view. For example, origWidth 400 in a 400-wide view at scale 2 gives
            // right = 400.
            right = width * saveScale - width - (2 * redundantXSpace * saveScale);
            bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
            // While the scaled image is smaller than the view on either axis, it scales about the
            // view centre, and when shrinking it pulls only one axis back into range.
            if (origWidth * saveScale <= width || origHeight * saveScale <= height)
            {
                matrix.postScale(mScaleFactor, mScaleFactor, width / 2, height / 2);
                if (mScaleFactor < 1)
                {
                    matrix.getValues(m);
                    float x = m[Matrix.MTRANS_X];
                    float y = m[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1)
                    {
                        if (Math.round(origWidth * saveScale) < width)
                        {
                            if (y < -bottom)
                                matrix.postTranslate(0, -(y + bottom));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        }
                        else
                        {
                            if (x < -right)
                                matrix.postTranslate(-(x + right), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }
                }
            }
            else
            {
                // Once the image fills both axes, it scales about the fingers' focus point, and
                // when shrinking it clamps both axes.
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                matrix.getValues(m);
                float x = m[Matrix.MTRANS_X];
                float y = m[Matrix.MTRANS_Y];
                if (mScaleFactor < 1)
                {
                    if (x < -right)
                        matrix.postTranslate(-(x + right), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -bottom)
                        matrix.postTranslate(0, -(y + bottom));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }
            setImageMatrix(matrix);
            return true;

        }
    }

    /**
     * Stops sensor updates and drops the listener, so a second call would throw a
     * NullPointerException.
     */
    public void release() {
        _imageViewOrientationListener.disable();
        _imageViewOrientationListener = null;
    }

    /**
     * Only the zoom value is reset here; the matrix is rebuilt when onMeasure runs after the
     * requested layout.
     */
    public void zoomOut() {
        saveScale = 1f;
        requestLayout();
        invalidate();
    }

    public double getZoomScale() { return(saveScale); }

    /**
     * Reads to the end of the stream in 16 KB chunks without closing it. On an IOException, it
     * returns the bytes read up to that point.
     */
    public byte[] loadInputStream(InputStream is)
    {
        BufferedInputStream buffInStream = new BufferedInputStream(is);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[16384];
        int length;
        try {
            while ((length = buffInStream.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, length);
            }
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return(bos.toByteArray());
    }
    //returns a constant defined in ExifInterface
    public int getCameraOrientation()
    {

        //create a local version of rotation in case our tracked rotation change is negative/invalid
        int rotation = _currentRotation;
        //if we have a tracked rotation change use that instead, as it will be accurate
        //if it is negative we aren't currently tracking
        if(_trackedRotationChange >= 0) {
            // A tracked value of 0 or more means a rotation change was seen while the camera was
            // open, and that value takes priority.
            rotation = _trackedRotationChange;
        }

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(0, info);
        int cameraRotation = info.orientation / 90;

        Log.d(this.getClass().getSimpleName(), "Camera rotation: " + cameraRotation);

        // Maps the rotation one quarter ahead of rotationToOrientation: 0 gives ROTATE_90, 1 gives
        // 180, 2 gives 270, and 3 or any other value gives NORMAL.
        switch(rotation)
        {

            case 0:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 1:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 2:
                return ExifInterface.ORIENTATION_ROTATE_270;
        }
        return ExifInterface.ORIENTATION_NORMAL;


    }

    /**
     * Integer division picks the quarter: 270 degrees gives 3, so ROTATE_270; 45 gives 0, so
     * NORMAL.
     */
    private int angleToOrientation(int angle)
    {
        return (rotationToOrientation(angle / 90));
    }

    public int getOrientation(Uri uri, boolean isCameraCapture) throws IOException
    {
        // UNDEFINED is returned when the query does not yield exactly one row and the image is not
        // a camera capture.
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
        Cursor cur = this.getContext().getContentResolver().query(uri, orientationColumn, null, null, null);
        // The MediaStore ORIENTATION column is used only when exactly one row comes back;
        // otherwise captures fall back to the camera-derived orientation.
        if (cur != null && cur.getCount() == 1) {
            cur.moveToFirst();
            orientation = angleToOrientation(cur.getInt(0));
        } else if (isCameraCapture) {
            orientation = getCameraOrientation();
            Log.d(TAG, "Camera orientation is " + orientation);
        }
        if (cur != null)
            cur.close();
        return orientation;
    }

    public void loadCompressedImage(Uri uri, boolean isCameraCapture, int orientationOverride)
    {
        try
        {
            // Stopping tracking first freezes the tracked rotation change at its value when the
            // photo was taken, before getCameraOrientation reads it.
            if (isCameraCapture)
                closedCamera();
            // 0, the value of ExifInterface.ORIENTATION_UNDEFINED, asks for the orientation to be
            // looked up instead of overridden.
            if(orientationOverride == 0)
            {
                orientationOverride = getOrientation(uri, isCameraCapture);
            }
            InputStream is = this.getContext().getContentResolver().openInputStream(uri);
            loadCompressedImage(is, orientationOverride);
            is.close();
        }
        catch (FileNotFoundException e)
        {
            Log.d("TAG", "CANNOT LOAD COMPRESSED IMAGE" + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("TAG", "CANNOT LOAD COMPRESSED IMAGE" + e.toString());
            e.printStackTrace();
        }
        catch (Exception e) {
            // Any other failure, such as a missing read permission on the Uri, is logged and the
            // view is left unchanged.
            Log.d("TAG", "CANNOT LOAD COMPRESSED IMAGE" + e.toString());
            Log.e(TAG, "Invalid permissions to open Uri");
        }
    }

    public void loadCompressedImage(InputStream is)
    {
        loadCompressedImage(is, ExifInterface.ORIENTATION_NORMAL);
    }

    public void loadCompressedImage(InputStream is, int orientation)
    {
        loadCompressedImage(loadInputStream(is), orientation);
    }

    public void loadCompressedImage(byte[] jpgData)
    {
        loadCompressedImage(jpgData, ExifInterface.ORIENTATION_NORMAL);
    }
    public void loadCompressedImage(byte[] jpgData, int orientation)
    {
        try
        {
            Bitmap resized;
            int maxWidth = 640;
            // Decodes through CBImageUtilities.getReducedBitmap with a 640 width limit; a null
            // result leaves the view unchanged.
            resized = CBImageUtilities.getReducedBitmap(jpgData, maxWidth);

            if (resized != null)
            {
                setImageBitmap(resized);

                // The buffer is sized to the bitmap's byte count so all rows fit, and array()
                // works because allocate returns a heap buffer.
                ByteBuffer byteBuffer = ByteBuffer.allocate(resized.getByteCount());
                resized.copyPixelsToBuffer(byteBuffer);

                // The array arrives holding the decoded size, and the subclass may overwrite it
                // with the size of its rendered output.
                int[] widthAndHeight = new int[] { resized.getWidth(), resized.getHeight() };

                loadBitmapData(byteBuffer.array(), orientation, widthAndHeight);

                _imageWidth = widthAndHeight[0];
                _imageHeight = widthAndHeight[1];

                // Replaces the decoded bitmap shown just above with the rendered one.
                updateImageView();
            }
        }
        catch (Exception e)
        {
            Log.d("TAG", e.toString());
        }
    }

    public Bitmap getImageBitmap()
    {
        ByteBuffer byteBuffer = getRenderedImage();

        if (byteBuffer == null)
            return(null);

        // copyPixelsFromBuffer needs at least width*height*4 bytes remaining; 640 by 480, for
        // example, needs 1,228,800 bytes.
        Bitmap bmp = Bitmap.createBitmap(_imageWidth, _imageHeight, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(byteBuffer);

        return(bmp);
    }

    public int getRenderedWidth()
    {
        return(_imageWidth);
    }

    public int getRenderedHeight()
    {
        return(_imageHeight);
    }

    protected final float[] getPointerCoords(ImageView view, MotionEvent e)
    {
        // Using the action index makes a secondary pointer's down or up map that pointer and not
        // the first one.
        final int index = e.getActionIndex();

        return(getTranslatedCoords(view, e.getX(index), e.getY(index), true));
    }

    /**
     * Removes padding, maps through the inverted image matrix (adding scroll when asked), then
     * rescales from drawable units to rendered-image units. For example, a 640-wide drawable with
     * a 1280-wide rendered image turns x = 100 into 200. A drawable must be set.
     */
    protected final float[] getTranslatedCoords(ImageView view, float screenX, float screenY, boolean scroll)
    {
        float[] coords = new float[] { screenX - view.getPaddingLeft(), screenY - view.getPaddingTop() };
        Matrix invert = new Matrix();

        view.getImageMatrix().invert(invert);

        if (scroll)
            invert.postTranslate(view.getScrollX(), view.getScrollY());

        invert.mapPoints(coords);

        int viewWidth = getDrawable().getIntrinsicWidth();
        int viewHeight = getDrawable().getIntrinsicHeight();

        coords[0] = (coords[0] * (float)_imageWidth) / (float)viewWidth;
        coords[1] = (coords[1] * (float)_imageHeight) / (float)viewHeight;

        return(coords);
    }

    /**
     * Maps image coordinates forward through a copy of the image matrix, so the view's own matrix
     * is untouched, then rescales by intrinsic size over rendered size.
     */
    protected final float[] getUntranslatedCoords(ImageView view, float imageX, float imageY, boolean scroll)
    {
        float[] coords = new float[] { imageX, imageY };
        Matrix matrix = new Matrix(view.getImageMatrix());

        if (scroll)
            matrix.postTranslate(view.getScrollX(), view.getScrollY());

        matrix.mapPoints(coords);

        int viewWidth = getDrawable().getIntrinsicWidth();
        int viewHeight = getDrawable().getIntrinsicHeight();

        coords[0] = (coords[0] * (float)viewWidth) / (float)_imageWidth;
        coords[1] = (coords[1] * (float)viewHeight) / (float)_imageHeight;

        return(coords);
    }

    /**
     * The top-left content corner is mapped back to the image: if it lands on x = 0, the image
     * spans the full width and the width ratio is returned, otherwise the height ratio. For
     * example, 1080 content pixels over a 540-wide image gives 2.0.
     */
    public final float imageScale()
    {
        // Check scaling: perpendicular x-y coords should have the same coords.
        float[] translated = getTranslatedCoords(this, this.getPaddingLeft(), this.getPaddingTop(), false);

        // x = 0: image scales to fill whole width
        // y = 0: image scales to fill whole height
        return(translated[0] == 0 ? (float)(this.getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight()) / (float)_imageWidth :
                (float)(this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom()) / (float)_imageHeight);
    }
    /**
     * Returns the median of the readings so far. For example, history {1,1,0,1,3} sorts to
     * {0,1,1,1,3} and index 2 gives 1; with only two readings, index 0 gives the lower one.
     */
    protected int getCurrentRotation()
    {
        //make sure we have at least one reading
        if(_highestIndex < 0)
        {
            return 0;
        }
        //sort and pick the middle int as the orientation
        int[] sorted = Arrays.copyOf(_orientationHistory, _highestIndex + 1);
        Arrays.sort(sorted);
        return sorted[_highestIndex/2];
    }
    //override to respond to rotation changes right away
    //will only be called if at least half the of samples have the same rotation
    protected void rotationChanged(int oldOrientation, int newOrientation)
    {
        // While tracking, it records any new rotation that differs from the one at camera open;
        // turning back to the starting rotation leaves the last recorded change in place.
        if(_isTrackingRotation && newOrientation != _trackedRotationChangeAtStart) {
            _trackedRotationChange = newOrientation;
        }
    }
    //when the camera is opened we should only take tracked rotation changes into account
    //reset the tracked rotation so we don't grab an old one
    public void openedCamera() {
        _isTrackingRotation = true;
        // -1 means no change has been seen yet, so getCameraOrientation uses _currentRotation
        // until the rotation moves.
        _trackedRotationChange = -1;
        _trackedRotationChangeAtStart = _currentRotation;
    }
    public void closedCamera()
    {
        _isTrackingRotation =false;
        // Tracking stops, but _trackedRotationChange keeps its last value for
        // getCameraOrientation.
        _trackedRotationChangeAtStart = -1;
    }
    //this updates the image view with the currently rendered image.
    protected void updateImageView()
    {
        if (getRenderedWidth() > 0) {
            this.setImageBitmap(getImageBitmap());
            this.refreshDrawableState();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Let super do its stuff
        super.setImageBitmap(bm);

        // Records the bitmap size that onMeasure uses to fit the image.
        bmWidth = bm.getWidth();
        bmHeight = bm.getHeight();
    }

    public void setMaxZoom(float x)
    {
        // Applies from the next scale step; the current saveScale is not clamped to the new value.
        maxScale = x;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float scale;

        // Uses the spec sizes directly, and every measure pass discards any zoom by resetting
        // saveScale and the matrix.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        //Fit to screen.
        float scaleX = width / bmWidth;
        float scaleY = height / bmHeight;
        // For example, a 1080x1920 view and a 640x480 bitmap give scales of 1.6875 and 4.0, so
        // 1.6875 is used and the image is shown at 1080x810.
        scale = Math.min(scaleX, scaleY);

        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
        saveScale = 1f;

        // Center the image
        redundantYSpace = height - (scale * bmHeight);
        redundantXSpace = width - (scale * bmWidth);
        redundantYSpace /= (float)2;
        redundantXSpace /= (float)2;

        matrix.postTranslate(redundantXSpace, redundantYSpace);

        origWidth = width - 2 * redundantXSpace;
        origHeight = height - 2 * redundantYSpace;
        right = width * saveScale - width - (2 * redundantXSpace * saveScale);
        bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
        setImageMatrix(matrix);
    }

    private int rotationToOrientation(int r)
    {
        switch(r)
        {
            case 0:
                return ExifInterface.ORIENTATION_NORMAL;
            case 1:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 2:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 3:
                return ExifInterface.ORIENTATION_ROTATE_270;
        }
        // Any value outside 0 to 3 also gives ROTATE_270.
        return(ExifInterface.ORIENTATION_ROTATE_270);
    }

}
