/*
 * Control runs from init through loadJSON, onJSONLoaded, the assets loader and onAssetsLoaded to
 * display. Inline ads then report back through the LorsalorMediaCallback methods, which are
 * implemented at the end. Load and media errors go to adError, which picks between destroying,
 * retrying through setRefresh, or only notifying the listener. The fields ad, mView, mViewOld,
 * ready, adReserve and failedLoad are shared by all these steps. pause, resume, destroy and
 * configurationChanged are the public hooks that stop or restart the media view, the location
 * updates and the pending refresh.
 */
package com.lorsalor.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Ad slot view. It fetches the ad JSON, loads assets, then shows the ad inline (fixed or external)
 * or in LorsalorAdActivity, with refresh and retry.
 */
public class LorsalorAdView extends RelativeLayout 
				         implements LorsalorAdLoaderCallback, 
							        LorsalorLocationManager.LocationListener, 
							        LorsalorMediaCallback {
	// Ad related objects
	LorsalorAdListener listener;
	LorsalorAssetsLoader assetsLoader;
	LorsalorJSONLoader jsonLoader;
	LorsalorMediaView mView;
	/**
	 * Holds the previous media view while a refresh transition runs, and is put back in mView when
	 * a new ad fails with a proxy or HTML error.
	 */
	LorsalorMediaView mViewOld;
	LorsalorLocationManager locationManager = null;
	LorsalorAd ad;
	Activity activity;
	Location location;
	Context context;
		
	// Debug stuff
	public int DEBUG_FLAGS = 0;
	public final static int DEBUG_VERBOSE  = 0x1;
	public final static int DEBUG_CUSTOM_AD= 0x2;
	/**
	 * Checked in display: when set, the intent that starts the ad activity does not get the
	 * no-history and reorder-to-front flags.
	 */
	public final static int DEBUG_MRAID    = 0x99;
	public final static String VERSION     = "android-2.1.7";
	
	// Behaviour
	boolean canCloseAfterDisplay = false;
	boolean autoClose = true;
	boolean autoRefresh = false;
	boolean ready = false;
	/**
	 * Set when a reload starts while the current ad is external, and sent with the request. While
	 * it is set, adError makes no ordinary retries. Only onProxyAdLoaded clears it.
	 */
	boolean adReserve = false;
	
	// Loading
	Runnable refresh = null;
	/**
	 * Each loaded ad gets the current value and then the counter goes up, so the first ad gets 0
	 * and the next gets 1.
	 */
	int refreshCount = 0;
	/**
	 * In seconds; used only when the ad's refresh is -1 and autoRefresh is on.
	 */
	private final static int AUTO_REFRESH_RATE = 30;
	/**
	 * Counts load errors since the last successful adLoaded. Ordinary retries stop once it reaches
	 * 3.
	 */
	private int failedLoad = 0;
	
	// Loading
	private HashMap<String, String> additionalArguments = new HashMap<String, String>();

	// Errors
	public final static int 
		ERR_CANT_CONNECT      = 1,
		ERR_BAD_DATA          = 2,
		ERR_NO_AD_FOUND       = 3,
		ERR_LOADING_ASSETS    = 4,
		ERR_MEDIAPLAYER       = 5,
		ERR_MEDIASERVER       = 6,
		ERR_PROXY_AD		  = 7,
		ERR_LOADING_HTML      = 8,
		ERR_GENERAL			  = 9,
		ERR_OFFLINE			  = 16,
		ERR_UNKNOWN			  = 66;

	// Misc
	String slot;
	private boolean haveLocationManager = false, haveRefresh = false;
	private final static String TAG = "LorsalorAdView";
	
	public LorsalorAdView(Activity main, String slot) {
		super(main);
		init(main, slot, false, null);
	}
	
	public LorsalorAdView(Activity main, String slot, int debugFlags) {
		super(main);
		DEBUG_FLAGS = debugFlags;
		init(main, slot, false, null);
	}
	
	public LorsalorAdView(Activity main, String slot, Location location) {
		super(main);
		init(main, slot, false, location);
	}
	
	public LorsalorAdView(Activity main, String slot, boolean useLocation) {
		super(main);
		init(main, slot, useLocation, null);
	}
	
	private void init(Activity main, String slot, boolean useLocation, Location location) {
		this.slot = slot;
		this.location = location;
		activity = main;
		context = main;
		
		// Offline views make no request at all; the error is posted instead.
		if(Utils.isOnline(context)) {
			if(useLocation) {
				try {
					locationManager = new LorsalorLocationManager(context);
					locationManager.setListener(this);
					this.location = locationManager.listen();
					loadJSON(slot, this.location);
				} catch(Exception e) {
					e.printStackTrace();
					loadJSON(slot, location);
				}
			} else {
				loadJSON(slot, location);
			}
		} else {
			// Reported once the view is attached, after the app has set its listener.
			post(new Runnable() {
				public void run() { adError(ERR_OFFLINE); }
			});
		}
	}

	public void setAutoClose(boolean b) {
		autoClose = b;
	}

	public void setAutoRefresh(boolean b) {
		autoRefresh = b;
	}

	public void userCanCloseAfterDisplay(boolean b) {
		canCloseAfterDisplay = b;
	}

	public void setAdListener(LorsalorAdListener _listener) {
		listener = _listener;
	}

	private void loadJSON(String slot) {
		loadJSON(slot, null);
	}

	/**
	 * Clears ready so nothing is shown until the new ad is confirmed. The extra arguments carry
	 * the ignore_adstreams and duid values that adError stores.
	 */
	private void loadJSON(String slot, Location location) {
		ready = false;
		if (ad != null && ad.external) {
			adReserve = true;
		}
		jsonLoader = new LorsalorJSONLoader(this, context);
		jsonLoader.load(slot, Utils.getUDID(context), Utils.getAndroidID(context), Utils.screenSize(context), location, additionalArguments, adReserve);
	}
	
	@Override
	public void onJSONLoaded(Hashtable<String, String> data) {
		jsonLoader = null;
		// Null data is ignored; failures reach the view through onJSONError instead.
		if(data != null) {
			try {
			    ad = new LorsalorAd(data);
			} catch(LorsalorAd.ValidateException e) {
				adError(ERR_BAD_DATA);
				return;
			}
			
			ad.refreshCount = refreshCount++;			

			// Converts all four sizes from dp to pixels with the screen density before they are
			// used as layout sizes.
			float density = Utils.density(context);
			ad.width    = Utils.dp2px(ad.width, density); 
			ad.height   = Utils.dp2px(ad.height, density);
			ad.adWidth  = Utils.dp2px(ad.adWidth, density);
			ad.adHeight = Utils.dp2px(ad.adHeight, density);
			
			// Kept in a field so onAssetsLoaded can check that its result is current and destroy
			// can cancel it.
			assetsLoader = new LorsalorAssetsLoader(context, this, ad);
		}
	}
	
	@Override
	public void onMediaError(int whatType) {
		// 0: media server error, 1: media player error
		switch(whatType) {
			case 0:
				adError(ERR_MEDIASERVER);
				break;
			case 1:
				adError(ERR_MEDIAPLAYER);
				break;
		}
	}
		
	@Override
	public void onJSONError(int whatError) {
		// 0: can't connect, 1: bad data, 2: no ad found
		switch(whatError) {
			case 0:
				adError(ERR_CANT_CONNECT);
				break;
			case 1:
				adError(ERR_BAD_DATA);
				break;
			case 2:
				adError(ERR_NO_AD_FOUND);
				break;
		}
	}
	
	@Override 
	public void onAssetsPrepared(LorsalorAd ad) {
		onAssetsLoaded(ad);
	}
	
	@Override
	public void onAssetsLoaded(LorsalorAd ad) {
		// The assets loader must still be present and clean,
		// otherwise this result is stale or failed
		if(assetsLoader == null || assetsLoader.dirty) {
			Log.e(TAG, "Loading of assets failed.");
			
			if(assetsLoader != null) {
				Log.e(TAG, "Dirty value is " + assetsLoader.dirty);
			}
			return;
		}

		// Ads that are neither external nor fixed, and fixed ads with no HTML, are ready now and
		// are offered to the listener. Fixed HTML ads wait for onHtmlAdLoaded and external ads
		// wait for onProxyAdLoaded.
		if(!ad.external && (!ad.fixed || ad.html.data == null)) {
			ready = true;
			if (!adLoaded()) {
				// developer don't want this ad
				return;
			}
		}
		
		if (ad.fixed || !ad.external) {
			display();
		} else {
			// External ads that are not fixed get a zero-size media view and are shown later, from
			// onProxyAdLoaded.
			mView = new LorsalorMediaView(context, ad, 0, 0, 0, 0);
			mView.setCallback(this);
		}
	}
	
	@Override
	public void onAssetsError() {
		adError(ERR_LOADING_ASSETS);
	}

	/**
	 * Schedules one reload on this view's message queue, e.g. 30 seconds means 30000 ms. A value
	 * of 0 or less, such as a refresh of -1 with autoRefresh off, schedules nothing.
	 */
	private void setRefresh(int seconds) {
		if(seconds > 0) {
			refresh = new Runnable() {
				public void run() {
					if(LorsalorAdView.this.locationManager != null) {
						location = locationManager.listen(5*60*1000);
					}
							
					loadJSON(slot, location);
				}	
			};
			postDelayed(refresh, seconds*1000);
		}
	}

	public void display() {
		if(ad == null) {
			Log.e(TAG, "LorsalorAdView.display() called while ad is not load. Not displaying anything");
			return;
		}
		
		// Stops a second display call from stacking another external view on one that is already
		// shown.
		if (ad.external && mView != null && mView.displayed) {
			Log.w(TAG, "LorsalorAdView.display() called but external ad is already dislayed. Ignoring.");
			return;
		}
		
		if (ad.fixed || ad.external) {
			int sz[] = Utils.screenSize(context);
			// A new media view is made only when there is none or the current one is already on
			// screen. The shown one moves to mViewOld so the transition can animate between them,
			// and this view is resized to the ad's pixel size.
			if(mView == null || mView.displayed) {
				mViewOld = mView;
				mView = new LorsalorMediaView(context, ad, sz[0], sz[1], 0, 0);
				mView.setCallback(this);
				ViewGroup.LayoutParams params = this.getLayoutParams();
				if (params != null){
					params.width = ad.width;
					params.height = ad.height;
					this.setLayoutParams(params);
				} else {
					this.setLayoutParams(new ViewGroup.LayoutParams(ad.width, ad.height));
				}
				this.addView(mView);
			}
			// For fixed HTML ads ready is still false here, so showing waits for onHtmlAdLoaded,
			// which calls fixedRefreshAnimation itself.
			if (ready) {
				fixedRefreshAnimation();
				adShow();
			}
		} else {
			Intent intent = new Intent (context, LorsalorAdActivity.class);
			if(!Utils.haveFlag(DEBUG_FLAGS, DEBUG_MRAID)){
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			// The activity reaches this view through a static weak reference, so the activity does
			// not keep the view alive.
			LorsalorAdActivity.bridgeAdView = new WeakReference<LorsalorAdView>(this);
			context.startActivity(intent);
		}
	}
		
	/**
	 * The next reload is scheduled only after the new view is shown. With an old view present,
	 * that happens at the end of the cube transition, so the refresh time counts from the end of
	 * the animation.
	 */
	public void fixedRefreshAnimation() {
		int refreshRate = ad.refresh;
		if (ad.refresh == -1 && autoRefresh) {
			refreshRate = AUTO_REFRESH_RATE;
		}
		
		if (mViewOld != null) {
			mView.display(0);
			final int refreshRateFinal = refreshRate;
			FixedRefreshAnimation fxAnim = 
					new FixedRefreshAnimation(mViewOld, mView);
			fxAnim.setListener(new FixedRefreshAnimation.Listener() {
				@Override
				public void onAnimationEnd() {
					// destroy may have cleared ad during the animation; then no reload is
					// scheduled.
					if (ad != null) {
						setRefresh(refreshRateFinal);
					}
					if (mViewOld != null) {
						mViewOld.setVisibility(View.GONE);
						mViewOld.destroy();
						mViewOld = null;
					}
				}
			});
			fxAnim.cube();
		} else if (mView != null) {
			mView.display(500);
			setRefresh(refreshRate);
		}
	}
	
	protected void adShow() {
		if (listener != null) {
			listener.onAdShow(this);
		}
	}
	
	protected void adClose() {
		if (listener != null) {
			listener.onAdClose(this);
		}
	}	

	protected void adClick() {
		if (listener != null) {
			listener.onAdClick(this);
		}
	}	
	
	/**
	 * Resets the failure count. A listener answer of false drops the ad.
	 */
	protected boolean adLoaded() {
		failedLoad = 0;
		if (listener != null) {
			return listener.onAdLoaded(this);
		} else {
			return true;
		}
	}	
	
	protected void adError(int type) {
		ready = false;
		if (type == ERR_GENERAL) {
			// No auto recovery
			destroy();
		} else if (type == ERR_MEDIAPLAYER || type == ERR_MEDIASERVER) {
			// Destroy the ad; only fixed ads are loaded again
			boolean retry = ad != null && ad.fixed;
			destroy(); // destroy the ad
			if(retry) {
				setRefresh(1);
			}
		} else if (type < ERR_MEDIAPLAYER || type == ERR_PROXY_AD || type == ERR_LOADING_HTML) {
			if (type == ERR_PROXY_AD || type == ERR_LOADING_HTML) {
				// Ad cannot be shown, revert to old
				if (mView != null){
					mView.destroy();
				}
				mView = mViewOld;
			}

			// Skip the failed adstream on the next request
			if (type == ERR_PROXY_AD && ad != null) {
				// Builds a comma list with no duplicates. With "a" stored and adstream "b", the
				// list becomes "a,b". If "b" is already in it, ",a,b," contains ",b," and nothing
				// is added.
				String adstreamsIgnore = additionalArguments.get("ignore_adstreams");
				if (adstreamsIgnore == null) {
					adstreamsIgnore = "";
				} else {			
					adstreamsIgnore += ",";
				}
				String thisAdstream = ad.get("adstream_uid");
				if (("," + adstreamsIgnore).indexOf("," + thisAdstream + ",") == -1) {
					adstreamsIgnore += thisAdstream;
					additionalArguments.put("ignore_adstreams", adstreamsIgnore);
				}
				additionalArguments.put("duid", ad.get("display_uid"));
				setRefresh(1);
			} else {
				// Other errors retry after one second, but not for ERR_NO_AD_FOUND, not while
				// adReserve is set, and not after three failures in a row.
				if (failedLoad < 3 && type != ERR_NO_AD_FOUND && !adReserve) {
					setRefresh(1);
				}
			}
			
			// Counted for every error in this branch; only a later adLoaded resets it.
			failedLoad++;
		}
		if (listener != null) {
			listener.onAdError(this, type);
		}
	}
	
	/**
	 * Cancels all pending work and releases both views. Afterwards display does nothing because ad
	 * is null, and a late onAssetsLoaded is ignored because assetsLoader is null.
	 */
	public void destroy() {
		if(refresh != null) {
			removeCallbacks(refresh);
		}
		
		if(jsonLoader != null) {
			jsonLoader.cancel();
		}
		if(assetsLoader != null) {
			assetsLoader.cancel();
		}
		if (mViewOld != null) {
			mViewOld.destroy();
		}
		if(mView != null) {
			mView.destroy();
		}
		if(locationManager != null) {
			locationManager.stop();
		}
		
		ad = null;
		locationManager = null;
		jsonLoader = null;
		assetsLoader = null;
		mView = null;
		mViewOld = null;
	}	
	
	/**
	 * refresh is never reset to null, so a view that has ever scheduled a reload reloads one
	 * second after resume instead of waiting out the rest of its interval.
	 */
	public void resume() {
		if(mView != null) {
			mView.resume();
		}
		
		if(locationManager != null) {
			location = locationManager.listen();
		}
		
		if(refresh != null) {
			setRefresh(1);
		}
	}
	
	/**
	 * Removing the pending refresh here is undone by resume, which schedules a new one.
	 */
	public void pause() {
		if(mView != null) {
			mView.pause();
		}
		if(locationManager != null) {
			locationManager.stop();
		}
		if(refresh != null) {
			removeCallbacks(refresh);
		}
	}

	/**
	 * Passes the new screen size so the media view can lay itself out again, e.g. after rotation.
	 */
	public void configurationChanged() {
		if(mView != null) {
			int sz[] = Utils.screenSize(context);
			mView.configurationChanged(sz[0], sz[1], 0, 0);
		}
	}

	@Override
	public void onVisible(LorsalorMediaView view) {
	}

	@Override
	public void onVisible(LorsalorMediaView view, boolean isLorsalorRedirect) {
	}

	@Override
	public void onAdClose(LorsalorMediaView view, boolean forceClose) {
	}

	@Override
	public void onAdClicked(LorsalorMediaView view) {
		adClick();
	}

	@Override
	public void onGeneralError(LorsalorMediaView view) {
		adError(ERR_GENERAL);
	}

	@Override
	public void onProxyAdError(LorsalorMediaView view) {
		adError(ERR_PROXY_AD);
	}

	@Override
	public void onProxyAdLoaded(LorsalorMediaView view) {
		ready = true;
		adReserve = false;
		if (!adLoaded()) {
			return;
		}
		view.display(500);
		adShow();
	}

	@Override
	public void onProxyAdClosed(LorsalorMediaView view) {
		if (listener != null) {
			listener.onAdClose(this);
		}
	}

	@Override
	public Boolean onEnd(LorsalorMediaView view) {
		return autoClose;
	}

	@Override
	public void onHtmlAdLoaded(LorsalorMediaView lorsalorMediaView) {
		ready = true;
		if (!adLoaded()) {
			return;
		}
		fixedRefreshAnimation();
		adShow();
	}

	@Override
	public void onHtmlAdError(LorsalorMediaView lorsalorMediaView) {
		adError(ERR_LOADING_HTML);
	}

	@Override
	public void onMediaError(LorsalorMediaView view, int type) {
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onLocationError() {
	}
}
