/*
 * Shows a legacy Camera preview in this TextureView and collects preview frames into one reused
 * byte buffer. The view is its own surface listener. When the surface appears or is resized,
 * initPreview attaches the camera, scales the view transform to the preview's aspect ratio and
 * queues the frame buffer. The delegate then starts, stops or releases the camera. initPreview
 * does nothing while no camera is set, so setCamera must come before the surface appears, or
 * before a later size change, for the transform and buffer to be set up.
 */
package com.gartaro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CBCameraView extends TextureView
        implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    /**
     * Null until setCamera is called. initPreview skips all of its work while this is null, but
     * previewSize and startPreviewCapture use it without a check.
     */
    private Camera mCamera;
    /**
     * The single frame buffer. It is allocated once and handed back to the camera after every
     * frame, so its contents change as frames arrive.
     */
    private byte[] _previewData;
    private CBCameraViewDelegate _delegate;

    public interface CBCameraViewDelegate {
        void startPreview();

        void stopPreview();

        void releaseCamera();
    }

    public void setDelegate(CBCameraViewDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Attaches the camera at once. If the surface is not available yet, onSurfaceTextureAvailable
     * attaches it again through initPreview.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        setSurfaceTextureListener(this);
        try {
            mCamera.setPreviewTexture(getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void init() {

        if (isInEditMode()) {
            return;
        }

        setSurfaceTextureListener(this);
    }

    public CBCameraView(Context context) {
        super(context);
        init();
    }

    public CBCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CBCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Camera.Size previewSize() {
        return mCamera.getParameters().getPreviewSize();
    }

    public boolean isOrientationRotated() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private void initPreview(SurfaceTexture surface, int width, int height) {
        if (mCamera == null) return;

        try {
            mCamera.setPreviewTexture(surface);
        } catch (Throwable t) {
            Log.e("PREVIEW", "Exception in setPreviewTexture()", t);
        }

        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        Log.e("PREVIEW", "SurfaceTexture width=" + width + " height=" + height +
                " camera width=" + previewSize.width + " height=" + previewSize.height);

        // surfaceRatio is always the long side over the short side, so it is at least 1 in either
        // orientation.
        float surfaceRatio = width > height ? (float) width / height : (float) height / width;
        float previewRatio = (float) previewSize.width / previewSize.height;

        float previewX = 1;
        float previewY = 1;
        int previewPositionX = 0;
        int previewPositionY = 0;

        // Stretch the axis along which the camera preview is relatively longer than the surface
        if (previewRatio > surfaceRatio) {
            previewPositionX = (int) (previewRatio * width);
            previewX = previewPositionX / (float) height;
            previewPositionY = width;

        } else if (previewRatio < surfaceRatio) {
            // For example, a 1080x1920 surface (ratio 1.778) with a 640x512 preview (ratio 1.25)
            // takes this branch: previewPositionY = 1920 / 1.25 = 1536, previewPositionX = 1920,
            // previewY = 1536 / 1080 = 1.422, and previewX stays 1. When the two ratios are equal,
            // neither branch runs and both scales stay 1.
            previewPositionY = (int) (height / previewRatio);
            previewPositionX = height;
            previewY = previewPositionY / (float) width;

        }

        Matrix matrix = new Matrix();
        // In portrait the two factors swap, so the example above scales x by 1.422 and y by 1.
        // Each pair of postTranslate calls moves by equal and opposite amounts, so only the scale
        // remains in effect.
        if (width > height) {
            matrix.setScale(previewX, previewY * 3.5f);
            matrix.postTranslate(-previewPositionX / 4.0f, -previewPositionY * 3.5f / 2.5f);
            matrix.postTranslate(previewPositionX / 4.0f, previewPositionY * 3.5f / 2.5f);
        } else {
            matrix.setScale(previewY, previewX);
            matrix.postTranslate(-previewPositionY / 4.0f, -previewPositionX / 2.5f);
            matrix.postTranslate(previewPositionY / 4.0f, previewPositionX / 2.5f);
        }
        setTransform(matrix);
        // The first call allocates the buffer. Each call queues it with the camera.
        initPreviewBuffers();
    }

    public byte[] getPreviewData() {
        return _previewData;
    }

    /**
     * Frames only land in queued buffers, so nothing is delivered until initPreviewBuffers has
     * queued _previewData.
     */
    public void startPreviewCapture() {
        mCamera.setPreviewCallbackWithBuffer(this);
    }

    /**
     * Allocated once, then queued with the camera. A later change of preview size keeps the old
     * length. For example, 1280x720 gives 1,382,400 bytes.
     */
    private void initPreviewBuffers() {
        if (_previewData == null) {
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            // width * height * 3 / 2 covers the Y, U and V planes
            _previewData = new byte[(previewSize.height * previewSize.width) * 3 / 2];
        }
        mCamera.addCallbackBuffer(_previewData);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Requeues the one shared buffer so the camera can write the next frame into it.
        camera.addCallbackBuffer(_previewData);

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        initPreview(surface, width, height);

        try {
            _delegate.startPreview();
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        initPreview(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // This path has no null check, so a delegate must be set before the surface is destroyed.
        _delegate.stopPreview();
        _delegate.releaseCamera();
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

}
