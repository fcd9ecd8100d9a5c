package com.gartaro;

import android.util.Log;

/**
 * Loads libCambrianSDK once when the class initializes. A load failure is only logged and not
 * rethrown.
 */
public class CBNatives
{
    static
    {
        try
        {
            System.loadLibrary("CambrianSDK");
            Log.d("CBNatives", "LOADED libCambrianSDK");
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e("CBNatives", "CBNatives could not be loaded. Is binary missing?");
        }
    }

    // Calling this ensures the class, and with it the native library, has been loaded.
    static boolean require()
    {
        return true;
    }
}
