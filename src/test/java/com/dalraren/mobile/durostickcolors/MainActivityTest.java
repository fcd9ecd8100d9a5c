/*
 * Starts the app through Page and checks three things: the Cordova host loaded its launch page,
 * created the Visualizer plug-in, and gave that plug-in the host activity. A single openPage call
 * then sends exactly one script to the page.
 */
package com.dalraren.mobile.durostickcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalraren.mobile.durostick.plugin.Visualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity, the Cordova host, loads its page and hands the page's calls to the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheCordovaHostAndReachesThePlugin() {
        Page page = new Page();
        assertEquals("https://localhost/index.html", page.webView.getUrl());
        assertTrue(page.pluginManager.getPlugin("Visualizer") instanceof Visualizer);
        assertSame(page.activity, Visualizer.mcordova.getActivity());
        page.exec("openPage", "[\"colors\",\"push\"]");
        assertEquals(1, page.scripts.size());
    }
}
