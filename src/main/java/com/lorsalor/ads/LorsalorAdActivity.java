/*
 * Full-screen activity that shows either an ad handed over through the static bridgeAdView
 * reference or, when started with a "redirect" extra, a web page with a close button. For an ad,
 * onCreate builds a media view and picks an entry by type: expand grows the layout to screen
 * height, splashscreen and hologram fade in centred, and traveller fades in and, unless the media
 * is a movie, runs a Loop thread that moves the view by the travel model's physics on the UI
 * thread. Media callbacks drive the timing: onVisible records the display time, shows a countdown
 * or close button and fits the layout to the visible window frame. close refuses until the
 * countdown has elapsed unless forced. Accelerometer input, registered in onResume and dropped in
 * onPause, tilts the traveller or toggles the hologram's alternate view.
 */
package com.lorsalor.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Date;

@SuppressWarnings("deprecation")
public class LorsalorAdActivity extends Activity implements SensorListener, LorsalorMediaCallback {
    
    private static final String TAG = "LorsalorAdActivity";
    
    /**
     * Black with alpha 0xBB, drawn behind the ad and used as ExpandAnim's starting colour.
     */
    private static final int background = 0xBB000000;

    /**
     * Must point at a live view with an ad before the ad path starts, or onCreate reports a
     * general error and finishes.
     */
    public static WeakReference<LorsalorAdView> bridgeAdView;
    private LorsalorAdView adView;
    
    private LorsalorAd ad;

    private Context context;
    /**
     * Counts global layout passes seen by the listener added in onVisible.
     */
    private int vtoCount = 0;
    
    /**
     * -1 defers to adView.autoClose; overrideAutoClose sets 1 or 0.
     */
    protected int autoClose = -1;
    /**
     * Milliseconds at the first onVisible; 0 means not yet shown, which lets close pass the
     * countdown check.
     */
    private long displayTime = 0;
    private boolean displayCountDown = true;
    private LorsalorAdListener listener;
    
    private RelativeLayout layout;
    protected RelativeLayout fixView;
    
    /**
     * Shared with the Loop thread; its position is read on the UI thread under its LOCK.
     */
    private final LorsalorTravelModel travelModel = new LorsalorTravelModel();
    
    private SensorManager sensorMgr;
    private long lastSensorUpdate = -1;
    private long lastHologramUpdate = -1;
    /**
     * X acceleration at the last hologram toggle, compared against the ±1.5 threshold.
     */
    private float lastAccelX = 0;
    
    private float density=0f;
    
    private int screenWidth;
    private int screenHeight;
    
    private LorsalorLocales locales;
    private LorsalorWebView webview;
    private LorsalorMediaView mView;
    private LorsalorCountDown countdown;
    
    private Loop loop;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = this;
        density = Utils.density(context);
        
        // The window feature request has to come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        locales = new LorsalorLocales();
        
        this.layout = new RelativeLayout(context); 
        
        Intent intent = getIntent();
        
        fixView = new RelativeLayout(context);
	    fixView.setBackgroundColor(background);
	    fixView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        this.layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        
        if(intent == null || intent.getStringExtra("redirect") == null) {
            
            if(bridgeAdView == null) {
                Log.e(TAG, "WeakReference null. Something went wrong!");
                this.onGeneralError(null);
                return;
            }
            
            adView = bridgeAdView.get();
            
            if(adView == null) {
                this.onGeneralError(null);
                return;
            }
            ad = adView.ad;
            
            if(ad == null) {
                this.onGeneralError(null);
                return;
            }
            
            fixView.addView(layout);
            setContentView(fixView);
            int [] screenSize = Utils.screenSize(context);
            screenWidth = screenSize[0];
            screenHeight = screenSize[1];
            // The media view starts sized to the full screen at offset 0,0.
            mView = new LorsalorMediaView(context, ad, screenSize[0], screenSize[1], 0, 0); 
            mView.setCallback(this);
    	    
            // expand is checked first, so it wins if other flags are also set.
            if(ad.expand) { 
                this.expand(mView);
            }
            else if(ad.splashscreen || ad.hologram) {
                this.splashscreen(mView);
            }
            else if(ad.traveller || ad.bounce) {
                this.traveler(mView);
            }
            else {
                Log.e(TAG, "Ad type not supported "+ ad.get("type"));
                this.onGeneralError(null);
                return;
            }
            
            adView.adShow();
            
        }
        
