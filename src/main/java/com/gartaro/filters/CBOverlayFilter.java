/*
 * Tints camera frames on the GPU. The fragment shader mixes each texel's colour with one uniform
 * colour using two uniform weights, and keeps the texel's own alpha. The weights and the colour
 * are stored in fields as well as sent as uniforms, so values set before the GL program exists are
 * sent again once it does: onInit finds the uniform locations, and onInitialized re-applies the
 * stored values. After the superclass draws each frame, the listener is called with the output
 * width and height.
 */
package com.gartaro.filters;

import android.graphics.Color;
import android.opengl.GLES20;

import com.gartaro.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

/**
 * Blends each camera frame with the paint colour (frame * alpha + colour * beta) and tells its
 * listener after every frame it draws.
 */
public class CBOverlayFilter extends GPUImageFilter {
    public static final String OVERLAY_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float alpha;\n" +
            "uniform lowp float beta;\n" +
            "uniform lowp vec3 color;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 frame = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(frame.rgb * alpha + color * beta, frame.a);\n" +
            "}";

    public interface FrameListener {
        void newFrameAvailable(int textureId, int width, int height);
    }

    private final FrameListener mListener;
    private int mFrameCount = 0;
    private int mAlphaLocation;
    private int mBetaLocation;
    private int mColorLocation;
    private float mAlpha = 1.0f;
    private float mBeta = 0.0f;
    private int mColor = Color.BLACK;

    public CBOverlayFilter(FrameListener listener) {
        super(NO_FILTER_VERTEX_SHADER, OVERLAY_FRAGMENT_SHADER);
        mListener = listener;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform locations can only be looked up after super.onInit has compiled and linked the
        // program.
        mAlphaLocation = GLES20.glGetUniformLocation(getProgram(), "alpha");
        mBetaLocation = GLES20.glGetUniformLocation(getProgram(), "beta");
        mColorLocation = GLES20.glGetUniformLocation(getProgram(), "color");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setAlphaBeta(mAlpha, mBeta);
        setColor(mColor);
    }

    public void setAlphaBeta(float alpha, float beta) {
        mAlpha = alpha;
        mBeta = beta;
        setFloat(mAlphaLocation, alpha);
        setFloat(mBetaLocation, beta);
    }

    public void setColor(int color) {
        mColor = color;
        // Each channel is scaled from 0–255 to 0–1, so 0xFFC80000 gives (0.784, 0, 0). The
        // colour's alpha byte is not used.
        setFloatVec3(mColorLocation, new float[] {
                Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f });
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        mListener.newFrameAvailable(mFrameCount, mOutputWidth, mOutputHeight);
        mFrameCount++;
    }
}
