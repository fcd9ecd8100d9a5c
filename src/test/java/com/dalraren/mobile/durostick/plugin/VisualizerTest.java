/*
 * Drives the Visualizer plug-in's actions through the PluginManager. For each call it checks which
 * single screen was started, the IMAGE_PATH, PROJECT_ID and COLOR_INFO extras that screen carried,
 * and the events sent to the page. Colour sets are given as the page sends them, as color1 to
 * color5 objects, and are expected back flattened into one JSON array of name, r, g, b.
 */
package com.dalraren.mobile.durostick.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalraren.mobile.durostickcolors.Page;
import com.dalraren.mobile.durostickcolors.sdkImageActivity;
import com.dalraren.mobile.durostickcolors.sdkVideoActivity;
import com.gartaro.sdkColorChooserActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plug-in's actions, called through the PluginManager as the page's JS bridge calls them. */
@RunWith(RobolectricTestRunner.class)
public class VisualizerTest {
    private final Page page = new Page();

    /**
     * Mixes string and number channels. For example, color("1", "A", 1) gives
     * "color1":{"name":"A","r":"1","g":2,"b":"3"}, which the plug-in is expected to flatten to
     * "A",1,2,3.
     */
    private static String color(String n, String name, int v) {
        return "\"color" + n + "\":{\"name\":\"" + name + "\",\"r\":\"" + v + "\",\"g\":" + (v + 1) + ",\"b\":\"" + (v + 2) + "\"}";
    }

    /** The one screen started by the last call, with its extras, and the events the call sent. */
    private Intent opened(Class<?> screen, String image, String project, String colors, String... events) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A second null pick proves the call started exactly one screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(image, intent.getStringExtra("IMAGE_PATH"));
        assertEquals(project, intent.getStringExtra("PROJECT_ID"));
        assertEquals(colors, intent.getStringExtra("COLOR_INFO"));
        List<String> sent = new ArrayList<>();
        for (String event : events) {
            sent.add("dispatchEvent(new CustomEvent('" + event + "'))");
        }
        // Events are compared in order and in full, so an extra or a missing event fails. Clearing
        // the list keeps the next call's check separate.
        assertEquals(sent, page.scripts);
        page.scripts.clear();
        return intent;
    }

    @Test
    public void screenActionsOpenTheLastKindWithTheirExtras() {
        // Only color1 and color5 are given, and they keep that order in COLOR_INFO.
        page.exec("loadProject", "[\"p1\",{" + color("1", "A", 1) + "," + color("5", "E", 50) + "}]");
        opened(sdkImageActivity.class, null, "p1", "[\"A\",1,2,3,\"E\",50,51,52]", "visualizerLoaded");
        // the photo kind carries over; colours are read from the first argument, up to five
        page.exec("setPaintColors", "[{" + color("2", "B", 20) + "," + color("4", "D", 40) + "}]");
        opened(sdkImageActivity.class, null, "p1", "[\"B\",20,21,22,\"D\",40,41,42]", "visualizerLoaded");
        // a plain image drops the project id; no colours asks the page for a new project
        page.exec("loadImage", "[\"/sdcard/wall.jpg\"]");
        opened(sdkImageActivity.class, "/sdcard/wall.jpg", null, null, "newProject", "visualizerLoaded");
        // a project id alone is the one sent; the live screen gets none
        page.exec("loadProject", "[\"p2\"]");
        opened(sdkImageActivity.class, null, "p2", null, "newProject", "visualizerLoaded");

        page.exec("startLive", "[]");
        opened(sdkVideoActivity.class, null, null, null, "newProject", "visualizerLoaded");
        // A resume reopens the last screen kind with no extras at all and sends no events.
        page.exec("resume", "[]");
        assertNull(opened(sdkVideoActivity.class, null, null, null).getExtras());
        page.exec("setPaintColor", "[\"C\",7,8,9]");
        opened(sdkVideoActivity.class, null, null, "[\"C\",7,8,9]", "visualizerLoaded");

        // After this, resume returns to the photo screen, since the last kind opened was an image.
        page.exec("loadImage", "[\"/sdcard/wall.jpg\",{" + color("1", "A", 1) + "," + color("2", "B", 20) + "," + color("3", "C", 30) + "}]");
        opened(sdkImageActivity.class, "/sdcard/wall.jpg", null, "[\"A\",1,2,3,\"B\",20,21,22,\"C\",30,31,32]", "visualizerLoaded");
        page.exec("resume", "[]");
        assertNull(opened(sdkImageActivity.class, null, null, null).getExtras());
    }

    @Test
    public void openPageFindColorAndUnknownAction() throws Exception {
        // The page name holds an apostrophe and quotes. It reaches the script re-escaped as a JSON
        // string, not inside single quotes.
        page.exec("openPage", "[\"it's \\\"new\\\"\",\"push\"]");
        assertEquals("[dispatchEvent(new CustomEvent('openPage', { 'detail': {'page': \"it's \\\"new\\\"\", 'switchType': \"push\"} }))]",
                page.scripts.toString());
        page.scripts.clear();

        // The path keeps its file: prefix in the extra, and no event is sent.
        page.exec("findColor", "[\"file:/sdcard/wall.jpg\"]");
        opened(sdkColorChooserActivity.class, "file:/sdcard/wall.jpg", null, null);

        // not handled: the PluginManager answers the page with INVALID_ACTION
        page.exec("paint", "[]");
        Visualizer plugin = (Visualizer) page.pluginManager.getPlugin("Visualizer");
        // Called directly, execute returns false for an action it does not know. Afterwards no
        // screen is started and no script is sent.
        assertFalse(plugin.execute("paint", new JSONArray(), new CallbackContext("Visualizer0", page.webView)));
        Page.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, page.scripts.size());
    }
}
