/*
 * Builds a brightness map from each pixel's 3x3 neighbourhood by projecting it onto nine fixed 3x3
 * masks held in uniforms. onInit must run after the parent has linked the program: it looks up the
 * uniform locations, uploads the mask arrays, and then sets the intensity. Each fragment outputs
 * intensity times the square root of the energy in the first four masks divided by the energy in
 * all nine, giving the same value in every colour channel and in alpha.
 */
package com.gartaro.gpuimage;

import android.opengl.GLES20;

public class GPUImageFreiChenFilter extends GPUImage3x3TextureSamplingFilter {
    /**
     * Each neighbour's brightness is the length of its RGB vector, stored so that column I[k]
     * holds one neighbour row (top, middle, bottom). Every mask G[i] is dotted column by column
     * with I, and the result is squared into cnv[i]. M sums cnv[0] to cnv[3], and S adds cnv[4] to
     * cnv[8] on top of M.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform mediump float intensity;\n" +
            "uniform mediump mat3 G0;\n" +
            "uniform mediump mat3 G1;\n" +
            "uniform mediump mat3 G2;\n" +
            "uniform mediump mat3 G3;\n" +
            "uniform mediump mat3 G4;\n" +
            "uniform mediump mat3 G5;\n" +
            "uniform mediump mat3 G6;\n" +
            "uniform mediump mat3 G7;\n" +
            "uniform mediump mat3 G8;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 leftTextureCoordinate;\n" +
            "varying vec2 rightTextureCoordinate;\n" +
            "varying vec2 topTextureCoordinate;\n" +
            "varying vec2 topLeftTextureCoordinate;\n" +
            "varying vec2 topRightTextureCoordinate;\n" +
            "varying vec2 bottomTextureCoordinate;\n" +
            "varying vec2 bottomLeftTextureCoordinate;\n" +
            "varying vec2 bottomRightTextureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    mat3 G[9];\n" +
            "    G[0] = G0;\n" +
            "    G[1] = G1;\n" +
            "    G[2] = G2;\n" +
            "    G[3] = G3;\n" +
            "    G[4] = G4;\n" +
            "    G[5] = G5;\n" +
            "    G[6] = G6;\n" +
            "    G[7] = G7;\n" +
            "    G[8] = G8;\n" +
            "    mat3 I;\n"+
            "    float cnv[9]\n;" +
            "    I[0][0] = length(texture2D(inputImageTexture, topLeftTextureCoordinate).rgb);\n" +
            "    I[0][1] = length(texture2D(inputImageTexture, topTextureCoordinate).rgb);\n" +
            "    I[0][2] = length(texture2D(inputImageTexture, topRightTextureCoordinate).rgb);\n" +
            "    I[1][0] = length(texture2D(inputImageTexture, leftTextureCoordinate).rgb);\n" +
            "    I[1][1] = length(texture2D(inputImageTexture, textureCoordinate).rgb);\n" +
            "    I[1][2] = length(texture2D(inputImageTexture, rightTextureCoordinate).rgb);\n" +
            "    I[2][0] = length(texture2D(inputImageTexture, bottomLeftTextureCoordinate).rgb);\n" +
            "    I[2][1] = length(texture2D(inputImageTexture, bottomTextureCoordinate).rgb);\n" +
            "    I[2][2] = length(texture2D(inputImageTexture, bottomRightTextureCoordinate).rgb);\n" +
            "    for (int i=0; i<9; i++) {\n" +
            "        float dp3 = dot(G[i][0], I[0]) + dot(G[i][1], I[1]) + dot(G[i][2], I[2]);\n" +
            "        cnv[i] = dp3 * dp3;\n" +
            "    }" +
            "    float M = (cnv[0] + cnv[1]) + (cnv[2] + cnv[3]);\n" +
            "    float S = (cnv[4] + cnv[5]) + (cnv[6] + cnv[7]) + (cnv[8] + M);\n" +
            "    gl_FragColor = vec4(intensity * sqrt(M/S));\n" +
            "}\n";

    /**
     * Uniform locations for G0 to G8, valid only after onInit has looked them up in the linked
     * program.
     */
    private int mUniformG0;
    private int mUniformG1;
    private int mUniformG2;
    private int mUniformG3;
    private int mUniformG4;
    private int mUniformG5;
    private int mUniformG6;
    private int mUniformG7;
    private int mUniformG8;

    /**
     * Kept so getIntensity can return the value last sent to the shader.
     */
    private float mIntensity;
    private int mIntensityLocation;

