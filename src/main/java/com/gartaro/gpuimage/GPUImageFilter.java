package com.gartaro.gpuimage;

/**
 * The served GPUImage filter, with the sizes its subclasses here read kept as fields.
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
