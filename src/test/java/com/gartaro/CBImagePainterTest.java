/*
 * Exercises CBImagePainter as a view on images built in memory. painter creates one in a
 * Robolectric Activity with a listener that counts history changes and lets the allow field veto
 * tools, loads a 40 x 30 two-tone PNG, and lays the view out at 80 x 60, so each image pixel
 * covers two by two view pixels. stroke and touch turn image coordinates into touch events, px
 * reads the rendered bitmap, and shaded predicts a painted pixel by scaling the paint colour by
 * the surface brightness. The tests cover loading, brush, eraser, fill, rectangle, layers,
 * history, user data, project save and load, and the licence check.
 */
package com.gartaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** CBImagePainter as other programs use it, over the native image painter, on images made here. */
@RunWith(RobolectricTestRunner.class)
public class CBImagePainterTest {
    /**
     * DARK and LIGHT have channels 64 and 192, which average 128. GREY is 128 itself, so paint on
     * an all-GREY image is expected at factor 1, exactly its own colour.
     */
    static final int DARK = 0xFF404040, LIGHT = 0xFFC0C0C0, GREY = 0xFF808080;
    static final int RED = 0xFFC83C28, BLUE = 0xFF2850A0, GREEN = 0xFF30A050;
    /**
     * Returned by shouldStartTool; a test sets it false to veto a stroke.
     */
    boolean allow = true;
    /**
     * JUnit makes a new instance for each test method, so this count of onHistoryChanged calls
     * starts at 0 in every test.
     */
    int historyChanges;

