package com.dalraren.mobile.durostickcolors;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalraren.mobile.durostick.plugin.Visualizer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the app started as MainActivity, the page's calls made as the JS bridge makes them
 * (PluginManager.exec), and the scripts the plug-in and screens send to the page recorded.
 */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    public final PluginManager pluginManager;
    public final List<String> scripts = new ArrayList<>();
    private int callbackId = 0;

    public Page() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            webView = (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pluginManager = webView.getPluginManager();
        // the plug-in keeps the web view it is initialized with; record what is sent through it
        pluginManager.getPlugin("Visualizer");
        final CordovaWebView real = Visualizer.mwebView;
        Visualizer.mwebView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
                    if (method.getName().equals("sendJavascript")) {
                        scripts.add((String) args[0]);
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** The page's call, as cordova.exec makes it; runs what it posts to the main thread. */
    public void exec(String action, String jsonArgs) {
        pluginManager.exec("Visualizer", action, "Visualizer" + (++callbackId), jsonArgs);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
