package com.gartaro.gpuimage;

/**
 * The served GPUImage 3x3 convolution filter under the name the code here uses.
 */
public class GPUImage3x3ConvolutionFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter {
}
