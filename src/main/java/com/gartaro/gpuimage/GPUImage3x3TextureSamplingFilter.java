package com.gartaro.gpuimage;

/**
 * GPUImage 2.1.0's class of that name, with the constructor the code here uses.
 */
public class GPUImage3x3TextureSamplingFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter {
    public GPUImage3x3TextureSamplingFilter(String fragmentShader) {
        super(fragmentShader);
    }
}
