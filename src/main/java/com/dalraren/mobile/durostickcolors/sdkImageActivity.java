/*
 * Runs a paint session on a photo or a saved project, with up to five color slots that each map to
 * an editor layer. onCreate resets the shared static slot state, wires the buttons, and loads the
 * image or project along with any colors given as COLOR_INFO. Choosing a color sends
 * 'waitingForColor' to the Cordova web view and brings MainActivity forward. The reply arrives in
 * onNewIntent and flows through addExistingColors and addColor into the slot held in
 * selectedColor. changeSelectedLayer then highlights that slot and points the painter at its layer
 * and color. Saving writes a JPEG preview, stores the painter state and notifies the web view.
 */
package com.dalraren.mobile.durostickcolors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.gartaro.CBImagePainter;
import com.dalraren.mobile.durostick.plugin.Visualizer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * Implements the painter's listener interface; onCreate registers this activity with the painter
 * view, and the tool callbacks and getCBLicenseKey below answer that interface.
 */
public class sdkImageActivity extends Activity implements CBImagePainter.CBImagePainterListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Holds the colors of slots 1 to 5 at indexes 0 to 4, stored as Color.rgb values. A value of 0
     * marks an empty slot, and because Color.rgb always sets full alpha, even black (0xFF000000)
     * counts as filled.
     */
    public static List<Integer> colorList;
    /**
     * Holds the slot (1 to 5) the add-color button picked last; it keeps its old value when no
     * slot is empty.
     */
    public static int colorToUpdate = 0;
    /**
     * Copied from Visualizer in onCreate; they are static so sendJS and projectSaveDirPath can
     * reach them, which means those helpers need an onCreate to have run first.
     */
    public static CordovaWebView mwebView;
    public static CordovaInterface mcordova;
    /**
     * Holds the current slot, 1 to 5, or 0 before any slot is chosen; addColor writes into this
     * slot.
     */
    public static int selectedColor = 0;
    /**
     * Set in onCreate to the session start time in yyyyMMdd_HHmmss form.
     */
    public static String projectTimeStamp = "";

    /**
     * Static so every listener and helper shares the single painter view looked up in onCreate;
     * each onCreate replaces it.
     */
    protected static CBImagePainter imagePainter;

    @Override
    public void onFinishedTool(int toolID) {
    }

    @Override
    public void onHistoryChanged() {
    }

    @Override
    public void onStartedTool(int toolID) {
    }

    /**
     * Returning true lets every tool start without any check.
     */
    @Override
    public boolean shouldStartTool(int toolID) {
        return true;
    }

    private String imagePath;
    private ImageButton paint_add_color_btn;
    private ImageButton paint_close_btn;
    private ImageButton paint_eraser_btn;
    private ImageButton paint_paintbrush_btn;
    private ImageButton paint_save_btn;
    private ImageButton paint_undo_btn;

    /**
     * When this is non-null, onCreate loads the saved project from its directory and does not read
     * imagePath.
     */
    private String projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static state is reset before anything else, so a new session never inherits slots or
        // a selection from an earlier instance.
        projectTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Arrays.asList gives a fixed-size list: set works, but add or remove would throw, so
        // there are always exactly five slots.
        colorList = Arrays.asList(0, 0, 0, 0, 0);
        colorToUpdate = 0;
        selectedColor = 0;
        System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
        System.out.println(getIntent().getStringExtra("IMAGE_PATH"));
        super.onCreate(savedInstanceState);
        this.imagePath = getIntent().getStringExtra("IMAGE_PATH");
        this.projectId = getIntent().getStringExtra("PROJECT_ID");
        setContentView(R.layout.activity_sdk_image);
        // These must be set before any button can call sendJS.
        mwebView = Visualizer.mwebView;
        mcordova = Visualizer.mcordova;
        imagePainter = findViewById(R.id.paint_image_view);
        imagePainter.setCBImagePainterListener(this);
        // Starts in paint mode, which matches the paintbrush button being dimmed as active below.
        imagePainter.setToolMode(CBImagePainter.PAINT_TOOL_PAINT);
        initializeUndoButton();
        initializeCloseButton();
        initializeAddColorButton();
        initializeEraserButton();
        initializePaintbrushButton();
        initializeColorButtons();
        initializeSaveButton();
        // All slots start hidden; addColor reveals only the ones it fills.
        findViewById(R.id.frameLayout_color_1).setVisibility(View.GONE);
        findViewById(R.id.frameLayout_color_2).setVisibility(View.GONE);
        findViewById(R.id.frameLayout_color_3).setVisibility(View.GONE);
        findViewById(R.id.frameLayout_color_4).setVisibility(View.GONE);
        findViewById(R.id.frameLayout_color_5).setVisibility(View.GONE);
        if (this.projectId != null) {
            System.out.println("this.projectIdthis.projectIdthis.projectIdthis.projectIdthis.projectIdthis.projectId");
            System.out.println(this.projectId);
            // CR and LF are stripped before the path is built, as at every use of a project ID
            // here, so a trailing newline in the extra does not change the directory name.
            imagePainter.loadFromDirectory(projectSaveDirPath(this.projectId.replace("\n", "").replace("\r", "")));
            try {
                // A malformed COLOR_INFO only prints a stack trace; the loaded project stays
                // editable without preset colors.
                JSONArray pixelColorsArray = new JSONArray(getIntent().getStringExtra("COLOR_INFO"));
                addExistingColors(pixelColorsArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // If reading or loading the image fails, COLOR_INFO parsing is skipped too,
                // because both steps share this try block.
                imagePainter.loadCompressedImage(getByteArrayFromImage(this.imagePath));
                JSONArray pixelColorsArray = new JSONArray(getIntent().getStringExtra("COLOR_INFO"));
                addExistingColors(pixelColorsArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        imagePainter.appendNewLayer();
        imagePainter.appendNewLayer();
        imagePainter.appendNewLayer();
        imagePainter.appendNewLayer();
        imagePainter.appendNewLayer();
        imagePainter.appendNewLayer();
    }

    private void initializeCloseButton() {
        System.out.println("MANOULA initializeCloseButton sdkImageActivity");
        this.paint_close_btn = findViewById(R.id.paint_close_btn);
        this.paint_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendJS only queues the script on the web view's thread, so calling finish right
                // after it does not stop the event from being dispatched.
                sendJS("dispatchEvent(new CustomEvent('visualizerClosed', { 'detail': {} }))");
                finish();
            }
        });
    }


    private void initializeSaveButton() {
        this.paint_save_btn = findViewById(R.id.paint_save_btn);
        this.paint_save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The steps run in order: the preview JPEG is written first, and only if that
                // succeeds are the painter state saved, the web view told and the toast shown.
                Bitmap bitmapImage = imagePainter.getImageBitmap();
                 if (savePhoto(bitmapImage, imagePainter.getProjectID())) {
                    Context mContext = mcordova.getActivity().getApplicationContext();
                    File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    File dir = new File(sdCard, "/visualizer/" + imagePainter.getProjectID());
                    System.out.println("555555555555555555555555555555555555555555555");
                    System.out.println(dir.getAbsolutePath());

                    // The painter state goes to the external-files directory from
                    // projectSaveDirPath, which is separate from the preview under the app data
                    // directory.
                    imagePainter.saveToDirectory(projectSaveDirPath(imagePainter.getProjectID().replace("\n", "").replace("\r", "")));


                    // 'preview' is a relative path, Pictures/visualizer/<id>/preview-hd.jpg,
                    // matching the folder savePhoto builds under the app's data directory.
                    sendJS("dispatchEvent(new CustomEvent('saveProject', { 'detail': { 'projectId':'" + imagePainter.getProjectID().replace("\n", "").replace("\r", "") + "', 'preview': 'Pictures/visualizer/" + imagePainter.getProjectID().replace("\n", "").replace("\r", "") + "/preview-hd.jpg'} }))");
                    System.out.println("dispatchEvent(new CustomEvent('saveProject', { 'detail': { 'projectId':'" + imagePainter.getProjectID().replace("\n", "").replace("\r", "") + "', 'preview': 'Pictures/visualizer/" + imagePainter.getProjectID().replace("\n", "").replace("\r", "") + "/preview-hd.jpg'} }))");
                    Toast.makeText(mContext, "Image saved", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initializeAddColorButton() {
        this.paint_add_color_btn = findViewById(R.id.paint_add_color_btn);
        this.paint_add_color_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the first empty slot; for example, colorList [c, c, 0, 0, 0] gives slot 3.
                // If all five slots are filled, nothing matches and the previous colorToUpdate is
                // reused, although addColor hides this button once slot 5 is filled.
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
                // selectedColor is set after the request because startActivity returns at once.
                // The reply comes later through onNewIntent, which reads selectedColor to decide
                // which slot to fill.
                selectedColor = colorToUpdate;
            }
        });
    }

    private void requestNewColor(int colorSlotSelected) {
        // The detail is the bare slot number; for example, slot 2 produces { 'detail': 2 }.
        sendJS("dispatchEvent(new CustomEvent('waitingForColor', { 'detail': " + colorSlotSelected + " }))");

        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT moves an existing MainActivity instance forward instead of creating a
        // new one, and this activity stays alive underneath it.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

    }

    private void initializeUndoButton() {
        this.paint_undo_btn = findViewById(R.id.paint_undo_btn);
        this.paint_undo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap steps the painter back once through its history.
                imagePainter.stepBackward();
            }
        });
    }

    private void initializeEraserButton() {
        this.paint_eraser_btn = findViewById(R.id.paint_eraser_btn);
        // Each initializer looks up both tool buttons, because each listener dims the tool it
        // activates and restores the other one.
        this.paint_paintbrush_btn = findViewById(R.id.paint_paintbrush_btn);
        this.paint_eraser_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smart brush is turned off for erasing; the paintbrush listener turns it back
                // on.
                imagePainter.setSmartBrushEnabled(false);
                imagePainter.setToolMode(CBImagePainter.PAINT_TOOL_ERASER);
                // An alpha of 0.2 marks the active tool, and 1.0 marks the inactive one.
                paint_eraser_btn.setAlpha(0.2f);
                paint_paintbrush_btn.setAlpha(1.0f);
            }
        });
    }

    private void initializePaintbrushButton() {
        this.paint_eraser_btn = findViewById(R.id.paint_eraser_btn);
        this.paint_paintbrush_btn = findViewById(R.id.paint_paintbrush_btn);
        // The paintbrush starts dimmed because onCreate has already put the painter in paint mode.
        this.paint_paintbrush_btn.setAlpha(0.2f);
        this.paint_paintbrush_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePainter.setSmartBrushEnabled(true);
                imagePainter.setToolMode(CBImagePainter.PAINT_TOOL_PAINT);
                paint_paintbrush_btn.setAlpha(0.2f);
                paint_eraser_btn.setAlpha(1.0f);
            }
        });
    }

    private void initializeColorButtons() {
        Button color_1_btn = findViewById(R.id.color_1_btn);
        color_1_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap on an unselected slot only selects it and its layer; a tap on the
                // already-selected slot asks the web page for a replacement color.
                if (selectedColor != 1) {
                    selectedColor = 1;
                    changeSelectedLayer(1);
                    return;
                }
                requestNewColor(1);
            }
        });
        Button color_2_btn = findViewById(R.id.color_2_btn);
        color_2_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedColor != 2) {
                    selectedColor = 2;
                    changeSelectedLayer(2);
                    return;
                }
                requestNewColor(2);
            }
        });
        Button color_3_btn = findViewById(R.id.color_3_btn);
        color_3_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedColor != 3) {
                    selectedColor = 3;
                    changeSelectedLayer(3);
                    return;
                }
                requestNewColor(3);
            }
        });
        Button color_4_btn = findViewById(R.id.color_4_btn);
        color_4_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedColor != 4) {
                    selectedColor = 4;
                    changeSelectedLayer(4);
                    return;
                }
                requestNewColor(4);
            }
        });
        Button color_5_btn = findViewById(R.id.color_5_btn);
        color_5_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedColor != 5) {
                    selectedColor = 5;
                    changeSelectedLayer(5);
                    return;
                }
                requestNewColor(5);
            }
        });
    }

    /**
     * Posts the script to the web view's own thread so that callers on any thread can use it.
     * KITKAT and later use sendJavascript; older versions run the script as a javascript: URL.
     */
    public static void sendJS(final String js) {
        mwebView.getView().post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mwebView.sendJavascript(js);
                } else {
                    mwebView.loadUrl("javascript:" + js);
                }
            }
        });
    }

    private byte[] getByteArrayFromImage(String imagePath) throws IOException {
        File imageFile = new File(imagePath.replace("file:", ""));
        FileInputStream imageInFile = new FileInputStream(imageFile);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole file is read into memory in chunks of 8 KB.
        byte[] buf = new byte[8192];
        try {
            while (true) {
                int n = imageInFile.read(buf);
                if (n == -1) {
                    break;
                }
                baos.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.d("error", e.toString());
        }
        imageInFile.close();
        return baos.toByteArray();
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
        // setIntent makes later getIntent calls see this intent instead of the one that started
        // the activity.
        setIntent(intent);
        try {
            // Each reply carries COLOR_INFO; a single four-element entry fills the slot currently
            // held in selectedColor.
            JSONArray pixelColorsArray = new JSONArray(intent.getStringExtra("COLOR_INFO"));
            addExistingColors(pixelColorsArray);
            System.out.println("===========onNewIntent===========");
            System.out.println(pixelColorsArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a flat array laid out as name, red, green, blue for each color; for example, ["Sky",
     * 135, 206, 235] is one color. A trailing partial entry makes get throw, and the catch below
     * prints it and stops filling.
     */
    private void addExistingColors(JSONArray pixelColorsArray) {
        try {
            System.out.println("*******************\n" + selectedColor);
            // For input with more than one entry, reading starts at the entry that matches the
            // selected slot. selectedColor 3 gives start 8, which skips two entries; selectedColor
            // 0 gives -4, which is clamped to 0.
            int start = (selectedColor - 1) * 4;
            if (start < 0) {
                start = 0;
            }
            if (pixelColorsArray.length() > 4) {
                System.out.println("MANOULA addExistingColors");
                int count = 0;
                // Each entry gets new layers and then the next slot. With selectedColor 0 and
                // eight elements, the first entry fills slot 1 (addColor turns 0 into 1), the
                // increment moves to 2, the second entry fills slot 2, and selectedColor ends at
                // 3. An entry past slot 5 matches no slot, and colorList.set throws, which
                // addColor's own catch absorbs.
                for (int i = start; i < pixelColorsArray.length(); i += 4) {
                    imagePainter.appendNewLayer();
                    count++;
                    System.out.println("COLOR:" + count);
                    System.out.println("NAME:" + pixelColorsArray.get(i));
                    System.out.println("R:" + pixelColorsArray.get(i + 1));
                    System.out.println("G:" + pixelColorsArray.get(i + 2));
                    System.out.println("B:" + pixelColorsArray.get(i + 3));
                    JSONArray tmp = new JSONArray();
                    tmp.put(pixelColorsArray.get(i));
                    tmp.put(pixelColorsArray.get(i + 1));
                    tmp.put(pixelColorsArray.get(i + 2));
                    tmp.put(pixelColorsArray.get(i + 3));
                    addColor(tmp);
                    selectedColor++;
                }
                // This return keeps the single-entry loop below from also running over the same
                // array.
                return;
            }
            // A single color entry is always read from the start of the array
            int count = 0;
            // Unlike the loop above, this loop appends no extra layer before addColor.
            for (int i = 0; i < pixelColorsArray.length(); i += 4) {
                count++;
                System.out.println("COLOR:" + count);
                System.out.println("NAME:" + pixelColorsArray.get(i));
                System.out.println("R:" + pixelColorsArray.get(i + 1));
                System.out.println("G:" + pixelColorsArray.get(i + 2));
                System.out.println("B:" + pixelColorsArray.get(i + 3));
                JSONArray tmp = new JSONArray();
                tmp.put(pixelColorsArray.get(i));
                tmp.put(pixelColorsArray.get(i + 1));
                tmp.put(pixelColorsArray.get(i + 2));
                tmp.put(pixelColorsArray.get(i + 3));
                // the slot filled stays the selected one
                addColor(tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * tmp is one [name, r, g, b] entry. It is written into the slot held in selectedColor by
     * showing that slot's frame and labeling and coloring its button.
     */
    private void addColor(JSONArray tmp) {
        try {
            // With no slot selected yet, the first color goes to slot 1.
            if (selectedColor == 0) {
                selectedColor = 1;
            }
            if (selectedColor == 1) {
                System.out.println("MPHKA!!!!");
                FrameLayout frameLayout_color_1 = findViewById(R.id.frameLayout_color_1);
                frameLayout_color_1.setVisibility(View.VISIBLE);
                Button color_1_btn = frameLayout_color_1.findViewById(R.id.color_1_btn);
                color_1_btn.setText(tmp.getString(0));
                color_1_btn.setBackgroundColor(Color.rgb(tmp.getInt(1), tmp.getInt(2), tmp.getInt(3)));
            } else if (selectedColor == 2) {
                FrameLayout frameLayout_color_2 = findViewById(R.id.frameLayout_color_2);
                frameLayout_color_2.setVisibility(View.VISIBLE);
                Button color_2_btn = frameLayout_color_2.findViewById(R.id.color_2_btn);
                color_2_btn.setText(tmp.getString(0));
                color_2_btn.setBackgroundColor(Color.rgb(tmp.getInt(1), tmp.getInt(2), tmp.getInt(3)));
            } else if (selectedColor == 3) {
                FrameLayout frameLayout_color_3 = findViewById(R.id.frameLayout_color_3);
                frameLayout_color_3.setVisibility(View.VISIBLE);
                Button color_3_btn = frameLayout_color_3.findViewById(R.id.color_3_btn);
                color_3_btn.setText(tmp.getString(0));
                color_3_btn.setBackgroundColor(Color.rgb(tmp.getInt(1), tmp.getInt(2), tmp.getInt(3)));
            } else if (selectedColor == 4) {
                FrameLayout frameLayout_color_4 = findViewById(R.id.frameLayout_color_4);
                frameLayout_color_4.setVisibility(View.VISIBLE);
                Button color_4_btn = frameLayout_color_4.findViewById(R.id.color_4_btn);
                color_4_btn.setText(tmp.getString(0));
                color_4_btn.setBackgroundColor(Color.rgb(tmp.getInt(1), tmp.getInt(2), tmp.getInt(3)));
            } else if (selectedColor == 5) {
                FrameLayout frameLayout_color_5 = findViewById(R.id.frameLayout_color_5);
                frameLayout_color_5.setVisibility(View.VISIBLE);
                Button color_5_btn = frameLayout_color_5.findViewById(R.id.color_5_btn);
                color_5_btn.setText(tmp.getString(0));
                color_5_btn.setBackgroundColor(Color.rgb(tmp.getInt(1), tmp.getInt(2), tmp.getInt(3)));
                // Filling slot 5 hides the add-color button, since its first-empty-slot search
                // would then find nothing.
                findViewById(R.id.paint_add_color_btn).setVisibility(View.GONE);
            }
            // Slot n is stored at index n-1. The stored value, for example 0xFF87CEEB for (135,
            // 206, 235), is what changeSelectedLayer hands to setPaintColor, so it becomes the
            // brush color right away.
            colorList.set(selectedColor - 1, Color.rgb(tmp.getInt(1), tmp.getInt(2), tmp.getInt(3)));
            changeSelectedLayer(selectedColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Precondition: selectedLayer must be 1 to 5, because colorList.get(selectedLayer - 1) throws
     * for 0 or 6. The color buttons pass 1 to 5, and addColor passes only values it has already
     * raised from 0.
     */
    public void changeSelectedLayer(int selectedLayer) {
        System.out.println("####################################");
        System.out.println("selectedLayer:" + selectedLayer);
        System.out.println("####################################");
        FrameLayout frameLayout_color_1 = findViewById(R.id.frameLayout_color_1);
        FrameLayout frameLayout_color_2 = findViewById(R.id.frameLayout_color_2);
        FrameLayout frameLayout_color_3 = findViewById(R.id.frameLayout_color_3);
        FrameLayout frameLayout_color_4 = findViewById(R.id.frameLayout_color_4);
        FrameLayout frameLayout_color_5 = findViewById(R.id.frameLayout_color_5);
        // All five frames are reset to white first, so only one frame carries the red (204, 0, 0)
        // highlight.
        frameLayout_color_1.setBackgroundColor(Color.rgb(255, 255, 255));
        frameLayout_color_2.setBackgroundColor(Color.rgb(255, 255, 255));
        frameLayout_color_3.setBackgroundColor(Color.rgb(255, 255, 255));
        frameLayout_color_4.setBackgroundColor(Color.rgb(255, 255, 255));
        frameLayout_color_5.setBackgroundColor(Color.rgb(255, 255, 255));
        if (selectedLayer == 1) {
            frameLayout_color_1.setBackgroundColor(Color.rgb(204, 0, 0));
        } else if (selectedLayer == 2) {
            frameLayout_color_2.setBackgroundColor(Color.rgb(204, 0, 0));
        } else if (selectedLayer == 3) {
            frameLayout_color_3.setBackgroundColor(Color.rgb(204, 0, 0));
        } else if (selectedLayer == 4) {
            frameLayout_color_4.setBackgroundColor(Color.rgb(204, 0, 0));
        } else if (selectedLayer == 5) {
            frameLayout_color_5.setBackgroundColor(Color.rgb(204, 0, 0));
        }
        System.out.println("===========================================");
        System.out.println("selectedLayer:");
        System.out.println(selectedLayer);
        System.out.println("this.imagePainter.numLayers():");
        System.out.println(imagePainter.numLayers());
        System.out.println("===========================================");
        imagePainter.appendNewLayer();
        imagePainter.appendNewLayer();
        imagePainter.appendNewLayer();
        imagePainter.editLayerIndex();
        // Slot n edits layer index n and paints with colorList entry n-1; for example, slot 3 uses
        // layer 3 and colorList.get(2). A still-empty slot sets paint color 0.
        imagePainter.setEditLayerIndex(selectedLayer);
        imagePainter.setPaintColor(colorList.get(selectedLayer - 1), true);
    }

    /**
     * Writes bmp as preview-hd.jpg under <app data dir>/Pictures/visualizer/<project ID>. Returns
     * false if bmp is null, if the folder cannot be created, or if the write fails.
     */
    public boolean savePhoto(Bitmap bmp, String imgProjectName) {
        // no image loaded: nothing to save
        if (bmp == null) {
            return false;
        }
        Context mContext = mcordova.getActivity().getApplicationContext();

        // The parent of getFilesDir is the app's private data directory, so the preview does not
        // land in shared storage.
        File myFolder = mContext.getFilesDir().getParentFile();
        File imageDir = new File(myFolder.getAbsolutePath(),"Pictures/visualizer/" + imgProjectName.replace("\n", "").replace("\r", ""));

        boolean success = true;
        // mkdirs runs only when the folder is missing, so an existing project folder counts as
        // success and its preview file is overwritten.
        if (!imageDir.exists()) {
            success = imageDir.mkdirs();
        }
        if (!success) {
            return false;
        }
        File image = new File(imageDir, "preview-hd.jpg");
        return saveAsJpeg(bmp, image);
    }

    boolean saveAsJpeg(Bitmap bmp, File outputFile) {
        // try-with-resources closes the buffered stream and then the file stream on every path;
        // 100 is the highest JPEG quality.
        try (FileOutputStream fos = new FileOutputStream(outputFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos, 8192)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            // Returns true once the stream has been flushed; a failure to open or write prints a
            // stack trace and returns false.
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the directory for the painter's project state as <external files
     * dir>/<projectID>/123; for example, ID "p1" gives <external files dir>/p1/123. Both loading
     * in onCreate and saving use it, so they must pass the same stripped ID.
     */
    public static String projectSaveDirPath(String projectID) {
        Context mContext = mcordova.getActivity().getApplicationContext();
        String directory = mContext.getExternalFilesDir(null).toString() + File.separator;
        return directory + projectID + File.separator + "123";
    }

    @Override
    public String getCBLicenseKey() {
        return "YOUR_CB_LICENSE_KEY";
    }



}
