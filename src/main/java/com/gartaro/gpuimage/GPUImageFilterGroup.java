package com.gartaro.gpuimage;

/**
 * GPUImage 2.1.0's class of that name.
 */
public class GPUImageFilterGroup extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup {
}
