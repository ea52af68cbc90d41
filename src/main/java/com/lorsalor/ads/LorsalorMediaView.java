/*
 * Builds and runs the view for one loaded ad, picking its kind once in the constructor: a network
 * ad through LorsalorAdProxy, a movie played by MediaPlayer from a local LorsalorSocketServer, an
 * HTML page in a LorsalorWebView, or else an image over its container. The view stays invisible
 * until display() runs its delayed step, which starts a prepared movie or the proxy. Taps, page
 * links and proxy screens all go through click and clicked, which notify the callback and open the
 * URL. Every event reaches the owner through the callback, which is set after construction, so
 * each use checks it for null and errors found during construction are posted to run later.
 */
package com.lorsalor.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The view that shows one ad: an image on its container, an HTML page, a movie served from
 * LorsalorSocketServer, or a network ad through LorsalorAdProxy. It stays hidden until display().
 */
public class LorsalorMediaView extends FrameLayout
		implements LorsalorWebViewCallback, LorsalorAdProxyListener, LorsalorActionButtonsCallback {

	private static final String TAG = "LorsalorMediaView";

	/**
	 * Values of type, fixed by the constructor's choice.
	 */
	public final static int IMAGE = 0, HTML = 1, MOVIE = 2, EXTERNAL = 3;

	int type;
	/**
	 * Set by display()'s delayed step; a movie that becomes prepared earlier waits for it before
	 * starting.
	 */
	boolean displayed = false;
	LorsalorWebView webview;
	LorsalorAdView adView;

	private Context context;
	private LorsalorAd ad;
	/**
	 * Null until setCallback; every use checks it first.
	 */
	private LorsalorMediaCallback callback;
	/**
	 * Posts to the main thread; used for the delayed display and for errors found while
	 * constructing.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The ad's image, child 1 of this view; set only for IMAGE ads.
	 */
	private ImageView object;
	/**
	 * True while object_alt is on screen; false when it is missing, even if it was asked for.
	 */
	private boolean showingAlt = false;
	/**
	 * Guards the one HTML loaded callback per view.
	 */
	private boolean htmlLoaded = false;
	/**
	 * Built for movies, or on the first displayClose(true).
	 */
	private LorsalorActionButtons actionButtons;
	LorsalorSocketServer server;
	MediaPlayer player;
	/**
	 * MediaPlayer may only be started, paused or asked if playing after onPrepared, so each such
	 * call checks this.
	 */
	private boolean prepared = false;
	private LorsalorAdProxy proxy;

	/**
	 * The kind is tested in a fixed order: external first, then an object_type of movie, then
	 * inline HTML data or an object_type of html, else image. width and height are the screen's; a
	 * larger width means landscape.
	 */
	public LorsalorMediaView(Context context, LorsalorAd ad, int width, int height, int leftPadding, int topPadding) {
		super(context);
		this.context = context;
		this.ad = ad;
		setVisibility(View.INVISIBLE);

		if (ad.external) {
			type = EXTERNAL;
			try {
				// The context must be an Activity here; a failure is reported as a proxy error.
				proxy = new LorsalorAdProxy(ad, (Activity) context, this, this);
			} catch (Exception e) {
				Log.e(TAG, "Can't build the " + LorsalorAdProxy.getNetwork(ad) + " ad", e);
				// The callback is set after construction.
				handler.post(new Runnable() {
					// Posted rather than called, so the callback set just after construction is
					// there to hear it.
					public void run() { onInternalError(); }
				});
			}
		} else if ("movie".equals(ad.get("object_type"))) {
			type = MOVIE;
			buildMovie();
		} else if (ad.html.data != null || "html".equals(ad.get("object_type"))) {
			type = HTML;
			buildHtml();
		} else {
			type = IMAGE;
			buildImage(width > height);
		}

		// Splashscreen and hologram ads without a size take the whole screen.
		int w = ad.width, h = ad.height;
		// E.g. a splashscreen ad with width 0 on a 480x800 screen gets 480x800; a fixed 300x50 ad
		// keeps its own size.
		if (fillsScreen()) {
			w = width;
			h = height;
		}
		setLayoutParams(new RelativeLayout.LayoutParams(w, h));
	}

	private boolean fillsScreen() {
		// Either size being zero is enough.
		return (ad.splashscreen || ad.hologram) && (ad.width == 0 || ad.height == 0);
	}

	// The ad's object is centred at its own size, or fills the view when the view fills the screen.
	private LayoutParams objectParams() {
		// ad.adWidth and ad.adHeight give the object's size, while ad.width and ad.height size the
		// whole view.
		return fillsScreen() ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
				: new LayoutParams(ad.adWidth, ad.adHeight, Gravity.CENTER);
	}

	/**
	 * The container goes in first as child 0, filling the view, and the object second as child 1,
	 * so the object draws on top; FixedAdTest reads child 1.
	 */
	private void buildImage(boolean landscape) {
		ImageView container = new ImageView(context);
		container.setScaleType(ImageView.ScaleType.FIT_XY);
		container.setImageBitmap(ad.bitmap.get("container"));
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		object = new ImageView(context);
		object.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(object, objectParams());
		// Only orientable ads use the alternate image, and only in landscape.
		showAlt(ad.isOrientable && landscape);

		setOnClickListener(new OnClickListener() {
			public void onClick(View v) { click(ad.get("destination_url")); }
		});
	}

	private void showAlt(boolean alt) {
		// With no object_alt bitmap, showAlt falls back to object, so asking for the alternate is
		// harmless.
		Bitmap bitmap = alt ? ad.bitmap.get("object_alt") : null;
		showingAlt = bitmap != null;
		object.setImageBitmap(showingAlt ? bitmap : ad.bitmap.get("object"));
	}

	private void buildHtml() {
		webview = new LorsalorWebView(context, this, ad);
		// The callback and the mraid handler are in place before loading starts, so no page event
		// is missed.
		webview.setCallback(this);
		webview.mraid = new LorsalorMraidImplementation(context, ad, webview, this);
		webview.setLorsalorBridge(true);
		// Inline HTML is loaded with a null base URL; without it, object_url is loaded instead.
		if (ad.html.data != null) {
			webview.loadDataWithBaseURL(null, ad.html.data, ad.html.mime, ad.html.encoding, null);
		} else {
			webview.loadUrl(ad.get("object_url"));
		}
		addView(webview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void buildMovie() {
		// Serves the downloaded movie file over HTTP on a local port, which the player reads at
		// the URL set below.
		server = new LorsalorSocketServer(ad.movie.getAbsolutePath(), ad.movieSize);
		server.start();

		player = new MediaPlayer();
		SurfaceView surface = new SurfaceView(context);
		surface.getHolder().addCallback(new SurfaceHolder.Callback() {
			// The player draws only once the surface exists, which may come after prepareAsync has
			// finished.
			public void surfaceCreated(SurfaceHolder holder) { player.setDisplay(holder); }
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
			public void surfaceDestroyed(SurfaceHolder holder) {}
		});
		addView(surface, objectParams());

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Whichever comes second, onPrepared or display(), starts playback.
				prepared = true;
				if (displayed) mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// A callback returning false from onEnd shows the close button; with no callback,
				// nothing happens.
				if (callback != null && !callback.onEnd(LorsalorMediaView.this)) displayClose();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// A dead media server is reported as code 0 and every other error as code 1.
				mediaError(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? 0 : 1);
				return true;
			}
		});
		try {
			player.setDataSource("http://" + server.getAddress() + ":" + server.getPort() + "/");
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "Can't play the movie", e);
			// Posted so the callback, set after construction, hears the error.
			handler.post(new Runnable() {
				public void run() { mediaError(1); }
			});
		}

		addActionButtons();
		// Movies show the mute button from the start.
		actionButtons.displayMute();
	}

	/**
	 * The close and mute icons, over the whole view.
	 */
	private void addActionButtons() {
		// Added after the other children, so the buttons draw over the ad.
		actionButtons = new LorsalorActionButtons(context, ad);
		actionButtons.setCallback(this);
		addView(actionButtons.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void mediaError(int code) {
		if (callback != null) callback.onMediaError(this, code);
	}

	public void setCallback(LorsalorMediaCallback callback) {
		this.callback = callback;
	}

	/**
	 * The view becomes visible and displayed before the callback hears onVisible, so the callback
	 * sees it shown.
	 */
	public void display(int delayMs) {
		handler.postDelayed(new Runnable() {
			public void run() {
				setVisibility(View.VISIBLE);
				displayed = true;
				if (callback != null) callback.onVisible(LorsalorMediaView.this);
				if (player != null && prepared) player.start();
				if (proxy != null) proxy.display();
			}
		}, delayMs);
	}

	public void destroy() {
		if (proxy != null) proxy.destroy();
		// The player is nulled after release, so later pause, resume and mute calls skip it.
		if (player != null) player.release();
		player = null;
		if (server != null) server.stop();
		if (webview != null) {
			// The loader is removed before the web view is destroyed.
			webview.removeLoader();
			webview.destroy();
		}
	}

	public void pause() {
		if (player != null && prepared && player.isPlaying()) player.pause();
		if (webview != null) webview.onPause();
		if (proxy != null) proxy.pause();
	}

	public void resume() {
		// A movie not yet displayed stays stopped even on resume.
		if (player != null && prepared && displayed) player.start();
		if (webview != null) webview.onResume();
		if (proxy != null) proxy.resume();
	}

	public void configurationChanged(int width, int height, int leftPadding, int topPadding) {
		// Only orientable image ads choose their image again; the mraid handler gets the new size
		// whatever the ad type.
		if (type == IMAGE && ad.isOrientable) showAlt(width > height);
		if (webview != null && webview.mraid != null) webview.mraid.onConfigurationChanged(width, height);
	}

	/**
	 * Hologram ads: switches between "object" and "object_alt".
	 */
	public void toggleAlt() {
		// object exists only for image ads; other types ignore the call.
		if (object != null) showAlt(!showingAlt);
	}

	public void displayClose() {
		displayClose(true);
	}

	public void displayClose(boolean display) {
		if (actionButtons == null) {
			// Hiding a close button that was never built does nothing, rather than building the
			// buttons just to hide them.
			if (!display) return;
			addActionButtons();
		}
		actionButtons.displayClose(display);
	}

	@Override
	public void onClose(LorsalorActionButtons buttons, boolean confirmed) {
		// confirmed comes from the buttons and is passed on unchanged as the callback's second
		// argument.
		if (callback != null) callback.onAdClose(this, confirmed);
	}

	/**
	 * muted is the state before the tap.
	 */
	@Override
	public void onMute(LorsalorActionButtons buttons, boolean muted) {
		// Tapping while muted sets volume 1 and tapping while sounding sets 0, on both channels.
		float volume = muted ? 1f : 0f;
		if (player != null) player.setVolume(volume, volume);
	}

	/**
	 * A click on the ad: with open_alert_message the user confirms first. The listener hears of
	 * it, click_notification_url is requested and url, when given, opens.
	 */
	void click(final String url) {
		// A null or empty open_alert_message skips the dialog; in the dialog, cancel does nothing,
		// so the click is dropped.
		String message = ad.get("open_alert_message");
		if (message == null || message.equals("")) {
			clicked(url);
			return;
		}
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(ad.get("open_alert_ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { clicked(url); }
				})
				.setNegativeButton(ad.get("open_alert_cancel"), null)
				.show();
	}

	private void clicked(String url) {
		// The callback hears the click before the notification is sent or the URL opened.
		if (callback != null) callback.onAdClicked(this);
		final String notification = ad.get("click_notification_url");
		if (notification != null && !notification.equals("")) {
			// The notification request runs on its own thread because Android forbids network I/O
			// on the main thread; getResponseCode sends it, the body is never read, and a failure
			// is only logged.
			new Thread(new Runnable() {
				public void run() {
					try {
						HttpURLConnection c = (HttpURLConnection) new URL(notification).openConnection();
						c.getResponseCode();
						c.disconnect();
					} catch (Exception e) {
						Log.e(TAG, "Click notification failed", e);
					}
				}
			}).start();
		}
		// A null url, as from onPresentScreen, only notifies.
		if (url != null) open(url);
	}

	/**
	 * URLs that match open_url_detector (by default those that are not http) open in the default
	 * browser; the others in LorsalorAdActivity's web view.
	 */
	void open(String url) {
		String open_url_detector = ad.get("open_url_detector");

		if (open_url_detector == null || open_url_detector.equals("")) {
			open_url_detector = "^(?!http).+";
		}

		// String.matches needs the whole URL to match the pattern.
		if (url.matches(open_url_detector)) {
			Utils.openDefaultBrowser(context, url);
		} else {

			Intent intent = new Intent(context, LorsalorAdActivity.class);

			intent.putExtra("redirect", url);
			// The pattern travels with the intent, so the ad activity can apply the same rule to
			// later links.
			intent.putExtra("openUrlDetector", open_url_detector);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			((Activity) context).startActivity(intent);
		}
	}

	// LorsalorWebViewCallback

	@Override
	public boolean shouldOverrideUrlLoading(LorsalorWebView view, String url) {
		if (url.startsWith("mraid://") && view.mraid != null) {
			view.mraid.parseUrl(url);
			return true;
		}
		return false;
	}

	@Override
	public void onLoaded() {
		// The mraid handler hears ready on every page load, but the callback hears loaded only for
		// the first.
		if (webview.mraid != null) webview.mraid.ready();
		if (!htmlLoaded) {
			htmlLoaded = true;
			if (callback != null) callback.onHtmlAdLoaded(this);
		}
	}

	@Override
	public void onClose(boolean destroy) {
		if (callback != null) callback.onAdClose(this, destroy);
	}

	@Override
	public void onOpen(String url) {
		// Links the page opens go through the same alert and notification as a tap on an image.
		click(url);
	}

	@Override
	public void onError() {
		if (callback != null) callback.onHtmlAdError(this);
	}

	@Override
	public void onData(String data) {
		Log.d(TAG, "Data from the ad: " + data);
	}

	@Override
	public void onUrlChange(String url) {
		Log.d(TAG, "Ad page at " + url);
	}

	@Override
	public void hasLorsalorProtocol(Boolean hasProtocol) {
		Log.d(TAG, "Page has the Lorsalor protocol: " + hasProtocol);
	}

	// LorsalorAdProxyListener

	@Override
	public void onInternalError() {
		// Also reached from the constructor's posted runnable when the proxy can't be built.
		if (callback != null) callback.onProxyAdError(this);
	}

	@Override
	public void onReceiveAd() {
		if (callback != null) callback.onProxyAdLoaded(this);
	}

	@Override
	public void onFailedToReceiveAd() {
		if (callback != null) callback.onProxyAdError(this);
	}

	@Override
	public void onPresentScreen() {
		// The network ad showing its own screen counts as a click, with nothing for this view to
		// open.
		clicked(null);
	}

	@Override
	public void onDismissAdScreen() {
		if (callback != null) callback.onProxyAdClosed(this);
	}
}
