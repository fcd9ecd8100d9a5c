package com.gartaro.gpuimage;

/**
 * The served GPUImage filter group under the name the code here uses.
 */
public class GPUImageFilterGroup extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup {
}
