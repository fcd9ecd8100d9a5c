package com.gartaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CBHarmony: the colour under a touch, and the most common colours of its image. */
@RunWith(RobolectricTestRunner.class)
public class CBHarmonyTest {
    static final int GREEN1 = Color.rgb(0, 200, 0), GREEN2 = Color.rgb(4, 196, 8);

    /** 100 x 50: red left of x 50, blue to x 70, then columns of two near greens. */
    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 50; y++) {
                bitmap.setPixel(x, y, x < 50 ? Color.RED : x < 70 ? Color.BLUE : x % 2 == 0 ? GREEN1 : GREEN2);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void reportsTheColourUnderTouchesAndTheMostCommonColours() {
        final List<String> calls = new ArrayList<>();
        CBHarmony harmony = new CBHarmony(Robolectric.buildActivity(Activity.class).setup().get());
        harmony.setCBHarmonyListener(new CBHarmony.CBHarmonyListener() {
            public void touchStarted(Point pt, int color) { calls.add("started " + Integer.toHexString(color)); }
            public void touchMoved(Point pt, int color) { calls.add("moved " + Integer.toHexString(color)); }
            public void touchEnded(Point pt, int color) { calls.add("ended " + Integer.toHexString(color)); }
        });
        harmony.loadCompressedImage(png());
        // twice the image's size: view (x, y) is image (x / 2, y / 2)
        harmony.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        harmony.layout(0, 0, 200, 100);

        touch(harmony, MotionEvent.ACTION_DOWN, 40, 50);
        touch(harmony, MotionEvent.ACTION_MOVE, 120, 50);
        touch(harmony, MotionEvent.ACTION_MOVE, 220, 50); // image x 110: past the image, within 50 px
        touch(harmony, MotionEvent.ACTION_UP, 120, 50);
        touch(harmony, MotionEvent.ACTION_DOWN, 320, 50); // image x 160: out of range, after the gesture ended: no colour
        assertEquals(List.of("started ffff0000", "moved ff0000ff", "moved 0", "ended ff0000ff", "ended 0"), calls);

        // the two greens count together (1500 pixels) ahead of blue (1000)
        assertArrayEquals(new int[] {Color.RED, Color.rgb(2, 198, 4), Color.BLUE}, harmony.getMostCommonColors(3));
        assertEquals(3, harmony.getMostCommonColors(10).length);
    }
}
