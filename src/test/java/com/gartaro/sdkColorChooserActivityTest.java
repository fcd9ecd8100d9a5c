/*
 * Runs the plug-in's findColor action through a Page, starts the colour finder activity it asks
 * for, then lays out the finder's first view at a fixed size and taps it. A found colour reaches
 * the page as a colorFound event script and the finder finishes; a missing image leaves it open
 * with no script. JUnit builds a new instance per test, so each test gets a fresh Page whose
 * scripts start empty.
 */
package com.gartaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalraren.mobile.durostickcolors.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The colour finder, opened by the plug-in's findColor: the colour under a touch goes to the page. */
@RunWith(RobolectricTestRunner.class)
public class sdkColorChooserActivityTest {
    final Page page = new Page();

    /** Opens the finder as findColor does; taps at view (x, 10) of its 200 x 100 image view. */
    Activity findColorAndTap(String imagePath, int x) {
        // The arguments go as a JSON array holding the one image path.
        page.exec("findColor", "[\"" + imagePath + "\"]");
        // Builds the finder from the intent that findColor started, so it sees that intent's
        // extras.
        Activity finder = Robolectric.buildActivity(sdkColorChooserActivity.class,
                shadowOf(page.activity.getApplication()).getNextStartedActivity()).setup().get();
        // The first child of the content view is the image view that takes the touches.
        View harmony = ((ViewGroup) finder.findViewById(android.R.id.content)).getChildAt(0);
        harmony.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // A fixed 200 x 100 layout lets taps land at known places: x = 50 is in the left half of
        // the view and x = 150 in the right.
        harmony.layout(0, 0, 200, 100);
        // A down and an up at the same point make one tap.
        harmony.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        harmony.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        // Runs pending work before the caller checks isFinishing and the page's scripts.
        Page.idle();
        return finder;
    }

    @Test
    public void reportsTheColourTouchedAndCloses() throws IOException {
        // red on the left half, blue on the right
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                // The left ten columns are red and the right ten blue, matching the left and right
                // halves of the view.
                bitmap.setPixel(x, y, x < 10 ? Color.RED : Color.BLUE);
            }
        }
        File image = new File(page.activity.getFilesDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The path is accepted both with a file: prefix and bare.
        assertTrue(findColorAndTap("file:" + image.getPath(), 50).isFinishing());
        assertTrue(findColorAndTap(image.getPath(), 150).isFinishing());
        // One event per tap, in tap order, with each channel from 0 to 255.
        assertEquals(List.of("dispatchEvent(new CustomEvent('colorFound', { 'detail': { 'r': 255, 'g': 0, 'b': 0 } }))",
                "dispatchEvent(new CustomEvent('colorFound', { 'detail': { 'r': 0, 'g': 0, 'b': 255 } }))"), page.scripts);
    }

    @Test
    public void noImageFileLeavesTheScreenOpenAndQuiet() {
        // With no image to read, the tap yields no colour.
        Activity finder = findColorAndTap("file:/no/such/image.png", 50);
        assertFalse(finder.isFinishing());
        assertTrue(page.scripts.isEmpty());
    }
}
