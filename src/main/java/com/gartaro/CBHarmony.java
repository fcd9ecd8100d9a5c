/*
 * Shows an image through the CBImageView hooks and reports the colour under the user's finger.
 * Loading, rendering, sampling pixels and finding the most common colours are all passed to the
 * CB_Harmony object made in init. imageTouched turns each touch action into a touchStarted,
 * touchMoved or touchEnded call on the listener. Between events it keeps the last bitmap point and
 * its colour.
 */
package com.gartaro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

public class CBHarmony extends CBImageView {
    CB_Harmony _harmony;
    private CBHarmonyListener _delegate;
    private int lastColor;
    private Point lastPoint;

    private void init() {
        if (isInEditMode()) {
            setBackgroundColor(Color.GRAY);
        }
        _harmony = new CB_Harmony();
    }

    public CBHarmony(Context context) {
        super(context);
        init();
    }

    public CBHarmony(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CBHarmony(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public interface CBHarmonyListener {
        void touchStarted(Point pt, int color);
        void touchMoved(Point pt, int color);
        void touchEnded(Point pt, int color);
    }

    public void setCBHarmonyListener(CBHarmonyListener delegate) {
        _delegate = delegate;
    }

    @Override
    protected void loadBitmapData(byte[] bitmap, int orientation, int[] size) {
        // size is used for input and output. It arrives holding the input width and height and is
        // overwritten with the size CB_Harmony reports after loading.
        _harmony.loadImage(bitmap, size[0], size[1], orientation);
        size[0] = _harmony.getRenderedWidth();
        size[1] = _harmony.getRenderedHeight();
    }

    @Override
    protected void loadCompressedImage(byte[] bitmap, int byteCount, int[] outSize) {
        _harmony.loadCompressedImage(bitmap, byteCount);
        outSize[0] = _harmony.getRenderedWidth();
        outSize[1] = _harmony.getRenderedHeight();
    }

    public int[] getMostCommonColors(int numberOfColors) {
        return _harmony.getMostCommonColors(numberOfColors);
    }

    @Override
    protected ByteBuffer getRenderedImage() {
        _imageWidth = _harmony.getRenderedWidth();
        _imageHeight = _harmony.getRenderedHeight();
        // Uses four bytes per pixel, so a 100x50 render needs 20,000 bytes. renderedImage fills
        // the buffer's backing array.
        ByteBuffer data = ByteBuffer.allocate(_imageWidth * _imageHeight * 4);
        _harmony.renderedImage(data.array());
        return data;
    }

    @Override
    protected boolean canZoom() {
        return false;
    }

    @Override
    protected void outOfRangeTouched(Point screenPt, Point bitmapPt, int action) {
        // Reports the last sampled colour, which is 0 after a lift, and does not change the cache.
        if (_delegate != null) {
            _delegate.touchEnded(screenPt, lastColor);
        }
    }

    @Override
    protected boolean imageTouched(Point screenPt, Point bitmapPt, int action) {
        // The colour is looked up again only when the bitmap pixel differs from the last one, so
        // repeated events on the same pixel reuse lastColor.
        boolean newPoint = lastPoint == null || (lastPoint.x != bitmapPt.x || lastPoint.y != bitmapPt.y);
        int color = newPoint ? _harmony.getColorAtPoint(bitmapPt.x, bitmapPt.y) : lastColor;
        // A lift ends the gesture and clears the cache so the next touch samples again. A cancel
        // also reports touchEnded but keeps the cache.
        if (action == MotionEvent.ACTION_UP) {
            // Unlike outOfRangeTouched, this path has no null check, so a listener must be set
            // before touches reach the image.
            _delegate.touchEnded(screenPt, color);
            lastColor = 0;
            lastPoint = null;
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            _delegate.touchEnded(screenPt, color);
        } else if (action == MotionEvent.ACTION_DOWN) {
            _delegate.touchStarted(screenPt, color);
        } else if (action == MotionEvent.ACTION_MOVE) {
            _delegate.touchMoved(screenPt, color);
        }
        lastPoint = bitmapPt;
        lastColor = color;
        return true;
    }
}
