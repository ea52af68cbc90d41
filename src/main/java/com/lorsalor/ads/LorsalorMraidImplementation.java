/*
 * Runs the native side of an MRAID-style bridge between an ad page in a web view and the Android
 * window system. The page's requests arrive as URLs in parseUrl, which dispatches them by
 * reflection to the matching mraid_ method. Those methods move the media view in and out of the
 * WindowManager for resize and expand, set orientation, open calendar, video and image-saving
 * actions, and report state back by running JavaScript against mraidbridge through call. Setup
 * needs two signals, ready() and init(), in either order. The opened flag, wmView and resizedLoc
 * carry the open or resized state from one call to the next.
 */
package com.lorsalor.ads;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class LorsalorMraidImplementation implements LorsalorActionButtonsCallback, LorsalorMediaCallback {
	public static final String TAG = "LorsalorMraidImplementation";
	/**
	 * Ad container that hosts mView when it is not opened; chosen in setupViews from the
	 * activity's bridged view, the media view's own field, or its parent.
	 */
	LorsalorAdView adView;
	WindowManager wm;
	Context context;
	LorsalorAd ad;
	LorsalorAd oldAd;
	LorsalorWebView webview;
	/**
	 * View that the window manager currently holds, either mView or the full-screen view built by
	 * a URL expand; close() removes this one.
	 */
	View wmView;
	LorsalorMediaView mView;
	LorsalorActionButtons actionButtons;
	/**
	 * Set once init() has sent its events, so later init() calls do nothing.
	 */
	boolean initOk = false;
	/**
	 * Records that init() was requested, so that ready() can run it if it was requested before the
	 * page was ready.
	 */
	boolean doInit = false;
	boolean ready = false;
	/**
	 * Set at the end of a successful setupViews.
	 */
	boolean viewsReady = false;
	/**
	 * True while the ad is resized or expanded; it gates back-key handling and decides whether
	 * resize adds the view to the window manager or updates its layout.
	 */
	boolean opened = false;
	/**
	 * Set when the page allows orientation change; the next onConfigurationChanged then switches
	 * the activity back to sensor orientation and clears this flag.
	 */
	boolean forceSensorOnConfigChange = false;

	private int fixWebViewCounter = 0;
	/**
	 * Window position from the last resize, used as the starting point when the page resizes again
	 * while already opened.
	 */
	private int[] resizedLoc = new int[2];

	/**
	 * Handler bound to the thread that built this object; used for delayed re-adds, orientation
	 * resets and posting results from the download thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Used both to bound valid month days (-31..31) and to offset them into the seen-day array in
	 * translateMonthIntegersToDays.
	 */
	private static final int MAX_NUMBER_DAYS_IN_MONTH = 31;
	/**
	 * Tried in order by parseDate: first with seconds, then without.
	 */
	private static final String []DATE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ssZZZZZ",
		"yyyy-MM-dd'T'HH:mmZZZZZ"
	};

	LorsalorLocales locales;

	/**
	 * Map variant so that parseUrl can dispatch a forceinit URL that carries query parameters.
	 */
	public void mraid_forceinit(LinkedHashMap<String, String> arguments) {
		mraid_forceinit();
	}

	/**
	 * Runs init() and then marks the web view as having the protocol, even when init() returned
	 * early because the page was not ready yet.
	 */
	public void mraid_forceinit() {
		init();
		webview.hasMraidProtocol = true;
	}

	/**
	 * Sends the page its initial MRAID properties once both ready() and an init request have
	 * happened. On the first pass it sets up the views, then fires change events for supported
	 * features, screen size, placement type and default position, then viewable, the ready event
	 * and the default state. It returns early without side effects when not ready, when already
	 * done, or when setupViews fails.
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		// Set before the ready check so that a later ready() call can finish this request.
		doInit = true;
		if (!ready) {
			return;
		}

		if (initOk) {
			return;
		}

		// A false result leaves initOk unset; with doInit already true, a later ready() call
		// retries.
		if (!setupViews()) {
			return;
		}

		int[] screenSize = Utils.screenSize(context);

		// SMS support is reported from the same tel: check, so both are true or both false.
		String smsSupport = "false";
		String telSupport = "false";

		// Any number works here: only the ability to handle tel: intents is checked
		Intent telIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel://5550100000"));
		if (Utils.deviceCanHandleIntent(context, telIntent)) {
			smsSupport = "true";
			telSupport = "true";
		}

		String calendarSupport = isCalendarAvailable(context) ? "true" : "false";
		String pictureSupport = isStorePictureSupported(context) ? "true" : "false";
		// Inline video is reported only above API 10.
		String videoSupport = Utils.getAPIVersion() > Build.VERSION_CODES.GINGERBREAD_MR1 ? "true" : "false";

		call("document.body.style.margin = 0; document.body.style.padding = 0;");

		call("mraidbridge.fireChangeEvent({"
				+ "supports:{sms: " +smsSupport+ ", tel: " +telSupport+ ", calendar: " +calendarSupport+ ", storePicture: " +pictureSupport+ ",  inlineVideo: " +videoSupport+ "}"
				+ "})");

		call("mraidbridge.fireChangeEvent({"
				+ "screenSize:{width:" +screenSize[0]+ ", height:" +screenSize[1]+ "}"
				+ "})");


		// Interstitial-style ads (splashscreen) report 'interstitial'; every other ad reports
		// 'fixed'.
		call("mraidbridge.fireChangeEvent({placementType: " +
		     (ad.splashscreen ? "'interstitial'" : "'fixed'") + "})");


		int[] loc = new int[2];

		adView.getLocationInWindow(loc);

		// A full-screen ad's default position is the whole screen at 0,0; an inline ad uses the
		// container's window location and the ad's declared width and height.
		if (ad.splashscreen) {
			call("mraidbridge.fireChangeEvent({"
					+ "setDefaultPosition:{x: " +0+ ", y: " +0+ ", width: " +screenSize[0]+ ", height: " +screenSize[1]+ "}"
					+ "})");
		} else {
			call("mraidbridge.fireChangeEvent({"
					+ "setDefaultPosition:{x: " +loc[0]+ ", y: " +loc[1]+ ", width: " +ad.width+ ", height: " +ad.height+ "}"
					+ "})");
		}

		call("mraidbridge.fireChangeEvent({viewable:true})");

		// The ready event goes out only after every property above is set, and is followed by the
		// default state.
		call("mraidbridge.fireReadyEvent()");

		call("mraidbridge.fireChangeEvent({state:'default'})");

		initOk = true;

		fixWebView();
	}

	/**
	 * Empty handlers: parseUrl can dispatch init and ready from the page without error, while real
	 * setup goes through init() and ready().
	 */
	public void mraid_init() {}

	public void mraid_init(LinkedHashMap<String, String> arguments) {}

	public void mraid_ready() {}

	/**
	 * Hands the URL to the media view's own open handling.
	 */
	public void mraid_open(String url) {
		mView.open(url);
	}

	/**
	 * Moves mView into its own WindowManager window at an offset from its current place. It
	 * expects offsetX, offsetY and allowOffscreen, and width and height unless width is "-1". A
	 * missing or non-numeric value throws, and parseUrl catches and logs it.
	 */
	public void mraid_resize(LinkedHashMap<String, String> arguments) {
		int x = Integer.parseInt(arguments.get("offsetX"));
		int y = Integer.parseInt(arguments.get("offsetY"));
		boolean allowOffscreen = arguments.get("allowOffscreen").equals("true");

		int[] loc = new int[2];
		int[] loc2 = new int[2];

		Rect rectangle = new Rect();

		// A second resize starts from the last computed window position, because mView is by then
		// in the window manager rather than in the ad container.
		if (opened) {
			loc[0] = resizedLoc[0];
			loc[1] = resizedLoc[1];
		} else {
			mView.getLocationInWindow(loc);
		}

		// The visible display frame excludes system bars; its left and top are subtracted so
		// positions are relative to the usable area.
		adView.getWindowVisibleDisplayFrame(rectangle);

		// Requires the context to be an Activity; if the content view has no child, the resize is
		// abandoned before any window change.
		View parent = ((ViewGroup) ((Activity) context).findViewById(
				android.R.id.content)).getChildAt(0);

		if (parent == null) {
			return;
		}

		parent.getLocationInWindow(loc2);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		// With width "-1", width and height stay at the defaults of the fresh LayoutParams and
		// height is not read.
		if (!"-1".equals(arguments.get("width"))) {
			params.width = Integer.parseInt(arguments.get("width"));
			params.height = Integer.parseInt(arguments.get("height"));

		}

		params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		params.format = PixelFormat.TRANSLUCENT;

		// When offscreen placement is not allowed, the position is clamped into the usable screen.
		// Example: usable width 1080, x 900, width 300 gives 1200 > 1080, so x becomes 780; if the
		// width exceeds 1080, x becomes 0. Height is clamped the same way.
		if (!allowOffscreen) {

			params.x = loc[0] - rectangle.left + x;
			params.y = loc[1] - rectangle.top + y;

			int[] screenSize = Utils.screenSize(context);
			screenSize[0] -= rectangle.left;
			screenSize[1] -= rectangle.top;
			
			if (params.width + params.x > screenSize[0]) {
				params.x = screenSize[0] - params.width;
				if (params.x < 0) {
					params.x = 0;
				}
			}

			if (params.height + params.y > screenSize[1]) {
				params.y = screenSize[1] - params.height;
				if (params.y < 0) {
					params.y = 0;
				}
			}

		} else {
			// Offscreen allowed: the same offset arithmetic, without any clamping.
			params.x = loc[0] - rectangle.left + x;
			params.y = loc[1] - rectangle.top + y;
		}

		// Lets the window extend past screen limits, which the offscreen case needs.
		params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		// Saved for the next resize while opened; see resizedLoc.
		resizedLoc[0] = params.x;
		resizedLoc[1] = params.y;

		// First resize: mView leaves the ad container and becomes its own window. Later resizes
		// only update that window's layout.
		if (!opened) {
			adView.removeView(mView);
			wm.addView(mView, params);
			wmView = mView;
		}
		else {
			wm.updateViewLayout(mView, params);
		}

		// Focus is requested so the back-key listener set by handleBackButton receives key events.
		mView.setFocusableInTouchMode(true);
		mView.requestFocus();

		// Reports the clamped position, not the offset the page requested.
		call("mraidbridge.fireChangeEvent({"
				+ "position:{x: " +(params.x)+ ", y: " +(params.y)+ "}"
				+ "})");

		call("mraidbridge.fireChangeEvent({"
				+ "state:'resized'"
				+ "})");

		opened = true;

		fixWebView();
	}

	/**
	 * Expands to full screen in one of two ways. With a url argument it builds a second media view
	 * from a clone of the ad and shows that URL in a new full-screen window. Without one it moves
	 * mView itself into a full-screen window and adds the action buttons. Both ways set opened and
	 * report the screen size and the 'expanded' state.
	 */
	public void mraid_expand(LinkedHashMap<String, String> arguments) {

		int[] screenSize = Utils.screenSize(context);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		// URL expand: the clone keeps this.ad unchanged; if cloning fails, an error is reported to
		// the ad view and nothing is shown.
		if (arguments.get("url") != null) {
			LorsalorAd ad;
			try {
				ad = (LorsalorAd) this.ad.clone();
			} catch (Exception e) {
				e.printStackTrace();
				adView.adError(LorsalorAdView.ERR_GENERAL);
				return;
			}

			// The clone is shown as a full-screen, non-fixed MRAID ad whose object_url is the
			// requested URL, with a zero countdown and no inline HTML data.
			ad.splashscreen = true;
			ad.fixed = false;
			ad.mraid = true;

			ad.map.put("object_url", arguments.get("url"));
			ad.map.put("countdown", "0");

			ad.html.data = null;

			LorsalorMediaView view = new LorsalorMediaView(context, ad, screenSize[0], screenSize[1], 0, 0);

			// With this object as callback, the new view's close and error callbacks reach
			// expandFinished, which removes its window.
			view.setCallback(this);

			handleBackButton(view);
			handleBackButton(view.webview);

			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			params.format = PixelFormat.TRANSLUCENT;


			String useCustomClose = arguments.get("shouldUseCustomClose");

			// Here the close button appears only when shouldUseCustomClose is exactly "false"; a
			// missing value shows none, unlike the other branch.
			if (useCustomClose != null && useCustomClose.equals("false")) {
				view.displayClose();
			}
			
			wm.addView(view, params);
			wmView = view;

			// Gives the expanded view the same ad container as the inline view.
			view.adView = adView;

			view.setFocusableInTouchMode(true);
			view.requestFocus();

			view.display(0);
		} else {

			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			params.format = PixelFormat.TRANSLUCENT;

			// Same-view expand: mView leaves its container and is shown full screen; close() puts
			// it back later.
			adView.removeView(mView);

			wm.addView(mView, params);
			wmView = mView;

			String useCustomClose = arguments.get("shouldUseCustomClose");
			// A missing shouldUseCustomClose counts as "false", so the native close button is
			// shown.
			if (useCustomClose == null) {
				mraid_usecustomclose("false");
			} else {
				mraid_usecustomclose(useCustomClose);
			}

			mView.setFocusableInTouchMode(true);
			mView.requestFocus();

			actionButtons.addButtons();
		}

		opened = true;

		fixWebView();

		// The size reported is the full screen size in both branches.
		call("mraidbridge.fireChangeEvent({"
				+ "sizeChange:{width: " + screenSize[0] + ", height: " + screenSize[1] + "}"
				+ "})");

		call("mraidbridge.fireChangeEvent({"
				+ "state:'expanded'"
				+ "})");
	}

	public void mraid_close() {
		close();
	}

	/**
	 * Any value other than "true", including an empty string, shows the native close button.
	 */
	public void mraid_usecustomclose(String s) {
		if (!s.equals("true")) {
			actionButtons.displayClose(true);
		} else {
			actionButtons.displayClose(false);
		}
	}

	public void mraid_playVideo(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		((Activity) context).startActivity(intent);
	}

	public void mraid_storePicture(String url) {
		showUserDownloadImageAlert(url);
	}

	public void mraid_createCalendarEvent(LinkedHashMap<String, String> arguments) {
		createCalendarEvent(arguments);
	}

	/**
	 * Applies allowOrientationChange and forceOrientation to the activity's requested orientation.
	 * Example: force "portrait" with allow "true" locks portrait now; the next configuration
	 * change then returns to sensor orientation after 300 ms.
	 */
	public void mraid_setOrientationProperties(LinkedHashMap<String, String> arguments) {
		String allowOrientationChangeString = arguments.get("allowOrientationChange");

		boolean allowOrientationChange = true;

		// Anything other than "true", including a missing value, disallows orientation changes.
		if (allowOrientationChangeString == null || !allowOrientationChangeString.equals("true")) {
			allowOrientationChange = false;
		}

		String forceOrientationString = arguments.get("forceOrientation");

		if (forceOrientationString == null) {
			forceOrientationString = "none";
		}

		int orientation = 0;

		// A forced portrait or landscape lock wins over allowOrientationChange.
		if (forceOrientationString.equals("portrait")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (forceOrientationString.equals("landscape")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			// With no forced orientation and changes disallowed, the current orientation is locked
			// instead of following the sensor.
			if (!allowOrientationChange) {
				orientation = Utils.getOrientation((Activity) context);
			}
		}

		((Activity) context).setRequestedOrientation(orientation);

		if (allowOrientationChange) {
			forceSensorOnConfigChange = true;
		}

		fixWebView();
	}

	/**
	 * Reports new dimensions to the page after a configuration change. A pending sensor reset from
	 * setOrientationProperties is posted with a 300 ms delay and cleared, so it runs only once per
	 * setOrientationProperties call.
	 */
	public void onConfigurationChanged(int width, int height) {

		if (forceSensorOnConfigChange) {

			mHandler.postDelayed(new Runnable() {
				public void run() {
					((Activity) context).setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}, 300);

			forceSensorOnConfigChange = false;
		}

		// Only interstitial-style ads get a sizeChange here; every ad gets the new screen size.
		if (ad.splashscreen) {
			call("mraidbridge.fireChangeEvent({"
					+ "sizeChange:{width: " + width + ", height: " + height + "}"
					+ "})");
		}

		call("mraidbridge.fireChangeEvent({"
				+ "screenSize:{width: " + width + ", height: " + height + "}"
				+ "})");

		fixWebView();
	}

	private void fixWebView() {
	}


	/**
	 * Creates the action buttons with the close button hidden, makes the media view and web view
	 * fill their parents, and installs back-key handling on both. View ownership is decided later
	 * in setupViews.
	 */
	public LorsalorMraidImplementation(Context context, LorsalorAd ad, LorsalorWebView webview, LorsalorMediaView mView) {
		actionButtons = new LorsalorActionButtons(context, true);
		actionButtons.displayClose(false);
		this.webview = webview;
		this.context = context;
		this.mView = mView;
		this.ad = ad;

		// Window manager used for every resize and expand window this object creates.
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		actionButtons.setCallback(this);

		this.mView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));


		this.webview.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		handleBackButton(this.mView);
		handleBackButton(this.webview);

		locales = new LorsalorLocales();
	}

	/**
	 * Close, general error and HTML error from a URL-expanded view all go to expandFinished, which
	 * removes that view's window and returns the page to 'default'.
	 */
	@Override
	public void onAdClose(LorsalorMediaView mView, boolean forceClose) {
		expandFinished(mView);
	}

	@Override
	public Boolean onEnd(LorsalorMediaView mView) {
		return true;
	}

	public void onAdShow() {}

	@Override
	public void onGeneralError(LorsalorMediaView mView) {
		expandFinished(mView);
	}

	@Override
	public void onVisible(LorsalorMediaView mView) {}

	@Override
	public void onVisible(LorsalorMediaView mView, boolean isLorsalorRedirect) {}

	@Override
	public void onAdClicked(LorsalorMediaView mView) {
	}

	/**
	 * An expanded view is displayed as soon as its HTML has loaded.
	 */
	@Override
	public void onHtmlAdLoaded(LorsalorMediaView mView) {
		mView.display(0);
	}

	@Override
	public void onHtmlAdError(LorsalorMediaView mView) {
		expandFinished(mView);
	}

	@Override
	public void onMediaError(LorsalorMediaView mv, int code) {}

	@Override
	public void onMute(LorsalorActionButtons v, boolean mute) {}

	@Override
	public void onProxyAdClosed(LorsalorMediaView mView) {}

	@Override
	public void onProxyAdError(LorsalorMediaView mView) {}

	@Override
	public void onProxyAdLoaded(LorsalorMediaView mView) {}

	/**
	 * The action buttons' close, and the back key when it cannot go back, both end in close().
	 */
	@Override
	public void onClose(LorsalorActionButtons v, boolean fromBackPress) {
		close();
	}

	/**
	 * Handles key-down events only while opened. Back first steps back through the web view's
	 * history; once there is none, it closes the opened ad. Other keys, and every key while not
	 * opened, are not consumed.
	 */
	public void handleBackButton(View v) {
		v.setOnKeyListener (new View.OnKeyListener() {
					public boolean onKey (View v, int keyCode, KeyEvent event) {

						if (opened && event.getAction() == KeyEvent.ACTION_DOWN) {

							if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
								webview.goBack();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_BACK) {
								onClose(actionButtons, true);
								return true;
							}
						}

						return false;
					}
				});
	}

	/**
	 * Undoes resize or expand. It notifies the media view, clears opened, pauses every video
	 * element in the page, puts the view back for fixed ads, reports 'hidden' or 'default', and
	 * finishes a hosting LorsalorAdActivity.
	 */
	private void close() {

		mView.onClose(null, false);

		opened = false;

		call("var els = document.getElementsByTagName('video');\n" +
				"for (var i = 0; i < els.length; i++) {\u00a0\n" +
				"   els[i].pause();\n" +
				"}");

		// Only fixed ads have their window removed and mView returned to the container; any
		// failure in that step is printed and skipped.
		if (ad.fixed) {
			try {
				wm.removeView(wmView);

				// mView goes back into the ad container 50 ms after its window is removed, filling
				// the container; a URL-expanded view is not re-added.
				if (wmView == mView) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							adView.addView(mView, params);
						}
					}, 50);
				}


				actionButtons.displayClose(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			fixWebView();
		}

		// Interstitial-style ads report 'hidden' after closing; inline ads report 'default'.
		if (ad.splashscreen) {
			call("mraidbridge.fireChangeEvent({"
					+ "state:'hidden'"
					+ "})");
		} else {
			call("mraidbridge.fireChangeEvent({"
					+ "state:'default'"
					+ "})");
		}

		if (context instanceof LorsalorAdActivity) {
			((LorsalorAdActivity) context).close(true);
		}
	}

	/**
	 * Translates the page's event parameters into a calendar insert intent and starts it. Every
	 * failure is reported back to the page through fireErrorEvent: no calendar app, invalid
	 * parameters with the exception message, any other failure, or calendar not available.
	 */
	protected void createCalendarEvent(Map<String, String> parameters) {
		if (isCalendarAvailable(context)) {
			try {
				Map<String, Object> formattedCalendarEventParameters =
						translateJSParamsToAndroidCalendarEventMapping(parameters);

				Intent calIntent = new Intent(Intent.ACTION_INSERT)
						.setType("vnd.android.cursor.item/event");


				// Each extra keeps its type: Long for begin and end times, Integer for
				// availability, and String for every other value.
				for (String key : formattedCalendarEventParameters.keySet()) {
					Object value = formattedCalendarEventParameters.get(key);
					if (value instanceof Long) {
						calIntent.putExtra(key, ((Long) value).longValue());
					} else if (value instanceof Integer) {
						calIntent.putExtra(key, ((Integer) value).intValue());
					} else {
						calIntent.putExtra(key, (String) value);
					}
				}

				// NEW_TASK lets the intent start from a context that may not be an Activity.
				calIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(calIntent);
			} catch (ActivityNotFoundException a) {
				Log.e(TAG, "no calendar app installed");
				fireErrorEvent(
						"createCalendarEvent",
						"Action is unsupported on this device - no calendar app installed");
			} catch (IllegalArgumentException i) {
				// NumberFormatException from interval or day lists is an IllegalArgumentException
				// and lands here with its own message.
				Log.e(TAG, "create calendar: invalid parameters " + i.getMessage());
				fireErrorEvent(
						"createCalendarEvent",
						i.getMessage());
			} catch (Exception e) {
				Log.e(TAG, "could not create calendar event");
				fireErrorEvent(
						"createCalendarEvent",
						"could not create calendar event");
			}
		} else {
			// Reached whenever isCalendarAvailable is false, whether from the API level or from no
			// activity handling the intent.
			Log.e(TAG, "unsupported action createCalendarEvent for devices pre-ICS");
			fireErrorEvent(
					"createCalendarEvent",
					"Action is unsupported on this device (need Android version Ice Cream Sandwich or above)");
		}
	}

	/**
	 * Builds the calendar extras map. description and start are required; end, location, summary,
	 * transparency and the recurrence keys are optional. The page's description becomes the event
	 * title and its summary becomes the event description.
	 */
	private Map<String, Object> translateJSParamsToAndroidCalendarEventMapping(
			Map<String, String> parameters) throws Exception {

		Map<String, Object> eventMap = new HashMap<String, Object>();

		// Checks for the keys only; a null start is rejected just below.
		if (parameters.containsKey("description") == false ||
				parameters.containsKey("start") == false) {
			throw new IllegalArgumentException("Missing start and description fields");
		}

		eventMap.put(CalendarContract.Events.TITLE, parameters.get("description"));

		// Required dates
		if (parameters.containsKey("start") && parameters.get("start") != null) {
			Date startDate = parseDate(parameters.get("start"));
			if (startDate != null) {
				eventMap.put(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
			} else {
				throw new IllegalArgumentException(
						"Invalid calendar event: start time is malformed. " +
				"Date format expecting (yyyy-MM-DDTHH:MM:SS-xx:xx) or (yyyy-MM-DDTHH:MM-xx:xx) i.e. 2013-08-14T09:00:01-08:00");
			}
		} else {
			throw new IllegalArgumentException(
					"Invalid calendar event: start is null.");
		}

		// Optional Dates
		if (parameters.containsKey("end") && parameters.get("end") != null) {
			Date endDate = parseDate(parameters.get("end"));
			if (endDate != null) {
				eventMap.put(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
			} else {
				throw new IllegalArgumentException(
						"Invalid calendar event: end time is malformed. " +
				"Date format expecting (yyyy-MM-DDTHH:MM:SS-xx:xx) or (yyyy-MM-DDTHH:MM-xx:xx) i.e. 2013-08-14T09:00:01-08:00");
			}
		}

		if (parameters.containsKey("location")) {
			eventMap.put(CalendarContract.Events.EVENT_LOCATION, parameters.get("location"));
		}

		if (parameters.containsKey("summary")) {
			eventMap.put(CalendarContract.Events.DESCRIPTION, parameters.get("summary"));
		}

		// "transparent" marks the time as free; any other value marks it busy.
		if (parameters.containsKey("transparency")) {
			int availability = parameters.get("transparency").equals("transparent") ?
					CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY;
			eventMap.put(CalendarContract.Events.AVAILABILITY, availability);
		}

		// Recurring rules
		String recurrenceRule = parseRecurrenceRule(parameters);
		eventMap.put(CalendarContract.Events.RRULE, recurrenceRule);

		return eventMap;
	}

	/**
	 * Returns the first successful parse among DATE_FORMATS, or null when both fail. A value
	 * without seconds fails the first pattern and is tried against the second.
	 */
	private Date parseDate(String s) {
		Date date = null;
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			try {
				date = new SimpleDateFormat(DATE_FORMATS[i]).parse(s);
				if (date != null) {
					return date;
				}
			} catch (Exception e) {
			}
		}

		return date;
	}

	/**
	 * Builds an RRULE string from frequency, interval and the day lists. Example: frequency
	 * weekly, interval 2, daysInWeek "1,3,7" gives "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE,SU;".
	 * Without frequency it returns an empty string, and an unknown frequency throws.
	 */
	private String parseRecurrenceRule(Map<String, String> parameters) throws IllegalArgumentException {
		StringBuilder recurrenceRuleValueBuilder = new StringBuilder();

		if (parameters.containsKey("frequency")) {
			String frequency = parameters.get("frequency");
			int interval = -1;

			// -1 means no interval was given; a non-numeric interval throws NumberFormatException.
			if (parameters.containsKey("interval")) {
				interval = Integer.parseInt(parameters.get("interval"));
			}

			if ("daily".equals(frequency)) {
				recurrenceRuleValueBuilder.append("FREQ=DAILY;");
				if (interval != -1) {
					recurrenceRuleValueBuilder.append("INTERVAL=" + interval + ";");
				}
			} else if ("weekly".equals(frequency)) {
				recurrenceRuleValueBuilder.append("FREQ=WEEKLY;");
				if (interval != -1) {
					recurrenceRuleValueBuilder.append("INTERVAL=" + interval + ";");
				}

				// daysInWeek is read only for weekly rules and daysInMonth only for monthly rules.
				if (parameters.containsKey("daysInWeek")) {
					String byDay = translateWeekIntegersToDays(parameters.get("daysInWeek"));
					if (byDay == null) {
						throw new IllegalArgumentException("invalid ");
					}
					recurrenceRuleValueBuilder.append("BYDAY=" + byDay + ";");
				}

			} else if ("monthly".equals(frequency)) {
				recurrenceRuleValueBuilder.append("FREQ=MONTHLY;");
				if (interval != -1) {
					recurrenceRuleValueBuilder.append("INTERVAL=" + interval + ";");
				}

				if (parameters.containsKey("daysInMonth")) {
					String byMonthDay = translateMonthIntegersToDays(parameters.get("daysInMonth"));
					if (byMonthDay == null) {
						throw new IllegalArgumentException();
					}
					recurrenceRuleValueBuilder.append("BYMONTHDAY=" + byMonthDay + ";");
				}
			} else {
				throw new IllegalArgumentException("frequency is only supported for daily, weekly, and monthly.");
			}
		}

		return recurrenceRuleValueBuilder.toString();
	}

	/**
	 * Turns a comma list of week day numbers into BYDAY codes in input order, dropping duplicates.
	 * Example: "1,1,7,0" gives "MO,SU".
	 */
	private String translateWeekIntegersToDays(String daysInWeek) throws IllegalArgumentException {
		StringBuilder byDayValueBuilder = new StringBuilder();

		boolean []daysFound = new boolean[7];
		String []dayStringArray = daysInWeek.split(",");

		for (int idx = 0; idx < dayStringArray.length; ++idx) {
			int dayNumber = Integer.parseInt(dayStringArray[idx]);
			// 7 and 0 both mean Sunday; they share one seen slot.
			if (dayNumber == 7) {
				dayNumber = 0;
			}
			// Numbers above 7 or below 0 overflow the 7-slot array and throw before reaching the
			// day lookup.
			if (daysFound[dayNumber] == false) {
				String day = dayNumberToDayOfWeekString(dayNumber);
				byDayValueBuilder.append(day +",");
				daysFound[dayNumber] = true;
			}
		}

		// There should be at least 1 days of the week
		if (dayStringArray.length == 0) {
			throw new IllegalArgumentException(
					"must have at least 1 day of the week if specifying repeating weekly");
		}

		// Removes the trailing comma left by the append loop.
		byDayValueBuilder.deleteCharAt(byDayValueBuilder.length() - 1);
		return byDayValueBuilder.toString();
	}

	/**
	 * Turns a comma list of month days into BYMONTHDAY values, keeping negatives (counted from
	 * month end) and dropping duplicates. Example: "-1,15,-1" gives "-1,15".
	 */
	private String translateMonthIntegersToDays(String daysInMonths) throws IllegalArgumentException {
		StringBuilder byMonthDayValueBuilder = new StringBuilder();

		// 63 slots map days -31..31 to indexes 0..62.
		boolean []daysFound = new boolean[MAX_NUMBER_DAYS_IN_MONTH * 2 + 1];
		String []dayStringArray = daysInMonths.split(",");

		for (int idx = 0; idx < dayStringArray.length; ++idx) {
			int dayNumber = Integer.parseInt(dayStringArray[idx]);
			// Day 0 passes the index step and is rejected by dayNumberToDayOfMonthString.
			int actualDayIndex = dayNumber + MAX_NUMBER_DAYS_IN_MONTH;

			if (daysFound[actualDayIndex] == false) {
				String day = dayNumberToDayOfMonthString(dayNumber);
				byMonthDayValueBuilder.append(day + ",");
				daysFound[actualDayIndex] = true;
			}
		}

		// There should be at least 1 days of the month
		if (dayStringArray.length == 0) {
			throw new IllegalArgumentException(
					"must have at least 1 day of the month if specifying repeating weekly");
		}

		byMonthDayValueBuilder.deleteCharAt(byMonthDayValueBuilder.length() - 1);
		return byMonthDayValueBuilder.toString();
	}

	/**
	 * Maps 0..6 to the RRULE day codes, Sunday first; any other number throws.
	 */
	private String dayNumberToDayOfWeekString(int day) throws IllegalArgumentException {
		String dayOfWeek = null;

		switch(day) {
		case 0:
			dayOfWeek = "SU";
			break;
		case 1:
			dayOfWeek = "MO";
			break;
		case 2:
			dayOfWeek = "TU";
			break;
		case 3:
			dayOfWeek = "WE";
			break;
		case 4:
			dayOfWeek = "TH";
			break;
		case 5:
			dayOfWeek = "FR";
			break;
		case 6:
			dayOfWeek = "SA";
			break;
		default:
			throw new IllegalArgumentException(
					"invalid day of week " + day);
		}

		return dayOfWeek;
	}

	/**
	 * Accepts -31..31 except 0 and returns it as text.
	 */
	private String dayNumberToDayOfMonthString(int day) throws IllegalArgumentException {
		if (day == 0 || day < -MAX_NUMBER_DAYS_IN_MONTH || day > MAX_NUMBER_DAYS_IN_MONTH) {
			throw new IllegalArgumentException(
					"invalid day of month " + day);
		}

		return "" + day;
	}

	/**
	 * Reports an error to the page when storage is unavailable; otherwise asks the user to confirm
	 * before downloading.
	 */
	protected void showUserDownloadImageAlert(final String url) {
		if (!isStorePictureSupported(context)) {
			call("mraidbridge.fireErrorEvent('storePicture', 'Failed to save image (SD card not mounted or no permission)')");
		} else {
			showUserDialog(url);
		}
	}

	/**
	 * Posted through the handler so the toast is shown on that handler's thread.
	 */
	private void showUserToast(final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				int duration =Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, message, duration);
				toast.show();
			}
		});
	}

	/**
	 * Folder named by the locale's pictures string under external storage.
	 */
	private File getPictureStoragePath() {
		return new File(Environment.getExternalStorageDirectory(), locales.pictures);
	}

	/**
	 * Downloads the image on a new thread into the pictures folder. The name comes from the URL
	 * path, or the Location header if one is present, plus an image extension from Content-Type.
	 * The file is then announced to the media scanner. Any failure posts a toast and an error
	 * event to the page through the handler.
	 */
	@SuppressWarnings("deprecation")
	private void downloadImage(final String uriString) {
		final File f = getPictureStoragePath();
		f.mkdirs();

		// Stream fields are kept so that finally can close whichever streams were opened.
		new Thread(new Runnable() {
			InputStream pictureInputStream;
			OutputStream pictureOutputStream;
			private URI uri;

			public void run() {
				try {
					uri = URI.create(uriString);
					final HttpParams httpParams = new BasicHttpParams();
					HttpClientParams.setRedirecting(httpParams, true);
					final HttpClient httpClient = new DefaultHttpClient();
					final HttpResponse response = httpClient.execute(new HttpGet(uri));
					pictureInputStream = response.getEntity().getContent();
					// get redirect URI if it exists
					Header targetLocation = response.getFirstHeader("Location");
					if (targetLocation != null) {
						String header_uri = targetLocation.getValue();
						if (header_uri != null) {
							uri = URI.create(header_uri);
						}
					}
					// Uses the redirected URI when a Location header was present; the body is
					// still the one from the first response.
					String filename = getFileNameForUriAndHttpResponse(uri, response);
					File outputFile = new File(f, filename);
					String fileString = outputFile.toString();
					pictureOutputStream = new FileOutputStream(outputFile);
					byte[] buffer = new byte[65536];
					int l;
					try {
						while ((l = pictureInputStream.read(buffer)) != -1) {
							pictureOutputStream.write(buffer, 0, l);
						}
					} catch (IOException e) {
						// A read or write failure deletes the partial file before the error goes
						// to the outer catch.
						outputFile.delete();
						throw e;
					}

					loadPictureIntoGalleryApp(fileString);
				} catch (final Exception e) {
					e.printStackTrace();
					// The failure toast and JavaScript call are posted through the handler instead
					// of running on the download thread.
					mHandler.post(new Runnable() {
						public void run() {
							showUserToast(locales.failedToDownloadImage);
							call("mraidbridge.fireErrorEvent('storePicture', 'Error downloading and saving image file.')");
						};
					});
				} finally {
					try {
						if (pictureInputStream != null)
							pictureInputStream.close();
						if (pictureOutputStream != null)
							pictureOutputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Broadcasts a media scan for the saved file so the gallery picks it up.
			private void loadPictureIntoGalleryApp(String absolutePath) {
				final Uri fileLocationUri = Uri.fromFile(new File(absolutePath));
				final Intent loadIntoGallery = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileLocationUri);
				context.sendBroadcast(loadIntoGallery);
			}
		}).start();
	}

	/**
	 * Confirmation dialog; only OK starts downloadImage, while cancel or dismiss does nothing.
	 */
	private void showUserDialog(final String url) {

		new AlertDialog.Builder(context)
				.setTitle(locales.saveImage)
				.setMessage(locales.downloadImageToGallery)
				.setNegativeButton(locales.cancel, null)
				.setPositiveButton(locales.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadImage(url);
					}
				}).setCancelable(true).show();
	}

	/**
	 * Derives the saved file name from the URI path's last segment and the first image/ part of
	 * Content-Type. Example: path /img/banner with "image/png; charset=x" gives "banner.png";
	 * "banner.png" stays unchanged.
	 */
	private String getFileNameForUriAndHttpResponse(URI uri,
			HttpResponse httpResponse) {
		String path = uri.getPath();
		// A URI without a path yields null.
		if (path == null)
			return null;
		String fileName = new File(path).getName();

		Header[] headers = httpResponse.getHeaders("Content-Type");
		if (headers.length > 0) {
			String contentType = headers[0].getValue();
			String[] parts = contentType.split(";");
			for (String part : parts) {
				if (part.contains("image/")) {
					// The extension is the text after the slash in the image/ part.
					String fileType = "." + part.split("/")[1];
					if (!fileName.endsWith(fileType)) {
						fileName = fileName + fileType;
					}
					break;
				}
			}
		}

		return fileName;
	}

	/**
	 * Requires mounted external storage and the write-storage permission.
	 */
	private static boolean isStorePictureSupported(Context context) {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && (context
				.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
	}

	/**
	 * Requires Ice Cream Sandwich or later and an activity that accepts a calendar event insert.
	 */
	private static boolean isCalendarAvailable(Context context) {
		Intent calIntent = new Intent(Intent.ACTION_INSERT)
				.setType("vnd.android.cursor.item/event");

		int apiVersion = Utils.getAPIVersion();

		return apiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Utils.deviceCanHandleIntent(context, calIntent);
	}

	/**
	 * Second half of the ready/init handshake: runs init() if the page already asked for it.
	 */
	public void ready() {
		ready = true;
		if (doInit) {
			init();
		}
	}

	/**
	 * Decides which container and layout params fit how the ad is hosted, makes all three views
	 * transparent, adds the action buttons to mView and injects a viewport meta tag. It returns
	 * true only on the first successful call.
	 */
	private boolean setupViews() {
		if (viewsReady) {
			return false;
		}

		// Interstitial-style ads take their container from the activity's bridged ad view when
		// shown in LorsalorAdActivity, otherwise from the media view's own adView field.
		if (ad.splashscreen) {
			if (context instanceof LorsalorAdActivity) {
				LorsalorAdActivity act = (LorsalorAdActivity) context;
				adView = LorsalorAdActivity.bridgeAdView.get();

				act.fixView.setBackgroundColor(Color.TRANSPARENT);

				mView.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
			} else {
				adView = mView.adView;
				mView.setLayoutParams(new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT));

				fixWebView();
			}

			// Interstitials hide the media view's close button and show the action buttons' one
			// instead.
			mView.displayClose(false);
			actionButtons.displayClose(true);

		} else {
			// Inline ads need mView already attached to its container; if it has no parent, setup
			// fails and viewsReady stays false so a later attempt can retry.
			adView = (LorsalorAdView) mView.getParent();
			if (adView == null) {
				Log.e(TAG, "Can setup views");
				return false;
			}
			mView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		webview.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		adView.setBackgroundColor(Color.TRANSPARENT);
		mView.setBackgroundColor(Color.TRANSPARENT);
		webview.setBackgroundColor(Color.TRANSPARENT);

		mView.addView(actionButtons.getView());
		// Hardware layers are set only above API 10.
		if (Utils.getAPIVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) {
			LorsalorMediaViewLegacy.setLayerType(mView, View.LAYER_TYPE_HARDWARE);
		}

		// Adds a viewport meta tag that fixes the scale at device width, unless the page's head
		// already has one.
		String js = "var head = document.getElementsByTagName('head');\n" +
				"if (head[0]) {\n" +
				"    els = head[0].childNodes;\n" +
				"}\n" +
				"var found = false;\n" +
				"for (var i = 0; i < els.length; i++) {\n" +
				"    if (els[i].tagName == 'META') {\n" +
				"        if (els[i].getAttribute('name') == 'viewport') {\n" +
				"              found = true;\n" +
				"        }\n" +
				"    }\n" +
				"}\n\n" +
				"if (!found) {\n" +
				"    if (!head) {\n" +
				"        document.body.appendChild('head');\n" +
				"    }\n" +
				"    var vp = document.createElement('meta');\n" +
				"    vp.setAttribute('name', 'viewport');\n" +
				"    vp.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0');\n" +
				"    document.getElementsByTagName('head')[0].appendChild(vp);\n" +
				"}";

		call(js);

		viewsReady = true;

		return true;
	}

	/**
	 * Splits a query string on & and = into a LinkedHashMap, URI-decoding each name and value and
	 * keeping their order; a later duplicate name overwrites the earlier value. A pair without =
	 * makes substring throw, which parseUrl catches.
	 */
	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();

		String[] pairs = query.split("&");

		for (String pair : pairs) {
			int idx = pair.indexOf("=");

			query_pairs.put(Uri.decode(pair.substring(0, idx)), Uri.decode(pair.substring(idx + 1)));
		}

		return query_pairs;
	}

	/**
	 * Every message to the page goes through this: the script runs in the web view as a
	 * javascript: URL.
	 */
	private void call(String script) {
		webview.loadUrl("javascript:" + script);
	}

	/**
	 * JSONObject.quote escapes the message into a JavaScript string literal, so quotes inside it
	 * cannot break the call.
	 */
	private void fireErrorEvent(String functionName, String args) {
		call(new StringBuilder("mraidbridge.fireErrorEvent(").append("\"")
				.append(functionName).append("\", ")
				.append(JSONObject.quote(args)).append(")").toString());
	}

	public void parseUrl(String url) {
		String name;
		Map<String, String> map;

		try {

			// Drops a fixed eight-character prefix; the rest up to '?' is the method name.
			String query = url.substring(8);

			if (query.indexOf("?") > -1) {
				name = query.substring(0, query.indexOf("?"));
				map = parseQuery(query.substring(query.indexOf("?") + 1, query.length()));
			} else {
				map = new LinkedHashMap<String, String>();
				name = query;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to parse mraid query : " + url);
			return;
		}

		// Values are passed in query order, one String parameter each, so the order in the URL
		// must match the target method's parameters.
		String[] args = new String[map.size()];
		Class<?>[] classes = new Class[args.length];
		int i = 0;
		for (Map.Entry<String, String> e : map.entrySet()) {
			classes[i] = String.class;
			args[i++] = e.getValue();
		}

		try {
			boolean foundCall = false;

			// First try the String-arguments variant, then fall back to the LinkedHashMap one
			try {
				LorsalorMraidImplementation.class.getMethod("mraid_" + name, classes).invoke(this, (Object[]) args);
				foundCall = true;
			} catch (NoSuchMethodException e1) {
			}

			if (!foundCall) {
				// The map variant receives every parameter by name, in the order of the query.
				LinkedHashMap<String, String>[] largs = new LinkedHashMap[] {(LinkedHashMap<String, String>)map};
				Class<?>[] lclasses = new Class[] {LinkedHashMap.class};

				LorsalorMraidImplementation.class.getMethod("mraid_" + name, lclasses).invoke(this, (Object[]) largs);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to invoke mraid method : " + name);
		}

		// Sent even when parsing succeeded but the call failed, so the page is told the native
		// call finished.
		call("mraidbridge.nativeCallComplete()");
	}

	/**
	 * Removes the given view's window, clears opened and returns the page to 'default'; it does
	 * not put mView back into the container.
	 */
	public void expandFinished(LorsalorMediaView mView) {
		wm.removeView(mView);
		opened = false;
		call("mraidbridge.fireChangeEvent({"
				+ "state:'default'"
				+ "})");
	}

}