    /**
     * Each array has nine values, written as three rows of three. For a flat patch every mask from
     * mG0 to mG7 gives a zero projection, because its entries sum to zero; only mG8 responds. M is
     * therefore 0 and the output is black.
     */
    private float[] mG0 = {
        0.3535533845424652f, 0.5f, 0.3535533845424652f,
        0.f, 0.f, 0.f,
        -0.3535533845424652f, -0.5f, -0.3535533845424652f
    };

    private float[] mG1 = {
        0.3535533845424652f, 0.f, -0.3535533845424652f,
        0.5f, 0.f, -0.5f,
        0.3535533845424652f, 0.f, -0.3535533845424652f
    };

    private float[] mG2 = {
        0.f, -0.3535533845424652f, 0.5f,
        0.3535533845424652f, 0.f, -0.3535533845424652f,
        -0.5f, 0.3535533845424652f, 0.f
    };

    private float[] mG3 = {
        0.5f, -0.3535533845424652f, 0.f,
        -0.3535533845424652f, 0.f, 0.3535533845424652f,
        0.f, 0.3535533845424652f, -0.5f
    };

    private float[] mG4 = {
        0.f, 0.5f, 0.f,
        -0.5f, 0.f, -0.5f,
        0.f, 0.5f, 0.f
    };

    private float[] mG5 = {
        -0.5f, 0.f, 0.5f,
        0.f, 0.f, 0.f,
        0.5f, 0.f, -0.5f
    };

    private float[] mG6 = {
        0.1666666716337204f, -0.3333333432674408f, 0.1666666716337204f,
        -0.3333333432674408f, 0.6666666865348816f, -0.3333333432674408f,
        0.1666666716337204f, -0.3333333432674408f, 0.1666666716337204f
    };

    private float[] mG7 = {
        -0.3333333432674408f, 0.1666666716337204f, -0.3333333432674408f,
        0.1666666716337204f, 0.6666666865348816f, 0.1666666716337204f,
        -0.3333333432674408f, 0.1666666716337204f, -0.3333333432674408f
    };

    /**
     * Equal weights make this projection proportional to the neighbourhood's average brightness.
     * It adds to S but never to M, so brighter flat areas lower the ratio.
     */
    private float[] mG8 = {
        0.3333333432674408f, 0.3333333432674408f, 0.3333333432674408f,
        0.3333333432674408f, 0.3333333432674408f, 0.3333333432674408f,
        0.3333333432674408f, 0.3333333432674408f, 0.3333333432674408f
    };


    public GPUImageFreiChenFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        // The parent must compile and link the program first, because getProgram is used for every
        // lookup below.
        super.onInit();
        mUniformG0 = GLES20.glGetUniformLocation(getProgram(), "G0");
        mUniformG1 = GLES20.glGetUniformLocation(getProgram(), "G1");
        mUniformG2 = GLES20.glGetUniformLocation(getProgram(), "G2");
        mUniformG3 = GLES20.glGetUniformLocation(getProgram(), "G3");
        mUniformG4 = GLES20.glGetUniformLocation(getProgram(), "G4");
        mUniformG5 = GLES20.glGetUniformLocation(getProgram(), "G5");
        mUniformG6 = GLES20.glGetUniformLocation(getProgram(), "G6");
        mUniformG7 = GLES20.glGetUniformLocation(getProgram(), "G7");
        mUniformG8 = GLES20.glGetUniformLocation(getProgram(), "G8");
        // Uploading here puts the masks in place before the first draw; they are not changed
        // afterwards.
        setUniformMatrix3f(mUniformG0, mG0);
        setUniformMatrix3f(mUniformG1, mG1);
        setUniformMatrix3f(mUniformG2, mG2);
        setUniformMatrix3f(mUniformG3, mG3);
        setUniformMatrix3f(mUniformG4, mG4);
        setUniformMatrix3f(mUniformG5, mG5);
        setUniformMatrix3f(mUniformG6, mG6);
        setUniformMatrix3f(mUniformG7, mG7);
        setUniformMatrix3f(mUniformG8, mG8);

        // The location must be fetched before setIntensity, which sends the value to it. Every
        // onInit resets the intensity to 4.0, replacing any value set earlier.
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        setIntensity(4.0f);
    }

    public float getIntensity() {
        return mIntensity;
    }

    /**
     * Stores the value and passes it to setFloat using the location found in onInit.
     */
    public void setIntensity(float intensity) {
        mIntensity = intensity;
        setFloat(mIntensityLocation, intensity);
    }

}
