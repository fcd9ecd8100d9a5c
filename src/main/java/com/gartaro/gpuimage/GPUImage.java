package com.gartaro.gpuimage;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;

/**
 * GPUImage 2.1.0's class of that name, with the pause, resume, shutdown and capture of the current
 * output that CBVideoPainter calls.
 */
public class GPUImage extends jp.co.cyberagent.android.gpuimage.GPUImage {
    private GLSurfaceView mGLSurfaceView;
    private jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter mFilter;

    public interface CaptureOutputListener {
        void rawOutputReceived(byte[] converted, int w, int h);
    }

    public GPUImage(Context context) {
        super(context);
    }

    @Override
    public void setGLSurfaceView(GLSurfaceView view) {
        mGLSurfaceView = view;
        super.setGLSurfaceView(view);
    }

    @Override
    public void setFilter(jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter filter) {
        mFilter = filter;
        super.setFilter(filter);
    }

    public void pause() {
        mGLSurfaceView.onPause();
    }

    public void resume() {
        mGLSurfaceView.onResume();
    }

    public void shutdown() {
        deleteImage();
        mGLSurfaceView.onPause();
    }

    /**
     * On the GL thread, the pixels of the current output (RGBA, the filter's output size) go to
     * the listener.
     */
    public void captureCurrentOutput(final CaptureOutputListener listener) {
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                int width = mFilter == null ? 0 : mFilter.getOutputWidth();
                int height = mFilter == null ? 0 : mFilter.getOutputHeight();
                ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                listener.rawOutputReceived(pixels.array(), width, height);
            }
        });
    }
}
