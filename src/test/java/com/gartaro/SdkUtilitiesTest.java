/*
 * Exercises SDK helpers the way their callers use them. It covers image decoding, downscaling and
 * rotation; licence error logging; and GL version and DMA checks against a shadowed
 * ActivityManager. It also covers media URI lookup through a provider registered for the media
 * authority, enum code lookups, and a repeating task that splits its work between a background
 * thread and the main looper.
 */
package com.gartaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

/** CBImageUtilities, CBEnums, CBRepeatingTask and CB_VideoPainterES3 as the SDK's callers use them. */
@RunWith(RobolectricTestRunner.class)
public class SdkUtilitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imagesSizesReducedAndRotated() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // getImageSize reports the encoded size as a Point, width first.
        assertEquals(new Point(400, 300), CBImageUtilities.getImageSize(png.toByteArray()));
        // The width 400 comes down to 100 and the height follows the same ratio, so 300 becomes
        // 75.
        Bitmap reduced = CBImageUtilities.getReducedBitmap(png.toByteArray(), 100);
        assertEquals(new Point(100, 75), new Point(reduced.getWidth(), reduced.getHeight()));

        // A zero rotation hands back the very same bitmap object.
        assertSame(reduced, CBImageUtilities.rotateImage(reduced, 0));
        Bitmap rotated = CBImageUtilities.rotateImage(reduced, 90);
        assertEquals(new Point(75, 100), new Point(rotated.getWidth(), rotated.getHeight()));
        // Rotating by 90 swaps width and height and recycles the source, so reduced must not be
        // drawn from here on.
        assertTrue(reduced.isRecycled());
        // Offsets of 3 and 4 give sqrt(9 + 16) = 5.
        assertEquals(5.0, CBImageUtilities.getEuclideanDistance(new Point(1, 2), new Point(4, 6)), 0);
    }

    @Test
    public void deviceLicenceAndMediaQueries() {
        // Codes 10 to 13 each add their own reason, while code 1 logs the bare message.
        for (int code : new int[] { 10, 11, 12, 13, 1 }) {
            CBImageUtilities.showLicenseError(code);
        }
        List<String> messages = new ArrayList<>();
        // Collects, in order, what was logged under the utility's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cambrian")) {
            messages.add(item.msg);
        }
        String u = "Unlicensed copy of API.";
        assertEquals(List.of(u + " Trial period expired", u + " Invalid License Key", u + " Invalid Key",
                u + " Invalid bundle for this license", u), messages);

        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in the high 16 bits and the minor version in the
        // low 16, so 0x30001 reads as 3.1.
        gl.reqGlEsVersion = 0x30001;
        shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        assertEquals(3.1, CBImageUtilities.openGLVersion(app), 1e-6);
        // hasDMA is true at 3.1 and false at 2.0.
        assertTrue(CBImageUtilities.hasDMA(app));
        // Changes the same ConfigurationInfo without setting it again; the reads that follow rely
        // on the shadow returning this object.
        gl.reqGlEsVersion = 0x20000;
        assertEquals(2.0, CBImageUtilities.openGLVersion(app), 0);
        assertFalse(CBImageUtilities.hasDMA(app));

        // Answers any query on the media authority with one row whose data path ends in the URI's
        // last segment.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[] { "_id", MediaStore.Images.Media.DATA });
                cursor.addRow(new Object[] { 7, "/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg" });
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // The path comes from the data column of the returned row: segment 7 gives
        // /sdcard/DCIM/7.jpg.
        assertEquals("/sdcard/DCIM/7.jpg", CBImageUtilities.convertMediaUriToPath(app, Uri.parse("content://media/external/images/media/7")));
    }

    @Test
    public void enumCodesRoundTripAndUnknownIsNull() {
        // For every constant, the code equals the ordinal, and looking that code up returns the
        // same constant.
        for (CBEnums.Sheen v : CBEnums.Sheen.values()) { assertSame(v, CBEnums.Sheen.valueByCode(v.ordinal())); assertEquals(v.ordinal(), v.getCode()); }
        for (CBEnums.Finish v : CBEnums.Finish.values()) { assertSame(v, CBEnums.Finish.valueByCode(v.ordinal())); assertEquals(v.ordinal(), v.getCode()); }
        for (CBEnums.Transparency v : CBEnums.Transparency.values()) { assertSame(v, CBEnums.Transparency.valueByCode(v.ordinal())); assertEquals(v.ordinal(), v.getCode()); }
        for (CBEnums.LightingType v : CBEnums.LightingType.values()) { assertSame(v, CBEnums.LightingType.valueByCode(v.ordinal())); assertEquals(v.ordinal(), v.getCode()); }
        // Codes with no constant give null rather than throwing: 18 is still a valid Finish code,
        // but 19 is not.
        assertEquals(CBEnums.Finish.FinishWetLook, CBEnums.Finish.valueByCode(18));
        assertNull(CBEnums.Sheen.valueByCode(6));
        assertNull(CBEnums.Finish.valueByCode(19));
        assertNull(CBEnums.Transparency.valueByCode(-1));
        assertNull(CBEnums.LightingType.valueByCode(9));
    }

    @Test
    public void repeatingTaskRunsInTheBackgroundAndHandsItsResultToTheMainThread() throws Exception {
        final Thread main = Thread.currentThread();
        final List<Object> seen = new ArrayList<>();
        CBRepeatingTask<String> task = new CBRepeatingTask<String>() {
            protected String ExecuteTask() { seen.add(Thread.currentThread() != main); return "done"; }
            protected void HandleTaskResult(String result) { seen.add(Thread.currentThread() == main); seen.add(result); }
        };
        // Set to -1 first, so the later check proves the task wrote a fresh duration.
        CBRepeatingTask.lastQueryDuration = -1;
        long before = System.currentTimeMillis();
        // Runs ExecuteTask off the main thread and hands its return value to HandleTaskResult on
        // the main looper.
        CBRepeatingTask.performTask(task);
        // Waits for the background part; the result handler stays queued on the main looper until
        // the idle call below.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The entries are the background thread, then the main thread, then the result that was
        // handed over.
        assertEquals("[true, true, done]", seen.toString());
        // lastQueryTime is a wall-clock time taken no earlier than the call.
        assertTrue(CBRepeatingTask.lastQueryTime >= before);
        assertTrue(CBRepeatingTask.lastQueryDuration >= 0);
    }

    @Test
    public void es3PainterIsAbsentAndLoadedOnce() {
        // The ES3 painter cannot load here, so initialize returns false but still marks itself
        // initialized, and a second call also returns false.
        assertFalse(CB_VideoPainterES3.initialize());
        assertTrue(CB_VideoPainterES3.isInitialized);
        assertFalse(CB_VideoPainterES3.initialize());
    }
}