    /** A 40 x 30 image, columns 0..19 in left, 20..39 in right, as PNG or JPEG bytes. */
    static byte[] image(int left, int right, Bitmap.CompressFormat format) {
        // ARGB_8888 stores the colours exactly, and PNG keeps them exactly; the exact pixel
        // asserts rely on both.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                b.setPixel(x, y, x < 20 ? left : right);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is ignored for PNG, which is lossless.
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    /** A painter in an Activity, with a listener, the image loaded, laid out at twice its size. */
    CBImagePainter painter(int left, int right) {
        // setup() takes the activity through create, start and resume, so the view has a live
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CBImagePainter p = new CBImagePainter(activity);
        p.setCBImagePainterListener(new CBImagePainter.CBImagePainterListener() {
            public void onHistoryChanged() { historyChanges++; }
            public void onStartedTool(int toolID) {}
            public void onFinishedTool(int toolID) {}
            public boolean shouldStartTool(int toolID) { return allow; }
            public String getCBLicenseKey() { return "KEY"; }
        });
        // A left colour of 0 yields a painter with no image loaded, which is used as the target
        // for loading a saved project.
        if (left != 0) {
            p.loadCompressedImage(image(left, right, Bitmap.CompressFormat.PNG));
            // An exact 80 x 60 measure and layout, twice the image size, fixes the view-to-image
            // scale at 2 for touch.
            p.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
            p.layout(0, 0, 80, 60);
        }
        // Every painter starts with red paint and brush size 5, the smallest size the painter
        // accepts.
        p.setPaintColor(RED);
        p.setBrushSize(5);
        return p;
    }

    /** A touch through the given image points (x, y pairs): down, moves, up. */
    static void stroke(CBImagePainter p, int... xy) {
        // xy holds x, y pairs: the first pair is DOWN and the rest are MOVEs, then UP repeats the
        // last pair. At least one pair is needed, because the UP reads xy[length - 2].
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(p, action, xy[i], xy[i + 1]);
        }
        touch(p, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    static void touch(CBImagePainter p, int action, int x, int y) {
        // 2x + 1 puts the touch inside the 2 x 2 view block of image pixel x, so halving lands on
        // x with room for rounding: image 10 → view 21 → 10.5 → pixel 10.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 2 * x + 1, 2 * y + 1, 0);
        p.dispatchTouchEvent(e);
        // The event is not used after dispatch, so it goes back to MotionEvent's pool.
        e.recycle();
    }

    static int px(CBImagePainter p, int x, int y) {
        return p.getImageBitmap().getPixel(x, y);
    }

    /** c's channels times f, as the render keeps the image's light and shade. */
    static int shaded(int c, double f) {
        // Each channel is shifted to the low byte and scaled by ch. For example, shaded(RED, 0.5)
        // gives 200 → 100, 60 → 30, 40 → 20, which is 0xFF641E14.
        return 0xFF000000 | ch(c >> 16, f) << 16 | ch(c >> 8, f) << 8 | ch(c, f);
    }

    static int ch(int c, double f) {
        // The result is capped at 255: factor 1.5 on red 200 gives 300, which is stored as 255.
        return (int) Math.min(255, Math.round((c & 0xFF) * f));
    }

    @Test
    public void loadsImagesFromBytesTurnedByOrientationAndFromPngAsset() throws Exception {
        CBImagePainter p = painter(DARK, LIGHT);
        // Rendered size equals the image's 40 x 30, and a fresh load has exactly one layer.
        assertEquals(40, p.getRenderedWidth());
        assertEquals(30, p.getRenderedHeight());
        assertEquals(1, p.numLayers());
        assertEquals(DARK, px(p, 5, 5));
        assertEquals(LIGHT, px(p, 35, 5));

        // EXIF 6: a quarter turn clockwise, so the left half becomes the top
        p.loadCompressedImage(image(DARK, LIGHT, Bitmap.CompressFormat.PNG), ExifInterface.ORIENTATION_ROTATE_90);
        // The quarter turn swaps width and height to 30 x 40.
        assertEquals(30, p.getRenderedWidth());
        assertEquals(40, p.getRenderedHeight());
        // Rows 0..19 of the turned image come from the dark half and rows 20..39 from the light
        // half.
        assertEquals(DARK, px(p, 15, 5));
        assertEquals(LIGHT, px(p, 15, 35));

        // the asset's copy in the files folder, half transparent; ignoreAlpha makes it opaque
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        b.eraseColor(0x80123456);
        // The file is written directly into the files folder under the name that loadPNGAsset is
        // then given.
        File copy = new File(p.getContext().getFilesDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        p.loadPNGAsset("wall.png", true);
        assertEquals(8, p.getRenderedWidth());
        assertEquals(6, p.getRenderedHeight());
        // The RGB 123456 is kept while the alpha becomes FF.
        assertEquals(0xFF123456, px(p, 3, 3));
    }

    @Test
    public void brushStrokePaintsKeepingLightAndShadeAndEraserTakesItBack() {
        CBImagePainter p = painter(DARK, LIGHT);
        // A horizontal stroke along row 15 from x 10 to 30 crosses the border between the halves
        // at column 20.
        stroke(p, 10, 15, 20, 15, 30, 15);
        // mean luma 128: the dark half shows the colour at half, the light half at one and a half
        assertEquals(shaded(RED, 0.5), px(p, 10, 15));
        assertEquals(shaded(RED, 1.5), px(p, 30, 15));
        // Row 19 is 4 rows from the stroke and is painted, while row 21 is 6 rows away and is not,
        // which fits a size-5 brush.
        assertEquals(shaded(RED, 0.5), px(p, 15, 19));
        assertEquals(DARK, px(p, 15, 21));
        // Painting must have reported at least one history change and left paint in layer 0's
        // mask.
        assertTrue(historyChanges > 0);
        assertTrue(p.isMaskUtilized(0));

        p.setToolMode(CBImagePainter.PAINT_TOOL_ERASER);
        // The eraser over the same path removes all the paint, so the mask is empty again.
        stroke(p, 10, 15, 30, 15);
        assertEquals(DARK, px(p, 10, 15));
        assertEquals(LIGHT, px(p, 30, 15));
        assertFalse(p.isMaskUtilized(0));

        // a cancelled stroke is undone
        p.setToolMode(CBImagePainter.PAINT_TOOL_PAINT);
        touch(p, MotionEvent.ACTION_DOWN, 10, 15);
        touch(p, MotionEvent.ACTION_MOVE, 30, 15);
        touch(p, MotionEvent.ACTION_CANCEL, 30, 15);
        // Both ends of the cancelled stroke are back to the original greys.
        assertEquals(DARK, px(p, 10, 15));
        assertEquals(LIGHT, px(p, 30, 15));
    }

    @Test
    public void fillTapFillAndSmartBrushKeepToLikeColours() {
        CBImagePainter p = painter(DARK, LIGHT);
        p.setToolMode(CBImagePainter.PAINT_TOOL_FILL);
        // A single-point stroke is a tap, and the fill spreads over the connected dark half to its
        // corner (19, 29) but not into the light half.
        stroke(p, 5, 5);
        assertEquals(shaded(RED, 0.5), px(p, 19, 29));
        assertEquals(LIGHT, px(p, 20, 0));

        p.setToolMode(CBImagePainter.PAINT_TOOL_PAINT);
        p.setPaintColor(BLUE);
        // With tap fill enabled, a tap of the paint tool fills the light half blue and leaves the
        // red dark half as it was.
        p.setBrushTapFillEnabled(true);
        stroke(p, 30, 10);
        assertEquals(shaded(BLUE, 1.5), px(p, 39, 29));
        assertEquals(shaded(RED, 0.5), px(p, 0, 0));

        // Clearing layer 0 first means the smart brush starts on unpainted greys.
        p.clearMaskAtIndex(0);
        p.setBrushTapFillEnabled(false);
        p.setSmartBrushEnabled(true);
        // Starting in the light half and dragging into the dark one, the smart brush paints only
        // pixels like the starting colour: (25, 15) turns blue and (10, 15) stays dark.
        stroke(p, 30, 15, 10, 15);
        assertEquals(shaded(BLUE, 1.5), px(p, 25, 15));
        assertEquals(DARK, px(p, 10, 15));
    }

    @Test
    public void listenersVetoStopsTheStroke() {
        CBImagePainter p = painter(GREY, GREY);
        allow = false;
        // With shouldStartTool returning false, the stroke changes no pixel and triggers no
        // history change.
        stroke(p, 10, 15, 30, 15);
        assertEquals(GREY, px(p, 20, 15));
        assertEquals(0, historyChanges);
        allow = true;
        stroke(p, 10, 15, 30, 15);
        // On the all-GREY image the paint shows at factor 1, so plain RED is expected.
        assertEquals(RED, px(p, 20, 15));
    }

    @Test
    public void paintsAndCommitsARectangleWithNoListener() {
        CBImagePainter p = painter(GREY, GREY);
        // _listener is reachable from the same package; with it null, the stroke must still paint
        // and the rectangle must still commit.
        p._listener = null;
        stroke(p, 10, 5, 30, 5);
        assertEquals(RED, px(p, 20, 5));
        p.setToolMode(CBImagePainter.PAINT_TOOL_RECTANGLE);
        // A DOWN with the rectangle tool places a default rectangle, and commitChanges paints it.
        touch(p, MotionEvent.ACTION_DOWN, 20, 15);
        p.commitChanges();
        assertEquals(RED, px(p, 20, 15));
    }

    @Test
    public void brushSizesOutside5To40AreIgnored() {
        CBImagePainter p = painter(GREY, GREY);
        // 4 and 41 are both rejected, so the size stays 5.
        p.setBrushSize(4);
        p.setBrushSize(41);
        assertEquals(5, p.getBrushSize());
        stroke(p, 5, 10, 35, 10);
        // A size-5 stroke on row 10 reaches row 15 but not row 16.
        assertEquals(RED, px(p, 20, 15));
        assertEquals(GREY, px(p, 20, 16));
        // 40 is accepted, so the upper bound is inclusive.
        p.setBrushSize(40);
        assertEquals(40, p.getBrushSize());
    }

    @Test
    public void rectanglesPolygonIsPaintedOnCommitAndCornersSnapToEdges() {
        CBImagePainter p = painter(DARK, LIGHT);
        p.setToolMode(CBImagePainter.PAINT_TOOL_RECTANGLE);
        touch(p, MotionEvent.ACTION_DOWN, 20, 15);
        // the default rectangle: corners 10,8 and 30,22
        assertEquals(LIGHT, px(p, 20, 15));
        p.commitChanges();
        // The corner 10,8 is inside the rectangle and 30,22 is just outside: (29, 21) is painted,
        // while (30, 22) and (9, 15) are not.
        assertEquals(shaded(RED, 0.5), px(p, 10, 8));
        assertEquals(shaded(RED, 1.5), px(p, 29, 21));
        assertEquals(LIGHT, px(p, 30, 22));
        assertEquals(DARK, px(p, 9, 15));
        // The commit adds a history step.
        assertTrue(p.canStepBackward());

        // a corner dragged to 30,28 snaps to the nearest strong edge, the halves' border
        p.setRectSnapToEnabled(true);
        // The first DOWN places the rectangle again, and the DOWN at 11,9 lands next to its 10,8
        // corner, which is point 0 of _rectangleToolPoints.
        touch(p, MotionEvent.ACTION_DOWN, 20, 15);
        touch(p, MotionEvent.ACTION_DOWN, 11, 9);
        touch(p, MotionEvent.ACTION_MOVE, 30, 28);
        // Only x moves to 20, the first light column; y keeps 28, since the image has no
        // horizontal edge.
        assertEquals(new Point(20, 28), p._rectangleToolPoints.get(0));
    }

    @Test
    public void recolourAllRecoloursTheEditLayer() {
        CBImagePainter p = painter(GREY, GREY);
        stroke(p, 10, 15, 30, 15);
        // With true, paint already on the edit layer is recoloured, and layer 0's stored colour
        // becomes BLUE.
        p.setPaintColor(BLUE, true);
        assertEquals(BLUE, px(p, 20, 15));
        assertEquals(BLUE, p.getPaintColorAtIndex(0));
        // Without the flag, only later strokes use GREEN, and the earlier paint stays blue.
        p.setPaintColor(GREEN);
        stroke(p, 10, 5, 30, 5);
        assertEquals(BLUE, px(p, 20, 15));
        assertEquals(GREEN, px(p, 20, 5));
    }

    @Test
    public void layersUpToSixRemoveAndClear() {
        CBImagePainter p = painter(GREY, GREY);
        // Five appends on top of the base layer make six, and the next append fails.
        for (int i = 0; i < 5; i++)
            assertTrue(p.appendNewLayer());
        assertFalse(p.appendNewLayer());
        assertEquals(6, p.numLayers());

        // Red paint goes on layer 2 and blue on layer 3, and the commit keeps both.
        p.setEditLayerIndex(2);
        stroke(p, 10, 15, 30, 15);
        p.setEditLayerIndex(3);
        p.setPaintColor(BLUE);
        stroke(p, 10, 5, 30, 5);
        p.commitChanges(); // removing a layer drops uncommitted changes
        assertTrue(p.isMaskUtilized(2));
        assertTrue(p.hasMadeChangesInMaskAtIndex(3));
        assertFalse(p.isMaskUtilized(1));

        // Removing layer 1 moves the layers above it down one: the blue layer, formerly 3, becomes
        // 2, and the edit index follows it.
        assertTrue(p.removeLayerAtIndex(1));
        // With five layers the indices are now 0..4, so 5 is out of range.
        assertFalse(p.removeLayerAtIndex(5));
        assertEquals(5, p.numLayers());
        assertEquals(2, p.editLayerIndex());
        assertEquals(BLUE, p.getPaintColorAtIndex(2));
        assertEquals(BLUE, px(p, 20, 5));

        // Index 1 now holds the red layer, so clearing it restores grey on row 15 while blue stays
        // on row 5.
        assertTrue(p.clearMaskAtIndex(1));
        assertEquals(GREY, px(p, 20, 15));
        assertEquals(BLUE, px(p, 20, 5));
        assertFalse(p.isMaskUtilized(1));
    }

    @Test
    public void layerSettingsAndLightingReadBackAndTransparencyShows() {
        CBImagePainter p = painter(GREY, GREY);
        p.appendNewLayer();
        p.setSheenAtIndex(CBEnums.Sheen.SheenGloss, 1, true);
        p.setFinishAtIndex(CBEnums.Finish.FinishSuede, 1, true);
        p.setTransparencyAtIndex(CBEnums.Transparency.TransparencyTransparent, 1, true);
        p.setSimulatedLighting(CBEnums.LightingType.LightingTypeLEDWarm, true);
        assertEquals(CBEnums.Sheen.SheenGloss, p.getSheenAtIndex(1));
        assertEquals(CBEnums.Finish.FinishSuede, p.getFinishAtIndex(1));
        assertEquals(CBEnums.Transparency.TransparencyTransparent, p.getTransparencyAtIndex(1));
        // Layer 0 keeps its defaults, matte sheen and no transparency, while layer 1 changes.
        assertEquals(CBEnums.Sheen.SheenMatte, p.getSheenAtIndex(0));
        assertEquals(CBEnums.Transparency.TransparencyNone, p.getTransparency());
        assertEquals(CBEnums.LightingType.LightingTypeLEDWarm, p.getSimulatedLighting());

        // Transparent lets 25 % of the paint through
        p.setEditLayerIndex(1);
        stroke(p, 10, 15, 30, 15);
        // Each channel moves a quarter of the way from grey 128 toward the paint: red 128 +
        // round(72 · 0.25) = 146, green 128 + round(-68 · 0.25) = 111, blue 128 + round(-88 ·
        // 0.25) = 106.
        int r = 0x80 + Math.round((0xC8 - 0x80) * 0.25f), g = 0x80 + Math.round((0x3C - 0x80) * 0.25f),
                b = 0x80 + Math.round((0x28 - 0x80) * 0.25f);
        assertEquals(0xFF000000 | r << 16 | g << 8 | b, px(p, 20, 15));
    }

    @Test
    public void commitDecommitStepBackwardAndHistoryLimit() {
        CBImagePainter p = painter(GREY, GREY);
        stroke(p, 10, 5, 30, 5);
        // The uncommitted stroke counts as changes to commit, and commitChanges clears that state.
        assertTrue(p.hasChangesToCommit());
        p.commitChanges();
        assertFalse(p.hasChangesToCommit());
        stroke(p, 10, 25, 30, 25);
        // decommitChanges drops only the uncommitted row-25 stroke and keeps the committed row-5
        // stroke.
        p.decommitChanges();
        assertEquals(GREY, px(p, 20, 25));
        assertEquals(RED, px(p, 20, 5));
        // Stepping back undoes the committed stroke, which leaves nothing more to undo.
        p.stepBackward();
        assertEquals(GREY, px(p, 20, 5));
        assertFalse(p.canStepBackward());

        // The history keeps two steps: after commits on rows 5, 15 and 25, two steps back undo
        // rows 25 and 15, and row 5 can no longer be undone.
        p.setMaxHistorySize(2);
        for (int y = 5; y <= 25; y += 10) {
            stroke(p, 10, y, 30, y);
            p.commitChanges();
        }
        p.stepBackward();
        p.stepBackward();
        assertFalse(p.canStepBackward());
        assertEquals(RED, px(p, 20, 5));
        assertEquals(GREY, px(p, 20, 15));
    }

    @Test
    public void imageAndLayerUserData() {
        CBImagePainter p = painter(GREY, GREY);
        Map<String, String> data = new HashMap<>();
        data.put("room", "kitchen");
        data.put("wall", "north");
        p.setImageUserData(data);
        // The maps must come back equal, for both the image and layer 0.
        assertEquals(data, p.getImageUserData());
        p.setLayerUserData(data, 0);
        assertEquals(data, p.getLayerUserData(0));
        // Layer 1 does not exist, and asking for its data gives null.
        assertNull(p.getLayerUserData(1));
    }

    @Test
    public void savedProjectLoadsIntoANewPainterAndClonesToANewId() {
        CBImagePainter p = painter(DARK, LIGHT);
        stroke(p, 10, 15, 30, 15);
        p.commitChanges(); // appending a layer drops uncommitted changes
        p.appendNewLayer();
        p.setEditLayerIndex(1);
        p.setPaintColor(BLUE);
        stroke(p, 10, 5, 30, 5);
        p.setSheenAtIndex(CBEnums.Sheen.SheenSatin, 1, false);
        p.setSimulatedLighting(CBEnums.LightingType.LightingTypeDaylight, false);
        Map<String, String> data = new HashMap<>();
        // The value holds a tab, a backslash followed by n, and a real newline, and "empty" is an
        // empty string; after loading, the data must come back unchanged.
        data.put("name", "a\tb\\n\nc");
        data.put("empty", "");
        p.setImageUserData(data);
        p.setLayerUserData(data, 1);
        File dir = new File(p.getContext().getFilesDir(), "projects");
        String id = p.getProjectID();
        p.saveProjectToDirectory(dir.getPath());
        // The preview and thumbnail paths are derived from the project folder dir/id by the static
        // helpers.
        assertTrue(new File(CBImagePainter.getPreviewPath(dir + "/" + id)).isFile());
        assertTrue(new File(CBImagePainter.getThumbnailPath(dir + "/" + id)).isFile());

        CBImagePainter q = painter(0, 0);
        // An unknown project id loads nothing and returns false.
        assertFalse(q.loadProjectFromDirectory(dir.getPath(), "none"));
        assertTrue(q.loadProjectFromDirectory(dir.getPath(), id));
        assertEquals(id, q.getProjectID());
        // sameAs compares the two rendered images pixel by pixel.
        assertTrue(p.getImageBitmap().sameAs(q.getImageBitmap()));
        assertEquals(2, q.numLayers());
        assertArrayEquals(new int[] { RED, BLUE }, new int[] { q.getPaintColorAtIndex(0), q.getPaintColorAtIndex(1) });
        assertEquals(CBEnums.Sheen.SheenSatin, q.getSheenAtIndex(1));
        assertEquals(CBEnums.LightingType.LightingTypeDaylight, q.getSimulatedLighting());
        assertEquals(data, q.getImageUserData());
        assertEquals(data, q.getLayerUserData(1));
        // A layer that exists but was given no data loads as an empty map, unlike the null for a
        // missing layer.
        assertEquals(new HashMap<String, String>(), q.getLayerUserData(0));

        // cloneProject returns a new id and makes it current, so the next save goes to a separate
        // folder that p can load.
        String clone = q.cloneProject();
        assertNotEquals(id, clone);
        assertEquals(clone, q.getProjectID());
        q.saveProjectToDirectory(dir.getPath());
        assertTrue(p.loadProjectFromDirectory(dir.getPath(), clone));
        assertEquals(clone, p.getProjectID());
    }

    @Test
    public void licenceIsRefused() {
        CBImagePainter p = painter(GREY, GREY);
        // The key the listener returns is not accepted: _isLicensed stays false, and the first
        // message under the painter's log tag reports it.
        assertFalse(p._isLicensed);
        assertTrue(ShadowLog.getLogsForTag("Cambrian").get(0).msg.endsWith("Invalid License Key"));
    }
}
