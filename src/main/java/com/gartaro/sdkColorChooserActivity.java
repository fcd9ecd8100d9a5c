/*
 * Lets the user pick a colour from a photo. A CBHarmony view fills the screen and is loaded with
 * the image file named by the IMAGE_PATH extra. When a touch ends, the colour it reports is sent
 * to the Cordova page as a colorFound event with r, g and b, and the screen then closes.
 */
package com.gartaro;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;

import com.dalraren.mobile.durostick.plugin.Visualizer;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The colour finder: shows the image at IMAGE_PATH and reports the colour under the user's touch
 * to the page (colorFound), then closes.
 */
public class sdkColorChooserActivity extends Activity implements CBHarmony.CBHarmonyListener {
    private CBHarmony harmony;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        harmony = new CBHarmony(this);
        harmony.setCBHarmonyListener(this);
        setContentView(harmony);
        try {
            // Every "file:" in the path is removed, so "file:/sdcard/wall.jpg" opens
            // /sdcard/wall.jpg. A missing extra or an unreadable file is caught below and leaves
            // the view without an image.
            InputStream is = new FileInputStream(getIntent().getStringExtra("IMAGE_PATH").replace("file:", ""));
            harmony.loadCompressedImage(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void touchStarted(Point pt, int color) {
    }

    @Override
    public void touchMoved(Point pt, int color) {
    }

    @Override
    public void touchEnded(Point pt, int color) {
        sendJS("dispatchEvent(new CustomEvent('colorFound', { 'detail': { 'r': " + Color.red(color) + ", 'g': " + Color.green(color) + ", 'b': " + Color.blue(color) + " } }))");
        finish();
    }

    private static void sendJS(final String js) {
        Visualizer.mwebView.getView().post(new Runnable() {
            @Override
            public void run() {
                Visualizer.mwebView.sendJavascript(js);
            }
        });
    }
}