        else if(intent != null && intent.getStringExtra("redirect") != null) {
            
            // Redirect path: ad and adView stay null, so any later close finishes at once.
            webview = new LorsalorWebView(this);
            webview.setOpenUrlDetector(intent.getStringExtra("openUrlDetector"));
            webview.loadUrl(intent.getStringExtra("redirect"));
            webview.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            layout.addView(webview);
            
            View close = new View(context);
            byte [] bytes = LorsalorIcon.close();
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            close.setBackgroundDrawable(new BitmapDrawable(bmp));   
    	    close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) { close(); }
            });
    	    
    	    // 30 dp square pinned to the top-right corner over the web view.
    	    RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(Utils.dp2px(30, density), Utils.dp2px(30, density));
            lpClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            close.setLayoutParams(lpClose);
            layout.addView(close);
            
            fixView.addView(layout);
            setContentView(fixView);
            
            // A null view skips the display time and countdown and only fits the layout to the
            // window.
            this.onVisible(null);
        }
        
    }
    
    private void expand(LorsalorMediaView view) {
        
        layout.addView(view);
        setCloseOnClick();
        
        // With the FILL_PARENT (-1) height set in onCreate, baseHeight is -1; for a 1920 px screen
        // the target becomes 1921, so at t=0.5 the height is 960-1=959 and at t=1 it is 1920.
        ExpandAnim anim = new ExpandAnim(layout, screenHeight, 400);
        layout.startAnimation(anim);
        view.display(500);
    }
    
    private void splashscreen(LorsalorMediaView view) {
        
        // Relies on the media view already carrying RelativeLayout params.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(view, layoutParams);
        setCloseOnClick();
        
        AlphaAnimation a = new AlphaAnimation(0, 1);
        a.setDuration(400);
        layout.startAnimation(a);
        
        view.display(500);
        
    }
    
    private void traveler(LorsalorMediaView view) {
        
        // Offsets centre the ad inside its container; for example, width 320 and adWidth 300 give
        // (160-150)=10.
        travelModel.setSize(ad.width,  ad.height, (ad.width/2) - (ad.adWidth/2), (ad.height/2) - (ad.adHeight/2), screenWidth, screenHeight);
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ad.width, ad.height);
        layout.addView(view, lp);
        
        // Movies stay centred and are not moved by the loop.
        if(view.type != LorsalorMediaView.MOVIE) {
            
            // Margins and model both start at the origin before the loop takes over.
            lp.setMargins(0, 0, 0, 0);
            travelModel.move(0, 0);
            loop = new Loop(lp, view);
            loop.start();
        }
        else {
            layout.setGravity(Gravity.CENTER);
        }
        
        setCloseOnClick();
        
        AlphaAnimation a = new AlphaAnimation(0, 1);
        a.setDuration(400);
        layout.startAnimation(a);
        
        view.display(500);
    }
    
    /**
     * Roughly every 5 ms, posts the current position to the UI thread, then advances the physics;
     * any exception, including the interrupt from safeStop, ends it.
     */
    private class Loop extends Thread {
        
        private boolean running = true;
        private RelativeLayout.LayoutParams lp;
        private LorsalorMediaView mView;
        
        public Loop(RelativeLayout.LayoutParams lp, LorsalorMediaView mView) {
            this.lp = lp;
            this.mView = mView;
        }
        
        @Override
        public void run() {
            
            while(running) {
                try {
                    sleep(5);
                    updateTravel(lp, mView);
                    travelModel.updatePhysics();
                }
                catch(Exception ex) {
                    this.running = false;
                }
            }
        }
        
        /**
         * Interrupting wakes the sleep so the thread exits without finishing its current wait.
         */
        public void safeStop() {
            this.running = false;
            this.interrupt();
        }
        
    }
    
    private void updateTravel(final RelativeLayout.LayoutParams lp, final View mView) {
        runOnUiThread(new Runnable() {
            public void run() {
                synchronized (travelModel.LOCK) {
                	
                	lp.setMargins((int)travelModel.posX, (int)travelModel.posY, 0, 0);
                	mView.setLayoutParams(lp); //causes layout update
                	
                }
            }
        });
    }
    
    
    /**
     * A tap anywhere on the layout calls close(), which the countdown may still refuse.
     */
    private void setCloseOnClick() {
        layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) { close(); }
        });
    }
    
    class ExpandAnim extends Animation
    {    
        int fromColor = background;
        int currentColor = fromColor;
        int baseAlpha = Color.alpha(fromColor);
        
        private View v;
        private int targetHeight, alphaDiff, baseHeight;

        public ExpandAnim(View v, int targetHeight, int duration) {
            this.v = v;
            this.baseHeight = this.v.getLayoutParams().height;
            this.targetHeight = targetHeight - baseHeight;
            this.alphaDiff = 255 - Color.alpha(fromColor);
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            
            int r = Color.red(currentColor);
            int b = Color.blue(currentColor);
            int g = Color.green(currentColor);
            int a = Color.alpha(currentColor);
            int newA = (int)(alphaDiff * interpolatedTime) + baseAlpha;
            
            // Height moves linearly from baseHeight to the target as interpolatedTime goes from 0
            // to 1.
            v.getLayoutParams().height = (int) (targetHeight * interpolatedTime) + baseHeight;
            v.requestLayout();
        }
        
    }
    
    public void close() {
        close(false);
    }
    
    /**
     * With countdown "5", close succeeds only once now exceeds displayTime+5000; forceClose or
     * adView.canCloseAfterDisplay skip that wait.
     */
    public void close(boolean forceClose) {
        if (this.ad != null) {
        	boolean canClose;
            long now = new Date().getTime();
        	final long autohide = getCountdown() * 1000;
                        
            canClose = displayTime+autohide < now;
            
        	if (canClose || forceClose || (adView != null && adView.canCloseAfterDisplay)) {
            	if(adView != null)
            		this.adView.adClose();
            	removeLoaderAndFinish();
            } 
        	else if(!displayCountDown) {
            	// Whole seconds rounded down, so 2.7 s left shows as 2.
            	int timeLeft = (int) ((displayTime+autohide - now) / 1000);
        		Toast.makeText(context, String.format(locales.ignoreAdToast, timeLeft, (timeLeft > 0 ? locales.secs : locales.sec)), 1000).show();
        	}
        }
        else {
        	if(adView != null)
        		this.adView.adClose();
        	removeLoaderAndFinish();
        }
      
    }
    
    private void removeLoaderAndFinish() {
        
        if(webview != null) {
            webview.removeLoader();
        }
        
        finish();
        
    }
    
    /**
     * A positive countdown adds a 30 dp bar at the bottom unless the ad may close right after
     * display, in which case the close button shows at once.
     */
    private void displayCountDown() {
    	
    	int countdown = getCountdown();
    	
    	if(countdown > 0 && this.displayCountDown) {
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, Utils.dp2px(30, density));
    		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		this.countdown = new LorsalorCountDown(this.context, this.locales, countdown, false);
    		this.countdown.setCallback(this);
    		// adView is dereferenced here, so this runs only on the ad path.
    		if(!adView.canCloseAfterDisplay)
    			this.layout.addView(this.countdown, lp);
    		else {
    			displayClose();
    		}
    	}
    	else {
    		displayClose();
    	}
    }
    
    /**
     * Non-movie media auto-closes when allowed; otherwise only the close button appears.
     */
    public void onCountDownFinish() {
    	if(this.getAutoClose() && mView.type != LorsalorMediaView.MOVIE)
			this.close();
		else
			this.displayClose();
	}
    
    
    
    public void onVisible(LorsalorMediaView view) { onVisible(view, false); }
	/**
	 * Redirect calls skip the display time and countdown; the countdown is built only once, on the
	 * first call with a view.
	 */
	public void onVisible(LorsalorMediaView view, boolean isLorsalorRedirect) {
	    if(!isLorsalorRedirect) {
	        if(displayTime == 0)
	            displayTime = new Date().getTime();
	        
	        if(view != null) {
	            if(countdown == null)
	                displayCountDown();
	            if(countdown != null)
	                countdown.setVisibility(View.VISIBLE);
	        }
	    }
	    
	    // Adds a new listener on every call; each one runs on every layout pass until it removes
	    // itself.
	    fixView.getViewTreeObserver().addOnGlobalLayoutListener(
	    new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
            	
                Rect r = new Rect();
                fixView.getWindowVisibleDisplayFrame(r);
            	
            	// Insets go through Utils.dp2px; a zero inset stays 0.
            	int leftPadding = r.left != 0 ? Utils.dp2px(r.left, density) : 0;
            	int topPadding = r.top != 0 ? Utils.dp2px(r.top, density) : 0;
                
                int[] screenSize = Utils.screenSize(context);
                screenWidth = screenSize[0] - leftPadding;
                screenHeight = screenSize[1] - topPadding;
                
                // The redirect web view and ads without HTML data fill the whole screen with inset
                // padding; HTML ads instead get a window shrunk by the insets and pinned to the
                // bottom, e.g. 1920 high minus a 75 inset gives 1845.
                if( (ad == null && webview != null) || (ad != null && ad.html.data == null) ) {
        	    	fixView.setPadding(leftPadding, topPadding, 0, 0);
        	    	fixView.setLayoutParams(new FrameLayout.LayoutParams(screenSize[0], screenSize[1], Gravity.TOP));
                }
            	else {
            	    fixView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight, Gravity.BOTTOM));
            	}
            	
            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            	lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            	layout.setLayoutParams(lp);
            	
            	if(ad != null && travelModel != null) {
            	    // The traveller bounds follow the new usable screen size.
            	    travelModel.setSize(ad.width,  ad.height, (ad.width/2) - (ad.adWidth/2), (ad.height/2) - (ad.adHeight/2), screenWidth, screenHeight);
            	}
            	
                fixView.requestLayout();
            	
            	// stop listening after a few layout passes or once there is no top inset
                if(vtoCount > 5 || topPadding == 0) {
                    vtoCount = 0;
                    
                    // The media view learns the final size only once the listener stops.
                    if(view != null)
                        view.configurationChanged(screenWidth, screenHeight, leftPadding, topPadding);
                	
                    fixView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                
                // Runs even after the reset above, so the next listener starts counting from 1.
                vtoCount++;
                
            }
        });
	        
	}  
    
    
    /**
     * Reports the click, then closes regardless of the countdown.
     */
    public void onAdClicked(LorsalorMediaView view) { 
        
        if(adView != null) {
            adView.adClick();
        }
        
        this.close(true);
        
    }
	
	public void onAdClose(LorsalorMediaView view, boolean forceClose) {
		close(forceClose);
	}
	
	public void onMediaError(LorsalorMediaView view, int errorCode) {
	    if(adView != null)
	        adView.onMediaError(errorCode);
	}

    @Override
    public void onHtmlAdLoaded(LorsalorMediaView view) { }

    @Override
    public void onHtmlAdError(LorsalorMediaView view) {
        // Closes first, then forwards the error to the view.
        this.close(true);
        
        if(adView != null)
            adView.onHtmlAdError(view);
    }

    @Override
    public void onGeneralError(LorsalorMediaView view) {
        this.close(true);
        
        if(adView != null)
            adView.onGeneralError(view);
    }
    
    /**
     * Proxy events are only forwarded and never close the activity.
     */
    @Override 
    public void onProxyAdError(LorsalorMediaView view) {
        if(adView != null)
            adView.onProxyAdError(view);
    }
    
    @Override
    public void onProxyAdLoaded(LorsalorMediaView view) {
        if(adView != null)
            adView.onProxyAdLoaded(view);
    }
    
    @Override
    public void onProxyAdClosed(LorsalorMediaView view) {
        if(adView != null)
            adView.onProxyAdClosed(view);
    }

    /**
     * Stops sensors, physics and the loop; returns true only if it auto-closed, false if the
     * activity stays open.
     */
    @Override
    public Boolean onEnd(LorsalorMediaView view) {

        if( sensorMgr != null )
        {
            sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        }

        if( travelModel != null )
        {
            travelModel.setAccel(0f,0f);
        }
        
        if(loop != null)
        	loop.safeStop();
        
        if(this.getAutoClose()) {
            this.close();
        }
        else {
            return false;
        }
        
        return true;
        
    }
    
    

    public void onAccuracyChanged(int sensor, int accuracy) {
        
    }

    public void onSensorChanged(int sensor, float[] values) { 
        
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
            
            long update = System.currentTimeMillis();
            
            // Accepts at most one reading per 50 ms.
            if(lastSensorUpdate == -1 || (update - lastSensorUpdate) > 50) {
                
                lastSensorUpdate = update;
                
                // ad is non-null here because onResume registers only when an ad exists.
                if(ad.traveller) {
                    if( travelModel != null )
                        travelModel.setAccel( values[0], values[1] );
                }
                else if(this.lastHologramUpdate == -1 || (update - lastHologramUpdate) > 800) {
                    
                    // Toggles when x crosses ±1.5 in either direction; e.g. last 0 then 2.0
                    // toggles, then 0.3 toggles back. A value of exactly ±1.5 takes neither
                    // branch.
                    if(lastAccelX > -1.5f && lastAccelX < 1.5f && (values[0] > 1.5f || values[0] < -1.5f)) {
                        mView.toggleAlt();
                        lastAccelX = values[0];
                    }
                    else if((lastAccelX < -1.5f || lastAccelX > 1.5f) && (values[0] < 1.5f && values[0] > -1.5f)) {
                        mView.toggleAlt();
                        lastAccelX = values[0];
                    }
                    
                    lastHologramUpdate = update;
                   
                }
            }
            
        }
        
    }

    
    @Override 
    public void onDestroy() {
        super.onDestroy();
        
        // loop is cleared in finally even if destroy or cancel throws.
        try {
            if(loop != null)
                loop.safeStop();
            if(mView != null)
                mView.destroy();
            if(countdown != null)
                countdown.timer.cancel();
        }
        finally {
            loop = null;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back in the activity's own web view, then in the media view's;
        // otherwise it tries close, and the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if( (webview != null && webview.canGoBack()) || (mView != null && mView.webview != null && mView.webview.canGoBack()) ) {
                if (webview != null) {
                    webview.goBack();
                } else {
                    mView.webview.goBack();
                }
                return true;
            } else {
                close();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();
        
        // Only traveller and hologram ads listen to the accelerometer; a failed registration is
        // undone.
        if(ad!= null && (ad.traveller || ad.hologram) )
        {
            sensorMgr = (SensorManager) context.getSystemService(SENSOR_SERVICE);
            if (!sensorMgr.registerListener(this,
                    SensorManager.SENSOR_ACCELEROMETER,
                    SensorManager.SENSOR_DELAY_GAME)) {
                sensorMgr.unregisterListener(this,
                        SensorManager.SENSOR_ACCELEROMETER);
            }
        } 
        
        if( mView != null )
        {
        	mView.resume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Clearing sensorMgr lets onResume register again; a non-null sensorMgr implies ad is set.
        if( sensorMgr != null )
        {
            sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
            sensorMgr = null;
            
            if(ad.traveller) {
                if(travelModel != null)
                    travelModel.setAccel(0f,0f);
            }
        }
        
        if( mView != null )
        {
        	mView.pause();
        }

    }
    
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int leftPadding = 0;
        int topPadding = 0;
		
        if(fixView != null) {
            
            Rect r = new Rect();
            fixView.getWindowVisibleDisplayFrame(r);
            
            // Insets are converted just as in onVisible.
            leftPadding = r.left != 0 ? Utils.dp2px(r.left, density) : 0;
            topPadding = r.top != 0 ? Utils.dp2px(r.top, density) : 0;
            
            int[] newSize = Utils.screenSize(context);
            
            screenWidth = newSize[0] - leftPadding;
            screenHeight = newSize[1] - topPadding;
            
            // Same size split as in onVisible.
            if( (ad == null && webview != null) || (ad != null && ad.html != null && ad.html.data == null) ) {
    	    	fixView.setPadding(leftPadding, topPadding, 0, 0);
    	    	fixView.setLayoutParams(new FrameLayout.LayoutParams(newSize[0], newSize[1]));
            }
        	else {
        	    // Unlike onVisible, no gravity is given here.
        	    fixView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
        	}
        }
        else {
        	int[] newSize = Utils.screenSize(context);
            
            screenWidth = newSize[0];
            screenHeight = newSize[1];
        	
            this.layout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
        }
        
        if(travelModel != null && ad != null)
            travelModel.setSize(ad.width,  ad.height, (ad.width/2) - (ad.adWidth/2), (ad.height/2) - (ad.adHeight/2), screenWidth, screenHeight);
        
        // The media view gets the new usable size and the insets.
        if(mView != null)
            mView.configurationChanged(screenWidth, screenHeight, leftPadding, topPadding);

	}
	
	/**
	 * A missing or non-numeric "countdown", or a null ad, gives 0, which means no countdown.
	 */
	private int getCountdown() {
	    int countdown = 0;
	    try { countdown = Integer.parseInt(this.ad.get("countdown")); }
        catch(Exception ex) {
        }
	    
	    return countdown;
	}
	
	
	/**
	 * Adds the native close button unless an HTML creative uses the MRAID protocol or has its own
	 * HTML close.
	 */
	private void displayClose() {
	    
	    if(mView != null) {
            if(mView.webview == null) {
                mView.displayClose();
            }
            else if(!mView.webview.hasMraidProtocol && !mView.webview.hasHTMLClose) {
                mView.displayClose();
            }
        }
        
	}
    
    /**
     * The local override wins, then adView's setting; with neither, the answer is false.
     */
    private boolean getAutoClose() {
        if(this.autoClose != -1) {
            return this.autoClose != 0;
        }
        else if(this.adView != null) {
        	return this.adView.autoClose;
        }
        
        return false;
    }
    
	void overrideAutoClose(boolean flag) {
		this.autoClose = flag ? 1 : 0;
	}
	

}
