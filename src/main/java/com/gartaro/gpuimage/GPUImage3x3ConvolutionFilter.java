package com.gartaro.gpuimage;

/**
 * GPUImage 2.1.0's class of that name.
 */
public class GPUImage3x3ConvolutionFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter {
}
