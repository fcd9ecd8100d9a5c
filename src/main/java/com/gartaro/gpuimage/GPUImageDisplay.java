/*
 * Draws the incoming texture into a viewport of the display size, reports that display size as its
 * output size, and stretches every texture coordinate by the ratio of output width to display
 * width. The scaled coordinates are built on the first draw and reused afterwards, so later
 * changes to either width or to the incoming texture buffer are not picked up.
 */
package com.gartaro.gpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GPUImageDisplay extends GPUImageFilter {

  FloatBuffer zoomBuffer;


  public static final String DISPLAY_FILTER_FRAGMENT_SHADER = "" +
      "varying highp vec2 textureCoordinate;\n" +
      " \n" +
      "uniform sampler2D inputImageTexture;\n" +
      " \n" +
      "void main()\n" +
      "{\n" +
      "     gl_FragColor = vec4(0.0,1.0,0.0,1.0);\n" +
      "}";

  @Override
  public int getOutputWidth() {
    return mDisplayWidth;
  }

  @Override
  public int getOutputHeight() {
    return mDisplayHeight;
  }

  @Override
  public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    GLES20.glViewport(0,0, mDisplayWidth, mDisplayHeight);

    // Scale the texture coordinates once by the output/display width ratio
    if (zoomBuffer == null) {
      // Example: with mOutputWidth 1280 and mDisplayWidth 640 the factor is 2.0, so a coordinate
      // of 1.0 becomes 2.0; both x and y use the same factor.
      float zoomFactor = (float)mOutputWidth / (float)mDisplayWidth;
      float[] zoomCoords = new float[textureBuffer.capacity()];
      for (int n=0; n < zoomCoords.length; n++) {
        zoomCoords[n] = textureBuffer.get(n) * zoomFactor;
      }

      zoomBuffer = ByteBuffer.allocateDirect(zoomCoords.length * 4)
          .order(ByteOrder.nativeOrder())
          .asFloatBuffer();
      // Rewinding to position 0 lets the parent draw read the coordinates from the start.
      zoomBuffer.put(zoomCoords).position(0);
    }

    super.onDraw(textureId, cubeBuffer, zoomBuffer);
  }
}
