/*
 * Runs the photo screen as the plug-in opens it. Each test makes the page call through Page,
 * builds sdkImageActivity from the intent that call started, and takes its painter view. The photo
 * is a 160 x 120 grey PNG, and two colours, red and blue at 200 each, fill the slots. Strokes are
 * made with touch events in view coordinates, and results are read from the centre pixel of the
 * painter's bitmap and from the scripts Page records.
 */
package com.dalraren.mobile.durostickcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.gartaro.CBImagePainter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo screen, started as the plug-in starts it, painted by touch and through its buttons. */
@RunWith(RobolectricTestRunner.class)
public class SdkImageActivityTest {
    /**
     * RED and BLUE are the two COLORS entries as opaque ARGB: r 200 is 0xC8 in the red byte, and b
     * 200 is 0xC8 in the blue byte.
     */
    static final int GREY = 0xFF808080, RED = 0xFFC80000, BLUE = 0xFF0000C8;
    static final String COLORS = "{\"color1\":{\"name\":\"Red\",\"r\":\"200\",\"g\":\"0\",\"b\":\"0\"},"
            + "\"color2\":{\"name\":\"Blue\",\"r\":\"0\",\"g\":\"0\",\"b\":\"200\"}}";

    final Application app = RuntimeEnvironment.getApplication();
    final Page page = new Page();
    sdkImageActivity screen;
    CBImagePainter painter;

    /** The page's call, then the screen built from the intent it started. */
    void open(String action, String args) {
        page.exec(action, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(sdkImageActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume. Idling then runs whatever the
        // screen posted to the main thread before the painter is read.
        screen = Robolectric.buildActivity(sdkImageActivity.class, intent).setup().get();
        Page.idle();
        painter = screen.findViewById(R.id.paint_image_view);
    }

    void openPhoto() throws Exception {
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(GREY);
        File photo = new File(app.getCacheDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open("loadImage", "[\"file:" + photo + "\"," + COLORS + "]");
    }

    /** A stroke across the image's middle row, from x 40 to 120, in view coordinates. */
    void stroke() {
        float[] from = { 40, 60 }, to = { 120, 60 };
        // The painter shows the bitmap scaled, so image points are mapped through its image
        // matrix. The stroke passes over the centre pixel (80, 60).
        painter.getImageMatrix().mapPoints(from);
        painter.getImageMatrix().mapPoints(to);
        touch(MotionEvent.ACTION_DOWN, from);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    void touch(int action, float[] at) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, at[0], at[1], 0);
        painter.dispatchTouchEvent(e);
        e.recycle();
    }

    int centre() {
        return painter.getImageBitmap().getPixel(80, 60);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        Page.idle();
    }

    /** Each tool button shows whole on the screen: wider than 0 and inside its width. */
    static void assertToolButtonsFit(Activity screen, int... ids) {
        // The decor view's width is the window's, so a button is whole when its left edge is at 0
        // or more and its right edge is at most that width.
        int width = screen.getWindow().getDecorView().getWidth();
        for (int id : ids) {
            View button = screen.findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            assertTrue(button.getWidth() > 0 && at[0] >= 0 && at[0] + button.getWidth() <= width);
        }
    }

    String lastScript() {
        return page.scripts.get(page.scripts.size() - 1);
    }

    @Test
    public void paintsByTouchWithTheButtonsAndColourSlots() throws Exception {
        // A 360 x 640 dp screen, so all six buttons must fit in a narrow width.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        openPhoto();
        assertToolButtonsFit(screen, R.id.paint_close_btn, R.id.paint_undo_btn, R.id.paint_paintbrush_btn,
                R.id.paint_eraser_btn, R.id.paint_add_color_btn, R.id.paint_save_btn);
        assertTrue(page.scripts.contains("dispatchEvent(new CustomEvent('visualizerLoaded'))"));
        assertEquals(160, painter.getRenderedWidth());
        assertEquals(GREY, centre());
        // Two colours were given, so slots 1 and 2 show and slot 3 is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frameLayout_color_2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.frameLayout_color_3).getVisibility());
        assertEquals("Red", ((Button) screen.findViewById(R.id.color_1_btn)).getText().toString());

        // the last colour given is the edit layer's
        stroke();
        assertEquals(BLUE, centre());
        click(R.id.paint_eraser_btn);
        stroke();
        assertEquals(GREY, centre());
        click(R.id.paint_paintbrush_btn);
        stroke();
        assertEquals(BLUE, centre());
        // Undo steps back one stroke at a time. The first undo removes the last blue stroke and
        // leaves the erased grey. The second removes the eraser stroke and brings back the first
        // blue one.
        click(R.id.paint_undo_btn);
        assertEquals(GREY, centre());
        click(R.id.paint_undo_btn);
        assertEquals(BLUE, centre());

        click(R.id.color_1_btn);
        assertEquals(1, painter.editLayerIndex());
        assertEquals(RED, painter.getPaintColor());
        // A second tap on the already selected slot asks the page for a colour for slot 1. It also
        // brings the existing MainActivity back to the front instead of starting a new one.
        click(R.id.color_1_btn);
        assertEquals("dispatchEvent(new CustomEvent('waitingForColor', { 'detail': 1 }))", lastScript());
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // the page's colour fills slot 1; a tap on slot 2 then selects its layer
        page.exec("setPaintColor", "[\"Green\",0,200,0]");
        // The colour arrives as a new intent for the running screen, delivered here by hand.
        screen.onNewIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("Green", ((Button) screen.findViewById(R.id.color_1_btn)).getText().toString());
        click(R.id.color_2_btn);
        assertEquals(2, painter.editLayerIndex());
        assertEquals(BLUE, painter.getPaintColor());
    }

    @Test
    public void savesReopensTheProjectAndCloses() throws Exception {
        openPhoto();
        stroke();
        click(R.id.paint_save_btn);
        String id = painter.getProjectID();
        assertEquals("dispatchEvent(new CustomEvent('saveProject', { 'detail': { 'projectId':'" + id
                + "', 'preview': 'Pictures/visualizer/" + id + "/preview-hd.jpg'} }))", lastScript());
        // preview-hd.jpg is written under Pictures/visualizer/<id> in the app's data folder, the
        // parent of files, which is the same path the event reports relative to it. preview.png
        // goes in the project's own save folder.
        assertTrue(new File(app.getFilesDir().getParentFile(), "Pictures/visualizer/" + id + "/preview-hd.jpg").isFile());
        assertTrue(new File(sdkImageActivity.projectSaveDirPath(id), "preview.png").isFile());
        click(R.id.paint_close_btn);
        assertEquals("dispatchEvent(new CustomEvent('visualizerClosed', { 'detail': {} }))", lastScript());
        assertTrue(screen.isFinishing());

        // Reopening by id restores the saved stroke, so the centre is blue again without painting.
        open("loadProject", "[\"" + id + "\"," + COLORS + "]");
        assertEquals(id, painter.getProjectID());
        assertEquals(BLUE, centre());

        // a project whose folder is gone opens with no image, and there is nothing to save
        open("loadProject", "[\"gone\"," + COLORS + "]");
        page.scripts.clear();
        click(R.id.paint_save_btn);
        assertTrue(page.scripts.isEmpty());
    }
}
