/*
 * Renders like its parent filter, then waits for GL to finish and calls the handler with a frame
 * counter and the output size. The counter starts at zero and rises by one on every draw.
 */
package com.gartaro.gpuimage;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class GPUImageRawDataOutput extends GPUImageFilter {
    int frameIndex = 0;
    RawDataHandler mHandler;
    Context mContext;

    public GPUImageRawDataOutput(RawDataHandler handler) {
        super();
        mHandler = handler;
    }

    public interface RawDataHandler {
        public void newFrameAvailable(int frameIndex, int width, int height);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // Waiting here means the frame is fully rendered before the handler is told it exists.
        GLES20.glFinish();
        mHandler.newFrameAvailable(frameIndex, mOutputWidth, mOutputHeight);
        // Waiting again completes any GL work the handler issued before the counter advances.
        GLES20.glFinish();

        frameIndex++;
    }

    public void debugOutput(Context context) {
        mContext = context;
    }
}
