/*
 * Bridges calls from a Cordova web view to native visualizer screens by turning named actions into
 * intents for a live video screen, an image screen or a color chooser. execute parses each
 * action's JSON arguments into static fields (a flat color list, a project id and a live/image
 * mode), and startVisualizerWithPhoto copies those fields into intent extras on the UI thread. The
 * static web view and Cordova interface set in initialize must be present before any action runs.
 * Events go back to the page through sendJS as dispatched CustomEvents, such as newProject when
 * the colors should be reset and visualizerLoaded after a screen is started.
 */
package com.dalraren.mobile.durostick.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gartaro.sdkColorChooserActivity;
import com.dalraren.mobile.durostickcolors.sdkImageActivity;
import com.dalraren.mobile.durostickcolors.sdkVideoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Visualizer extends CordovaPlugin {

	/**
	 * Shared by every static-style call below; set only in initialize, so execute needs initialize
	 * to have run first.
	 */
	public static CordovaWebView mwebView;
	public static CordovaInterface mcordova;
	/**
	 * Colors for the next screen, either a flat list of name, r, g, b per color or, for
	 * setPaintColor, the caller's array as given.
	 */
	private static JSONArray cordovaData;
	/**
	 * Project id sent as PROJECT_ID; only loadProject sets it, and startLive and loadImage clear
	 * it, while other actions keep the last value.
	 */
	private static String cordovaDataProjectId;
	/**
	 * Selects the video screen when true and the image screen when false, for resume and both
	 * paint color actions.
	 */
	private static boolean isLiveFlag = false;
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		System.out.println("executeexecuteexecuteexecuteexecuteexecuteexecuteexecute");
		System.out.println(action);
		System.out.println(data);
		// Every action starts without colors, so a color list only reaches the screen from the
		// same call that parsed it.
		cordovaData = null;

		if(action.equals("startLive")){
			System.out.println("MANOULA startLive");
			// Cleared so a project id from an earlier loadProject is not sent to the live screen.
			cordovaDataProjectId = null;
			isLiveFlag = true;
			// cordovaData was just cleared at the top of execute, so the last argument is always
			// true and every live start sends newProject first.
			return startVisualizerWithPhoto(null, isLiveFlag, true, cordovaData == null);
		}
		else if(action.equals("loadImage")){
			System.out.println("MANOULA loadImage");
			cordovaDataProjectId = null;
			System.out.println(data);
			// Throws JSONException out of execute when index 0 is absent, before any state or
			// screen changes.
			String filename = data.getString(0);
			System.out.println(data);
			//colors to keep colorInfo array
			List<Object> colorInfo = new ArrayList<Object>();
			// if there is a color info in the array
			// add color1 to colorInfo
			// convert colorInfo to jsonarray and save into cordovaData
			try {
				// getString(1) throws when index 1 is absent and the catch swallows it, so a call
				// with only a filename parses no colors.
				if(data.getString(1)!=null){
					// Colors are flattened, so color1 {name "Sky", r "10", g "20", b "30"} becomes
					// ["Sky", 10, 20, 30] and color2 appends four more values.
					colorInfo.add(data.getJSONObject(1).getJSONObject("color1").getString("name"));
					colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color1").getString("r")));
					colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color1").getString("g")));
					colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color1").getString("b")));
					// Rebuilt from the whole list each time one color's four values were all added
					// without an exception.
					cordovaData = new JSONArray(colorInfo);
				}
			} catch (Exception e) {}
			//if there is a color info in the array
			//add color2 to colorInfo
			//convert colorInfo to jsonarray and save into cordovaData
			try {
				if(data.getString(1)!=null){
					System.out.println("data.getJSONObject(1).getJSONObject(\"color2\").getString(\"name\")");
					System.out.println(data.getJSONObject(1).getJSONObject("color2").getString("name"));
					colorInfo.add(data.getJSONObject(1).getJSONObject("color2").getString("name"));
					colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color2").getString("r")));
					colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color2").getString("g")));
					colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color2").getString("b")));
					cordovaData = new JSONArray(colorInfo);
				}
			} catch (Exception e) {}
			try {
				if(data.getString(1)!=null){
					colorInfo.add(data.getJSONObject(1).getJSONObject("color3").getString("name"));
					colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color3").getString("r")));
					colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color3").getString("g")));
					colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color3").getString("b")));
					cordovaData = new JSONArray(colorInfo);
				}
			} catch (Exception e) {}
			// An empty list means no color step added anything, so the page is told to start a
			// fresh project here.
			if(colorInfo.size()==0){
				sendJS("dispatchEvent(new CustomEvent('newProject'))");
			}
			System.out.println(cordovaData);
			isLiveFlag = false;
			// newProject was sent above when no color was parsed, so only a partly parsed color sends it here.
			return startVisualizerWithPhoto(filename, isLiveFlag, true, cordovaData == null && colorInfo.size() > 0);
		}
		else if(action.equals("resume")){
			System.out.println("MANOULA resume");
			// Relaunches the screen chosen by the last startLive, loadImage or loadProject,
			// without image, project or color extras.
			if(isLiveFlag){
				mcordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Context mcont = mcordova.getActivity().getApplicationContext();
						Intent intent = new Intent(mcont,sdkVideoActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mcont.startActivity(intent);
					}
				});
			}else{
				mcordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Context mcont = mcordova.getActivity().getApplicationContext();
						Intent intent = new Intent(mcont,sdkImageActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mcont.startActivity(intent);
					}
				});
			}
			return true;
		}
		else if(action.equals("setPaintColor")){
			System.out.println("MANOULA setPaintColor");
			// Stored as given, not flattened, and sent to the screen as its JSON text.
			cordovaData = data;
			System.out.println("===============this.cordovaData===============");
			System.out.println(cordovaData);
			// Reuses the current mode and any project id still kept from loadProject, and never
			// resets colors.
			startVisualizerWithPhoto(null, isLiveFlag, false, false);
			return true;
		}
		else if(action.equals("setPaintColors")){
			System.out.println("MANOULA setPaintColors 2");
			// Reads the colors from index 0, not index 1 as loadImage and loadProject do, and
			// tries up to five.
			List<Object> colorInfo = new ArrayList<Object>();
			try {
				colorInfo.add(data.getJSONObject(0).getJSONObject("color1").getString("name"));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color1").getString("r")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color1").getString("g")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color1").getString("b")));
				cordovaData = new JSONArray(colorInfo);
			} catch (Exception e) {}
			try {
				colorInfo.add(data.getJSONObject(0).getJSONObject("color2").getString("name"));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color2").getString("r")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color2").getString("g")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color2").getString("b")));
				cordovaData = new JSONArray(colorInfo);
			} catch (Exception e) {}
			try {
				colorInfo.add(data.getJSONObject(0).getJSONObject("color3").getString("name"));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color3").getString("r")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color3").getString("g")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color3").getString("b")));
				cordovaData = new JSONArray(colorInfo);
			} catch (Exception e) {}
			try {
				colorInfo.add(data.getJSONObject(0).getJSONObject("color4").getString("name"));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color4").getString("r")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color4").getString("g")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color4").getString("b")));
				cordovaData = new JSONArray(colorInfo);
			} catch (Exception e) {}
			try {
				colorInfo.add(data.getJSONObject(0).getJSONObject("color5").getString("name"));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color5").getString("r")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color5").getString("g")));
				colorInfo.add(Integer.parseInt(data.getJSONObject(0).getJSONObject("color5").getString("b")));
				cordovaData = new JSONArray(colorInfo);
			} catch (Exception e) {}
			System.out.println("===============this.cordovaData===============");
			System.out.println(cordovaData);
			// If no color parsed, cordovaData is still null from the top of execute, so the intent
			// carries no COLOR_INFO.
			startVisualizerWithPhoto(null, isLiveFlag, false, false);
			return true;
		}
		else if(action.equals("openPage")){
			System.out.println("MANOULA openPage");
			return openPage(data);
		}
		else if(action.equals("loadProject")){
			System.out.println("MANOULA loadProject");
			System.out.println(data);
			// Kept even when the colors below fail, so the screen still receives PROJECT_ID.
			String projectId = data.getString(0);
			System.out.println(data);
			cordovaDataProjectId = projectId;
			try {
				// When index 1 is missing, the colors are skipped and cordovaData stays null.
				// This triggers a color reset below.
				if(data.getString(1)!=null){
					//colors to keep colorInfo array
					List<Object> colorInfo = new ArrayList<Object>();
					// if there is a color info in the array
					// add color1 to colorInfo
					// convert colorInfo to jsonarray and save into cordovaData
					try {
						try {
							colorInfo.add(data.getJSONObject(1).getJSONObject("color1").getString("name"));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color1").getString("r")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color1").getString("g")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color1").getString("b")));
							System.out.println("MANOULA color1 "+colorInfo.toString());
						} catch (Exception e) {
							System.out.println("MANOULA color1 "+e);
						}
						try {
							colorInfo.add(data.getJSONObject(1).getJSONObject("color2").getString("name"));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color2").getString("r")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color2").getString("g")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color2").getString("b")));
						} catch (Exception e) {
							System.out.println("MANOULA color2 "+e);
						}
						try {
							colorInfo.add(data.getJSONObject(1).getJSONObject("color3").getString("name"));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color3").getString("r")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color3").getString("g")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color3").getString("b")));
						} catch (Exception e) {
							System.out.println("MANOULA color3 "+e);
						}
						try {
							colorInfo.add(data.getJSONObject(1).getJSONObject("color4").getString("name"));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color4").getString("r")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color4").getString("g")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color4").getString("b")));
						} catch (Exception e) {
							System.out.println("MANOULA color4 "+e);
						}
						try {
							colorInfo.add(data.getJSONObject(1).getJSONObject("color5").getString("name"));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color5").getString("r")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color5").getString("g")));
							colorInfo.add(Integer.parseInt(data.getJSONObject(1).getJSONObject("color5").getString("b")));
						} catch (Exception e) {
							System.out.println("MANOULA color5 "+e);
						}
					} catch (Exception e) {}
					// Set even when no color parsed: with index 1 present but no colorN keys this
					// is an empty array, so no reset is sent and COLOR_INFO is "[]".
					cordovaData = new JSONArray(colorInfo);
				}
			} catch (Exception e) {
				System.out.println("loadProject: "+e);
			}
			isLiveFlag = false;
			// Always the image screen with no file path; the project's content is identified only
			// by PROJECT_ID.
			return startVisualizerWithPhoto(null, isLiveFlag, false, cordovaData == null);
		}
		else if(action.equals("findColor")){
			System.out.println("MANOULA findColor "+data.getString(0));
			// The argument is read before the call, so a missing index 0 throws JSONException
			// instead of opening the chooser.
			return findColor(data.getString(0));
		}
		// False tells Cordova the action name was not recognized.
		return false;
	}

	/**
	 * Opens the color chooser screen on the UI thread, passing the image path when one is given;
	 * it does not read or change the stored colors or mode.
	 */
	public boolean findColor(final String filename) {
		mcordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Context mcont = mcordova.getActivity().getApplicationContext();
				Intent intent = new Intent(mcont,sdkColorChooserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (filename!=null) {
					intent.putExtra("IMAGE_PATH",filename);
				}
				mcont.startActivity(intent);
			}
		});
		return true;
	}

	/**
	 * Sends newProject first when asked, then starts the video or image screen with whichever of
	 * IMAGE_PATH, PROJECT_ID and COLOR_INFO are set. It returns true at once, before the screen
	 * starts.
	 */
	public boolean startVisualizerWithPhoto(final String filename, final boolean isLive, final boolean selectedFromRoll, final boolean shouldResetColors){
		System.out.println("!!!!!!!!!!!!!startVisualizerWithPhoto!!!!!!!!!!!!!");
		// newProject is queued before the screen-starting runnable below is scheduled.
		if(shouldResetColors) {
			System.out.println("MANOULA shouldResetColors: "+shouldResetColors);
			sendJS("dispatchEvent(new CustomEvent('newProject'))");
		}
		if(cordovaDataProjectId != null) {
			System.out.println("MANOULA cordovaDataProjectId: "+cordovaDataProjectId);
			System.out.println(cordovaDataProjectId);
		}
		// The intent is built on the UI thread from the static fields as they are at call time, so a
		// later call that clears them does not change it.
		final String projectId = cordovaDataProjectId;
		final JSONArray colorData = cordovaData;
		mcordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Context mcont = mcordova.getActivity().getApplicationContext();
				Intent intent;
				// Launched from the application context, which has no task of its own, so
				// FLAG_ACTIVITY_NEW_TASK is needed for startActivity.
				if(isLive) {
					intent = new Intent(mcont,sdkVideoActivity.class);
				} else {
					intent = new Intent(mcont,sdkImageActivity.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (filename!=null) {
					intent.putExtra("IMAGE_PATH",filename);
				}
				if(projectId != null) {
					intent.putExtra("PROJECT_ID", projectId);
				}
				try {
					if(colorData != null) {
						System.out.println("MANOULA cordovaData"+colorData.toString());
						intent.putExtra("COLOR_INFO", colorData.toString());
					}
				} catch (Exception e) {
					System.out.println("COLOR_INFO putExtra: "+e);
				}
				mcont.startActivity(intent);
				// visualizerLoaded is sent only after startActivity has returned on the UI thread.
				sendJS("dispatchEvent(new CustomEvent('visualizerLoaded'))");
			}
		});
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Lets the Cordova base class keep its own references before the static copies are stored.
		super.initialize(cordova, webView);
		// The fields are static, so the last initialized instance wins.
		mwebView = webView;
		mcordova = cordova;
	}

	/**
	 * Has no side effects and always returns true; the startLive action in execute calls
	 * startVisualizerWithPhoto itself.
	 */
	public boolean startLive(JSONArray data) {
		return true;
	}

	public boolean openPage(JSONArray data) {
		// If either index is missing, the JSONException is printed, no event is sent and true is
		// still returned.
		try {
			// values are quoted as JS string literals so quotes in them cannot break out of the script
			sendJS("dispatchEvent(new CustomEvent('openPage', { 'detail': {'page': "+JSONObject.quote(data.getString(0))+", 'switchType': "+JSONObject.quote(data.getString(1))+"} }))");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Posts the script to the web view's own thread, since the calling thread may differ. Scripts
	 * run in the order they were posted.
	 */
	public void sendJS(final String js) {
    mwebView.getView().post(new Runnable() {
      @Override
      public void run() {
        // On API 19 and up the script goes through the web view's sendJavascript; older versions
        // load it as a javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
  				mwebView.sendJavascript(js);
        }
        else {
          mwebView.loadUrl("javascript:" + js);
        }
      }
    });
  }
}
