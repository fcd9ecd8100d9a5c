package com.gartaro.gpuimage;

/**
 * The served GPUImage 3x3 texture sampling filter under the name the code here uses.
 */
public class GPUImage3x3TextureSamplingFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter {
    public GPUImage3x3TextureSamplingFilter(String fragmentShader) {
        super(fragmentShader);
    }
}
