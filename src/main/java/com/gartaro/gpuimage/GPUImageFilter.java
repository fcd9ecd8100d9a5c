package com.gartaro.gpuimage;

/**
 * GPUImage 2.1.0's class of that name, with the output and display sizes its subclasses here read.
 */
public class GPUImageFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter {
    protected int mOutputWidth;
    protected int mOutputHeight;
    protected int mDisplayWidth;
    protected int mDisplayHeight;

    public GPUImageFilter() {
        super();
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /**
     * The renderer passes the surface's size, which is the display's.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        mOutputWidth = width;
        mOutputHeight = height;
        mDisplayWidth = width;
        mDisplayHeight = height;
    }
}
