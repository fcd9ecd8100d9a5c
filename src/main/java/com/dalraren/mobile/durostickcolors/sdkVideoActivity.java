/*
 * Runs a live camera painting screen that lets the user fill up to three colour slots, picked in
 * MainActivity and sent back as intents, and save a snapshot of the result. onCreate resets the
 * shared static colour state, binds the two painter views and the buttons, applies the first
 * colour from the launching intent, then starts the camera once permissions allow. Colours come
 * back through onNewIntent into addColor, and changeSelectedLayer pushes the chosen slot's colour
 * into the painter. Saving copies the camera state into imagePainter, waits 100 ms, writes a JPEG
 * and project directory, tells the web view through sendJS, and closes the screen.
 */
package com.dalraren.mobile.durostickcolors;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gartaro.CBVideoPainter;
import com.dalraren.mobile.durostick.plugin.Visualizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class sdkVideoActivity extends sdkImageActivity implements CBVideoPainter.CBVideoPainterListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * One colour per slot, indexed by slot number minus one, where 0 means the slot is empty; the
     * fixed-size list from Arrays.asList allows set but not add.
     */
    public static List<Integer> colorList;
    /**
     * One-based slot that the add-colour button last picked for a new colour.
     */
    public static int colorToUpdate;
    public CBVideoPainter painter;
    /**
     * Last parsed COLOR_INFO array: element 0 is the label, elements 1 to 3 are red, green and
     * blue.
     */
    public static JSONArray colorInfoIntentData;


    private ImageButton paint_undo_btn;
    private ImageButton paint_close_btn;
    /**
     * Set at each onCreate using the pattern yyyyMMdd_HHmmss.
     */
    public static String projectTimeStamp = "";

    private ImageButton paint_add_color_btn;
    private ImageButton paint_save_btn;
    // a save that fails other than on file and IO errors is tried again, at most this many times
    private static final int MAX_SAVE_RETRIES = 20;
    /**
     * Reset to 0 on each save click and increased by saveAsJpeg each time it schedules a retry.
     */
    private int saveRetries;

    /**
     * Copied from Visualizer in onCreate; mcordova supplies the application context used when
     * saving.
     */
    public static CordovaInterface mcordova = null;
    public static CordovaWebView mwebView = null;
    private String imagePath;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private int APP_PERMISSIONS = 10;
    private String[] mPermissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are static, so they are reset here so that a new session does not keep the
        // previous session's colours and selection.
        projectTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        colorList = Arrays.asList(0,0,0);
        colorToUpdate = 0;
        selectedColor = 0;
        super.onCreate(savedInstanceState);
        CBVideoPainter.preLoad();
        imagePath = getIntent().getStringExtra("IMAGE_PATH");
        setContentView(R.layout.activity_sdk_video);

        // Grab the main web view if there is one
        sdkVideoActivity.mwebView = Visualizer.mwebView;
        sdkVideoActivity.mcordova = Visualizer.mcordova;


        // The video painter draws over the camera feed, and on save its state is copied into
        // imagePainter, which produces the bitmap.
        painter = findViewById(R.id.paint_video_view);
        painter.setCBVideoPainterListener(this);

        imagePainter = findViewById(R.id.paint_image_view);
        imagePainter.setCBImagePainterListener(this);
        initializeUndoButton();
        initializeCloseButton();
        initializeAddColorButton();
        initializeColorButtons();
        initializeSaveButton();

        // All three slots start hidden; addColor then shows slot 1 for the colour that came with
        // the intent.
        FrameLayout hiddenFrame1 = findViewById(R.id.frameLayout_color_1);
        FrameLayout hiddenFrame2 = findViewById(R.id.frameLayout_color_2);
        FrameLayout hiddenFrame3 = findViewById(R.id.frameLayout_color_3);
        hiddenFrame1.setVisibility(View.GONE);
        hiddenFrame2.setVisibility(View.GONE);
        hiddenFrame3.setVisibility(View.GONE);

        // Must run after the views are bound and colorList is set, because it writes into both.
        addColor(getIntent());

        // Runs last so the painter listener is registered before the camera starts.
        startVideoPainter();

    }

    /**
     * Collects only the permissions still denied; if any remain, it asks for them and
     * onRequestPermissionsResult starts the painter, otherwise the painter starts at once.
     */
    void startVideoPainter() {
        List<String> permissionsList = new ArrayList<>();
        for (String permission : mPermissions) {
            if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, permission)) {
                permissionsList.add(permission);
            }
        }

        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), APP_PERMISSIONS);
        } else {
            painter.startRunning();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A single denied result closes the screen; an empty result array leaves the flag true, so
        // the painter starts.
        boolean hasPermissions = true;
        for (int result : grantResults) {
            if (PackageManager.PERMISSION_DENIED == result) {
                hasPermissions = false;
            }
        }

        if(hasPermissions){
            painter.startRunning();
        }
        else{
            // Sends the same closed event as the close button so the web side sees one exit path.
            sendJS("dispatchEvent(new CustomEvent('visualizerClosed', { 'detail': {} }))");
            finish();
        }
    }


    private void initializeCloseButton() {
        System.out.println("MANOULA initializeCloseButton sdkVideoActivity");
        paint_close_btn = findViewById(R.id.paint_close_btn);
        paint_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendJS("dispatchEvent(new CustomEvent('visualizerClosed', { 'detail': {} }))");
                finish();
            }
        });
    }

    private void initializeSaveButton() {
        System.out.println("MANOULA initializeSaveButton");
        paint_save_btn = findViewById(R.id.video_paint_save_btn);
        paint_save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    System.out.println("MANOULA onClick");
                    // Only copies the state; the file is written later by the delayed handler.
                    painter.captureCurrentState(imagePainter);
                    // Gives each click a full budget of retries.
                    saveRetries = 0;
                    delayedImageSaveHandler();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * The Handler is built on the calling thread, the UI thread on a click, so the save runs there
     * 100 ms later. When savePhoto succeeds, it also saves the project directory, dispatches
     * saveProject with the preview path, shows a toast and finishes. On failure nothing happens
     * here; any retry comes from saveAsJpeg.
     */
    private void delayedImageSaveHandler() {
        System.out.println("MANOULA delayedImageSaveHandler");
        Handler handler = new Handler();
        // Give the painter time to capture the current frame before saving
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Bitmap photo = imagePainter.getImageBitmap();
                System.out.println("imagePainter.getProjectID()imagePainter.getProjectID()imagePainter.getProjectID()imagePainter.getProjectID()imagePainter.getProjectID()");
                System.out.println(imagePainter.getProjectID());
                if(savePhoto(photo, imagePainter.getProjectID())){
                    Context context = mcordova.getActivity().getApplicationContext();
                    File path_saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/visualizer/" + imagePainter.getProjectID());
                    System.out.println("555555555555555555555555555555555555555555555");
                    System.out.println(path_saved.getAbsolutePath());
                    // The project id has CR and LF removed in the same way as in savePhoto, so the
                    // directory, the event and the saved preview share one id.
                    imagePainter.saveToDirectory(projectSaveDirPath(imagePainter.getProjectID().replace("\n", "").replace("\r", "")));
                    // isFromLive true marks, in the event detail, that the save came from this
                    // camera screen.
                    sendJS("dispatchEvent(new CustomEvent('saveProject', { 'detail': { 'projectId':'" + imagePainter.getProjectID().replace("\n", "").replace("\r", "") + "', 'preview': 'Pictures/visualizer/" + imagePainter.getProjectID().replace("\n", "").replace("\r", "") + "/preview-hd.jpg', 'isFromLive':true} }))");
                    System.out.println("dispatchEvent(new CustomEvent('saveProject', { 'detail': { 'projectId':'" + imagePainter.getProjectID().replace("\n", "").replace("\r", "") + "', 'preview': 'Pictures/visualizer/" + imagePainter.getProjectID().replace("\n", "").replace("\r", "") + "/preview-hd.jpg'} }))");


                    Toast.makeText(context, "Image saved", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, 100);
    }

    private void initializeAddColorButton() {
        paint_add_color_btn = findViewById(R.id.paint_add_color_btn);
        paint_add_color_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the first empty slot; for example, with colorList holding a colour, then
                // 0, then 0, the result is slot 2.
                if (colorList.get(0) == 0) {
                    colorToUpdate = 1;
                } else if (colorList.get(1) == 0) {
                    colorToUpdate = 2;
                } else if (colorList.get(2) == 0) {
                    colorToUpdate = 3;
                } else if (colorList.get(3) == 0) {
                    colorToUpdate = 4;
                } else if (colorList.get(4) == 0) {
                    colorToUpdate = 5;
                }
                requestNewColor(colorToUpdate);
                // Setting the selection here makes addColor store the returned colour in this
                // slot.
                selectedColor = colorToUpdate;
            }
        });
    }


    /**
     * Tells the web side which slot is waiting, then brings the existing MainActivity to the
     * front; the picked colour returns through onNewIntent.
     */
    private void requestNewColor(int colorToUpdate) {

        sendJS("dispatchEvent(new CustomEvent('waitingForColor', { 'detail': " + colorToUpdate + " }))");
        Intent colorRequestIntent = new Intent(this, MainActivity.class);
        colorRequestIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(colorRequestIntent);
    }

    private void initializeUndoButton() {
        paint_undo_btn = findViewById(R.id.paint_undo_btn);
        paint_undo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo removes the painted points from the video painter.
                painter.clearPaintPoints();
            }
        });

    }


    /**
     * For each slot button, the first tap selects that layer and a second tap on the already
     * selected slot asks for a new colour.
     */
    private void initializeColorButtons() {

        Button btn1 = findViewById(R.id.color_1_btn);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sdkImageActivity.selectedColor != 1) {
                    sdkImageActivity.selectedColor = 1;
                    changeSelectedLayer(1);
                } else {

                    requestNewColor(1);

                }

            }
        });

        Button btn2 = findViewById(R.id.color_2_btn);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sdkImageActivity.selectedColor != 2) {
                    sdkImageActivity.selectedColor = 2;
                    changeSelectedLayer(2);
                } else {

                    requestNewColor(2);
                }

            }
        });

        Button btn3 = findViewById(R.id.color_3_btn);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sdkImageActivity.selectedColor != 3) {
                    sdkImageActivity.selectedColor = 3;
                    changeSelectedLayer(3);
                } else {

                    requestNewColor(3);
                }

            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent rather than the launching one.
        setIntent(intent);
        addColor(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the camera painter after the activity's own teardown.
        painter.shutdown();
    }

    @Override
    public String getCBLicenseKey() {
        return "YOUR_CB_LICENSE_KEY";
    }

    @Override
    public void currentStateCaptured() {

    }


    private void addColor(Intent intent) {
        try {

            // Any parse or lookup failure falls through to the catch, so the rest of this method
            // is skipped.
            colorInfoIntentData = new JSONArray(intent.getStringExtra("COLOR_INFO"));

            System.out.println("*******************\n" + intent.getStringExtra("COLOR_INFO"));
            System.out.println("*******************\n" + sdkImageActivity.selectedColor);

            // With no slot selected yet, the first colour goes into slot 1.
            if (sdkImageActivity.selectedColor == 0) {
                sdkImageActivity.selectedColor = 1;
            }

            FrameLayout colorRectangle;
            colorRectangle = findViewById(R.id.frameLayout_color_1);

            colorRectangle.setVisibility(View.VISIBLE);
            Button colorTxt = colorRectangle.findViewById(R.id.color_1_btn);
            colorTxt.setText(colorInfoIntentData.getString(0));
            // For example, the array ["Red",255,0,0] gives Color.rgb(255,0,0), the opaque colour
            // 0xFFFF0000, used both for the button and for the stored slot colour.
            colorTxt.setBackgroundColor(Color.rgb(colorInfoIntentData.getInt(1), colorInfoIntentData.getInt(2), colorInfoIntentData.getInt(3)));
            // The add button is hidden once a colour has been applied.
            findViewById(R.id.paint_add_color_btn).setVisibility(View.GONE);
            colorList.set(sdkImageActivity.selectedColor - 1, Color.rgb(colorInfoIntentData.getInt(1), colorInfoIntentData.getInt(2), colorInfoIntentData.getInt(3)));
            // Re-selecting the layer passes the new slot colour straight to the painter.
            changeSelectedLayer(sdkImageActivity.selectedColor);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public void changeSelectedLayer(int selectedLayer) {

        System.out.println("####################################");
        System.out.println("selectedLayer:" + selectedLayer);
        System.out.println("####################################");

        FrameLayout colorRectangle1;
        FrameLayout colorRectangle2;
        FrameLayout colorRectangle3;

        colorRectangle1 = findViewById(R.id.frameLayout_color_1);
        colorRectangle2 = findViewById(R.id.frameLayout_color_2);
        colorRectangle3 = findViewById(R.id.frameLayout_color_3);
        // All slots are first reset to white so that only the selected one keeps the red frame.
        colorRectangle1.setBackgroundColor(Color.rgb(255, 255, 255));
        colorRectangle2.setBackgroundColor(Color.rgb(255, 255, 255));
        colorRectangle3.setBackgroundColor(Color.rgb(255, 255, 255));

        if (selectedLayer == 1) {
            colorRectangle1.setBackgroundColor(Color.rgb(204, 0, 0));
        } else if (selectedLayer == 2) {
            colorRectangle2.setBackgroundColor(Color.rgb(204, 0, 0));
        } else if (selectedLayer == 3) {
            colorRectangle3.setBackgroundColor(Color.rgb(204, 0, 0));
        }

        // Reads the slot colour with the one-based layer number, so layer 1 uses index 0.
        painter.setPaintColor(colorList.get(selectedLayer - 1));
    }


    @Override
    public boolean savePhoto(Bitmap bmp, String projectID) {
        Context context = mcordova.getActivity().getApplicationContext();
        // The folder sits under the parent of the app's files directory, at Pictures/visualizer/
        // followed by the project id with CR and LF removed.
        File path_saved = new File(context.getFilesDir().getParentFile().getAbsolutePath(), "Pictures/visualizer/"+ projectID.replace("\n", "").replace("\r", ""));

        // The save goes ahead when the folder exists or mkdirs creates it; otherwise it returns
        // false without writing.
        if (path_saved.exists() || path_saved.mkdirs()) {
            File imageFile = new File(path_saved, "preview-hd.jpg");
            return saveAsJpeg(bmp, imageFile);
        }
        return false;
    }


    @Override
    boolean saveAsJpeg(Bitmap bmp, File imageFile) {
        // Try-with-resources closes both streams, and the 50 KB buffer collects the JPEG bytes
        // before they reach the file.
        try (FileOutputStream fos = new FileOutputStream(imageFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos, 50 * 1024)) {
            // Quality 100 keeps the most detail the JPEG encoder allows.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Exceptions other than file and IO errors (for example, a null bitmap) schedule
            // another delayed save, up to MAX_SAVE_RETRIES times. The method still returns false.
            if (saveRetries++ < MAX_SAVE_RETRIES) {
                delayedImageSaveHandler();
            }
        }
        return false;
    }
}
