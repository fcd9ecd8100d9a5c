/*
 * Static helpers for images and the display. They read image bounds, decode bitmaps from byte
 * arrays, files and content URIs (optionally downsampled to a size limit), rotate bitmaps, measure
 * the screen in pixels and dp, resize views and probe the OpenGL ES version. The helpers share no
 * state. getReducedBitmap first reads the image size to choose a sample factor, then decodes again
 * with that factor.
 */
package com.gartaro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CBImageUtilities {
    /**
     * Reads the DATA column of the first row and closes the cursor even if reading throws. It
     * expects the query to return a cursor with at least one row.
     */
    public static String convertMediaUriToPath(Context context, Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        try {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * With inJustDecodeBounds set, only the header is read and no pixels are allocated. If the
     * data cannot be decoded, BitmapFactory reports -1 for the width.
     */
    public static Point getImageSize(byte[] imageData) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        return new Point(options.outWidth, options.outHeight);
    }

    public static Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Returns null when the resolver gives no stream or when opening or decoding throws.
     */
    public static Point getImageSize(Context context, Uri inputUri) {

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(inputUri);
            if (inputStream == null) {
                Log.d("TAG", "inputStream=null");
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            return new Point(options.outWidth, options.outHeight);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Uses integer division. A 4000x3000 image with maxSize 1024 gives 3, which BitmapFactory
     * rounds down to 2, decoding at 2000x1500. Images within maxSize give 0, which is raised to 1
     * for full size. maxSize must be positive.
     */
    private static int getSampleSize(Point imageSize, final int maxSize) {
        int sampleSize = Math.max(imageSize.x, imageSize.y) / maxSize;
        if (sampleSize == 0) sampleSize = 1;
        return sampleSize;
    }

    public static Bitmap getBitmap(Context context, Uri inputUri) {
        Log.d("TAG", "getBitmap");
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(inputUri);

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            return bitmap;
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.d("TAG", "getBitmap error="+ex.toString());
        }
        catch (IOException ex) {
            ex.printStackTrace();
            Log.d("TAG", "getBitmap error="+ex.toString());
        }

        return null;
    }

    /**
     * The stream is opened twice because the bounds pass uses up the first one. If the size cannot
     * be read, the image is decoded at full size. Any exception returns null.
     */
    public static Bitmap getReducedBitmap(Context context, Uri inputUri, final int maxSize) {

        try {
            Point imageSize = getImageSize(context, inputUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (imageSize != null) {
                Log.d("TAG", "imageSize x="+imageSize.x+" y="+imageSize.y);
                options.inSampleSize = getSampleSize(imageSize,maxSize);
            }
            InputStream inputStream = context.getContentResolver().openInputStream(inputUri);
            if (inputStream == null) {
                Log.d("TAG", "inputStream NULL");
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            return bitmap;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.d("TAG", "getReducedBitmap error="+ex.toString());
        }

        return null;
    }
    public static Bitmap getReducedBitmap(byte[] imageData, final int maxSize) {
        Log.d("TAG", "getReducedBitmap");
        // getImageSize(byte[]) never returns null. Data that cannot be decoded reports -1 by -1,
        // which gives a sample size of 1.
        Point imageSize = getImageSize(imageData);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (imageSize != null) {
            options.inSampleSize = getSampleSize(imageSize,maxSize);
        }

        Log.d("TAG", "IMAGE SIZE: " + imageData.length);

        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }

    /**
     * orientation is in degrees. For any non-zero value the input bitmap is recycled, so callers
     * must use only the returned bitmap.
     */
    public static Bitmap rotateImage(Bitmap image, int orientation) {
        if (image == null) {
            return null;
        }
        if (orientation == 0) {
            return image;
        }
        // Rotate the bitmap

        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // Create a new bitmap from the original using the matrix to transform
        // the result
        Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                image.getHeight(), matrix, true);
        image.recycle();
        System.gc();
        return rotatedImage;
    }

    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        // Display.getSize needs API 13. Older versions use the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }
        return size;
    }

    /**
     * Divides pixels by density to get dp. For example, 1080x1920 at density 3.0 gives 360 by 640,
     * so this returns 360 and getScreenLargestWidth returns 640.
     */
    public static float getScreenSmallestWidth() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        float dens = dm.density;
        float wi = (float) w / dens;
        float hi = (float) h / dens;
        return Math.min(wi, hi);
    }

    public static float getScreenLargestWidth() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        float dens = dm.density;
        float wi = (float) w / dens;
        float hi = (float) h / dens;
        return Math.max(wi, hi);
    }

    /**
     * The view must already have layout params, because they are changed in place.
     */
    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * For example, (0,0) to (3,4) gives 5.
     */
    public static double getEuclideanDistance(Point pt1, Point pt2) {
        return Math.sqrt(Math.pow((pt1.x - pt2.x),2) + Math.pow((pt1.y - pt2.y),2));
    }

    /**
     * Codes 10 to 13 add a reason to the message, and any other code logs only the base text. The
     * message goes only to the log.
     */
    public static void showLicenseError(int licenseError) {
        String message = "Unlicensed copy of API.";
        switch (licenseError) {
            case 13:
                message += " Invalid bundle for this license";
                break;
            case 12:
                message += " Invalid Key";
                break;
            case 10:
                message += " Trial period expired";
                break;
            case 11:
                message += " Invalid License Key";
                break;
        }
        Log.d("Cambrian", message);
    }

    public static double openGLVersion(Context context) {
        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
        // 16. So 0x30001 gives 3 + 1/10 = 3.1, and 0x20000 gives 2.0. The major mask covers only
        // bits 16 to 19.
        int glVersion = configurationInfo.reqGlEsVersion & 0x00FFFF;
        int glMajor  = (configurationInfo.reqGlEsVersion  & 0x00F0000) >> 16;
        return glMajor + glVersion / 10F;
    }

    public static boolean hasDMA(Context context) {
        double glVersion = openGLVersion(context);
        if (glVersion < 3.0) {
            return false;
        }

        // Needs a GL context that is current on the calling thread. The check binds buffer 0 to
        // the pixel unpack target and returns true only if glGetError then reports no error.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
        return GLES20.glGetError() == GLES20.GL_NO_ERROR;
    }

}
