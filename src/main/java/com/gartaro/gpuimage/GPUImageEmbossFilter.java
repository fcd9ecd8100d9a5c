/*
 * Turns one intensity value into a 3x3 convolution kernel for the parent filter, and rebuilds it
 * in onInit so a value given at construction reaches the shader.
 */
package com.gartaro.gpuimage;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {
    private float mIntensity;

    public GPUImageEmbossFilter() {
        this(1.0f);
    }

    public GPUImageEmbossFilter(float intensity) {
        super();
        mIntensity = intensity;
    }

    @Override public void onInit() {
        super.onInit();
        setIntensity(mIntensity);
    }

    /**
     * With intensity 1 the kernel rows are -2,-1,0 / -1,1,1 / 0,1,2; the off-centre weights sum to
     * zero, so flat areas keep their value.
     */
    public void setIntensity(float intensity) {
        mIntensity = intensity;
        float[] convMatrix = new float[9];
        convMatrix[0] = -2.0f * intensity;
        convMatrix[1] = -intensity;
        convMatrix[2] = 0.0f;
        convMatrix[3] = -intensity;
        convMatrix[4] = 1.0f;
        convMatrix[5] = intensity;
        convMatrix[6] = 0.0f;
        convMatrix[7] = intensity;
        convMatrix[8] = 2.0f * intensity;
        setConvolutionKernel(convMatrix);
    }

    public float getIntensity() {
        return mIntensity;
    }
}
