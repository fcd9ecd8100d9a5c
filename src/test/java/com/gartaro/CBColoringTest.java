/*
 * Checks CBColoring's colour maths on fixed inputs: Euclidean RGB distance and a Lab distance with
 * an optional white point, hue rotations for complementary and adjacent colours with a push toward
 * full saturation and brightness, and a dark-to-light run of shades. hsv converts results to
 * Android's HSV floats so they can be compared by hue, saturation and value within a tolerance.
 */
package com.gartaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CBColoring: colour distance, complementary and adjacent colours, shades. */
@RunWith(RobolectricTestRunner.class)
public class CBColoringTest {
    /**
     * Color.colorToHSV fills hue in degrees [0, 360) and saturation and value in [0, 1].
     */
    static float[] hsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv;
    }

    @Test
    public void colourDistanceInRgbAndInLabUnderAWhitePoint() {
        int darkRed = Color.rgb(200, 0, 0);
        assertEquals(0, CBColoring.getColorDistance(Color.RED, Color.RED, false, null), 0);
        // Only the red channel differs, by 255 - 200 = 55.
        assertEquals(55, CBColoring.getColorDistance(Color.RED, darkRed, false, null), 1e-9);
        // Red and blue differ by 255 in two channels: sqrt(255² + 255²) = 255·√2.
        assertEquals(Math.sqrt(2) * 255, CBColoring.getColorDistance(Color.RED, Color.BLUE, false, null), 1e-9);

        assertEquals(0, CBColoring.getColorDistance(Color.RED, Color.RED, true, null), 1e-9);
        // In Lab the darker red must still lie between zero and the red-to-blue distance.
        double nearer = CBColoring.getColorDistance(Color.RED, darkRed, true, null);
        assertTrue(nearer > 0 && nearer < CBColoring.getColorDistance(Color.RED, Color.BLUE, true, null));
        // white to black is 100 (L*) under D65, given or not, at either scale
        assertEquals(100, CBColoring.getColorDistance(Color.WHITE, Color.BLACK, true, null), 0.01);
        assertEquals(100, CBColoring.getColorDistance(Color.WHITE, Color.BLACK, true, new float[] {95.047f, 100f, 108.883f}), 0.01);
        // under illuminant A, sRGB white is no longer neutral
        assertTrue(CBColoring.getColorDistance(Color.WHITE, Color.BLACK, true, new float[] {1.0985f, 1f, 0.35585f}) > 110);
    }

    @Test
    public void complementaryAdjacentAndShades() {
        // Red's hue 0 turned 180 gives cyan, and ±30 around it gives hue 150 = rgb(0, 255, 128)
        // and hue 210 = rgb(0, 128, 255).
        int[] across = CBColoring.getComplementaryColors(Color.RED, 0, 30);
        assertArrayEquals(new int[] {Color.CYAN, Color.rgb(0, 255, 128), Color.rgb(0, 128, 255)}, across);
        int[] beside = CBColoring.getAdjacentColors(Color.RED, 0, 30);
        // Hues 0 - 30 and 0 + 30 are expected as 330 and 30, so a negative hue wraps around 360.
        assertArrayEquals(new float[] {330, 30}, new float[] {hsv(beside[0])[0], hsv(beside[1])[0]}, 0.5f);

        // sportyness pushes a muted colour toward full saturation and brightness
        int muted = Color.rgb(150, 100, 100);
        // With sportyness 0 the muted colour keeps saturation (150 - 100) / 150 = 1/3 and value
        // 150/255, and only its hue moves to 180.
        assertArrayEquals(new float[] {180, 1 / 3f, 150 / 255f}, hsv(CBColoring.getComplementaryColors(muted, 0, 0)[0]), 0.01f);
        assertArrayEquals(new float[] {180, 1, 1}, hsv(CBColoring.getComplementaryColors(muted, 100, 0)[0]), 0.01f);
        // Sportyness 50 moves halfway to full: saturation 1/3 + (1 - 1/3) / 2 = 2/3, value halfway
        // between 150/255 and 1; an offset of 180 puts the first adjacent hue at 180.
        assertArrayEquals(new float[] {180, 2 / 3f, (1 + 150 / 255f) / 2}, hsv(CBColoring.getAdjacentColors(muted, 50, 180)[0]), 0.01f);

        // dark to light, the colour itself in the middle
        assertArrayEquals(new int[] {Color.rgb(100, 50, 25), Color.rgb(200, 100, 50), Color.rgb(228, 178, 153)},
                CBColoring.getShadesOfColor(Color.rgb(200, 100, 50), 3));
        // For three shades of rgb(200, 100, 50) the expected first shade is half the colour and
        // the last is halfway to white, rounded up from .5: 200 + 55 / 2 = 227.5 → 228, 177.5 →
        // 178, 152.5 → 153. A count of 0 gives an empty array.
        assertEquals(0, CBColoring.getShadesOfColor(Color.RED, 0).length);
    }
}
