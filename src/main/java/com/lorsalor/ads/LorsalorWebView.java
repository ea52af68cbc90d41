/*
 * Wraps the platform WebView for ads and in-app browsing. init sets up the settings, the touch
 * handling and two clients, and every navigation goes through the overridden loadUrl. That method
 * either sends a lorsalor: URL to a LorsalorBridge method by reflection, or loads the URL normally
 * and shows a loading overlay at window level. Page script reaches native code through
 * LorsalorBridge, which is injected as _$welenBridge on API 17 and later; once progress reaches
 * 100, script is injected that points _$welenProtocol at that bridge. Call setCallback before
 * setLorsalorBridge, because each bridge instance copies the callback when it is created.
 */
package com.lorsalor.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.StringTokenizer;

public class LorsalorWebView extends WebView {

    private static final String TAG = "LorsalorWebView";

	RelativeLayout layout;
	Context context;
	LorsalorWebViewCallback callback;
	Boolean displayLoader;
	/**
	 * The progress ring is created together with the overlay, so it stays null until displayLoader
	 * first builds it; every use checks for null.
	 */
	LorsalorProgress mProgress;
	private float density;
	LorsalorLocales locales;
	/**
	 * Holds the regular expression set through setOpenUrlDetector. Intercepted URLs that match it
	 * go to Utils.openDefaultBrowser instead of loading here; null means every URL loads here.
	 */
	private String openUrlDetector = null;

	/**
	 * Receives the lorsalor: URL calls dispatched in loadUrl; it stays null until
	 * setLorsalorBridge runs.
	 */
	LorsalorBridge bridge;

	LorsalorAd ad; 
	LorsalorMediaView mView;

	boolean hasHTMLClose = false;

	/**
	 * Starts as true until the injected script finds no _$welenProtocol and calls
	 * noLorsalorProtocol. While either protocol flag is true, links tapped in fixed ads load here
	 * instead of going to onOpen, and onUrlChange is not reported.
	 */
	boolean hasLorsalorProtocol = true;
	boolean hasMraidProtocol = false;

	/**
	 * When true, the chrome client first injects a parse-error probe that can set
	 * _$welenProtocolNoOverride, which stops the wiring script from replacing the _$welenProtocol
	 * functions.
	 */
	boolean javascriptInterfaceBroken = false;
	
	/**
	 * Set by setLorsalorBridge; it decides whether the protocol scripts are injected when progress
	 * reaches 100.
	 */
	boolean lorsalorBridge = false;

	/**
	 * For fixed ads, the touch listener swallows drag moves while this is true; intercepting a
	 * link in an html ad clears it.
	 */
	boolean scrollDisable = false;

	LorsalorMraidImplementation mraid;

	/**
	 * With ad left null, this view gets zoom controls and is allowed to show the loading overlay.
	 */
	public LorsalorWebView(Context context) {
	    super(context);
	    init(context, true);
	}	
	
	public LorsalorWebView(Context context, LorsalorMediaView mView, LorsalorAd ad) {
	    super(context);
	    // ad and mView must be set before init runs, because init reads ad to choose zoom and
	    // touch behaviour; passing false means no overlay is shown at first.
	    this.ad = ad;
	    this.mView = mView;
	    this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	    
	    init(context, false);
	}

	public LorsalorWebView(Context context, Boolean displayLoader) {
    	super(context);
    	init(context, displayLoader);
    }

	/**
	 * Turns on JavaScript, DOM storage and plugins and turns off caching, then picks the touch
	 * handling from ad. Fixed ads block dragging, and html ads inside LorsalorAdActivity cancel
	 * its auto-close on any touch.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void init(Context context, Boolean displayLoader){
		this.context = context;
		density = Utils.density(context);
		this.displayLoader = displayLoader;
		locales = new LorsalorLocales();
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.getSettings().setPluginState(WebSettings.PluginState.ON);

		if(ad == null){
			this.getSettings().setBuiltInZoomControls(true);
		} else { 
			this.getSettings().setBuiltInZoomControls(false);
			if(ad.fixed){
				this.setVerticalScrollBarEnabled(false);
				scrollDisable = true;
				this.setHorizontalScrollBarEnabled(false);
				this.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if(!scrollDisable){
							return false;
						}else{
							// Only ACTION_MOVE is consumed, so taps still reach the page and links
							// stay clickable.
							if(event.getAction() == MotionEvent.ACTION_MOVE){
								return true;
							}else{
								return false;
							}
						}
					}
				});
			}else if(context instanceof LorsalorAdActivity && ad.get("object_type").equals("html")){
				this.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {	
						((LorsalorAdActivity)context).overrideAutoClose(false);
						// Returning false lets the touch carry on to the page after the activity
						// has been told.
						return false;
					}
				});
			}
		}

		// The check matches the release string, so every 2.3.x release counts.
		if(Build.VERSION.RELEASE.startsWith("2.3")){ 
			javascriptInterfaceBroken = true;
		}

		if(Utils.getAPIVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) LorsalorMediaViewLegacy.setLayerType(this, View.LAYER_TYPE_HARDWARE);

    	this.setWebViewClient(new WebViewClient(){
    		@Override
	    	public void onLoadResource(WebView view, String url) {
	    		super.onLoadResource(view, url);
	    	}
    		
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			// The owner's callback gets the first say; if it returns true, nothing below runs,
    			// including the progress reset.
    			if(callback != null && callback.shouldOverrideUrlLoading(LorsalorWebView.this, url)) {
    				return true;
    			}
    			if(ad != null && !url.startsWith("gmsg")){
    				// A fixed ad whose page has neither protocol passes the link to onOpen and
    				// never navigates itself.
    				if(ad.fixed && !hasLorsalorProtocol && !hasMraidProtocol){	
    					if(callback != null){ 
    						callback.onOpen(url);
    					}
    					return true;
    				}else if(ad.get("object_type").equals("html") && !url.startsWith("javascript:")){
    					scrollDisable = false;
    					setVerticalScrollBarEnabled(false);
        				setHorizontalScrollBarEnabled(false);
    				}
    			}

    			if(mProgress != null){
					mProgress.setProgress(0);
				}
    			
    			if (openUrlDetector != null) {
    				// matches() needs the whole URL to fit the pattern; for example ".*\.pdf"
    				// catches a URL ending in a.pdf but not one ending in a.pdf?v=1.
    				if (url.matches(openUrlDetector)) {
    	    			Utils.openDefaultBrowser(context, url);
    				} else {
    					// Going through this class's loadUrl instead of returning false lets
    					// lorsalor: URLs reach the bridge and shows the overlay.
    					loadUrl(url);
    				}
    			} else {
    				loadUrl(url);
    			}
    			// Always returns true, so the WebView never follows the link on its own.
    			return true;
    		}
    		
    		@Override	
        	public void onPageFinished(WebView view, String url) 
        	{
    			if(callback != null){
        	 		callback.onLoaded();
    			}
    			
    			if(ad != null){
    				clearCache(true);
    			}
        	}
    		
    		@Override
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    			// onError gets no details, so the error code and failing URL appear only in this
    			// log line.
    			Log.i(TAG, "Error " + errorCode + " : " + description + " at url " + failingUrl);
    			if(callback != null){
        	 		callback.onError();
    			}
    		}
    	});
    	
    	
    	this.setWebChromeClient(new WebChromeClient(){
    		@SuppressLint("SetJavaScriptEnabled")
			@Override
    		public void onProgressChanged (WebView view,int newProgress){
    			if(newProgress == 100){
    				hideLoader();

					// Looks for a script tag whose src contains mraid.js and, if it finds one,
					// calls mraidbridge.executeNativeCall("forceinit"); if the document is still
					// loading, it waits for DOMContentLoaded.
					loadUrl("javascript:var fn = function() {\n" +
							"    var els = document.getElementsByTagName('script');\n" +
							"    for (var i = 0; i< els.length; i++) {\n" +
							"        var src = els[i].getAttribute('src');\n" +
							"        if (src && src.indexOf('mraid.js') !== -1) {\n" +
							"            mraidbridge.executeNativeCall(\"forceinit\");\n" +
							"            return;\n" +
							"        }\n" +
							"    }\n" +
							"}\n" +
							"if (document.readyState == 'interactive' || document.readyState == 'complete' || document.readyState == 'loaded') fn()\n" +
							"else {\n" +
							"    window.addEventListener('DOMContentLoaded', fn);\n" +
							"}\n");

    				if(lorsalorBridge){
    					// This must run before the wiring script below, because that script checks
    					// _$welenProtocolNoOverride.
    					if(javascriptInterfaceBroken) loadUrl("javascript:var isJSC = false; " +
    					"try { eval('^'); } " +
    					" catch (e) { if (e.message == 'Parse error') isJSC = true  } " +
    					"if (isJSC) { _$welenProtocolNoOverride = true; }");

    					// If the page defines _$welenProtocol, its functions are pointed at
    					// _$welenBridge. Otherwise the body margin is cleared, noLorsalorProtocol
    					// is reported, and window.open is replaced with navigation in the same
    					// window.
    					loadUrl("javascript:if (typeof _$welenProtocol !== 'undefined') { " +
    					"   if (typeof _$welenProtocolNoOverride === 'undefined'){" +
    					"        _$welenProtocol.close = function() { _$welenBridge.swClose() };" +
    					"        _$welenProtocol.hideClose = function() {  _$welenBridge.swHideClose() };" +
    					"        _$welenProtocol.open = function(url) {_$welenBridge.swOpen(url) };" +
    					"        _$welenProtocol.openInWebview = function(url) { _$welenBridge.swOpenInWebview(url) };" +
    					"        _$welenProtocol.openInAndroidMarket = function(url) { _$welenBridge.swOpenInAndroidMarket(url) };" +
    					"        _$welenProtocol.openInDefaultBrowser = function(url) { _$welenBridge.swOpenInDefaultBrowser(url) };" +
    					"    }" +
    					"} else {" +
    					"    if (document.body) document.body.style.margin = 0; document.body.style.padding = 0;" +
    					"    _$welenBridge.noLorsalorProtocol();" +
    					"    window.open = function(url) {" +
    					"        window.location.replace(url);" +
    					"    }" +
    					" }");
    					// After a bridged page finishes, later loads show the overlay even if the
    					// view was built with displayLoader set to false.
    					setDisplayLoader(true);
    				}
    			} else if (mProgress != null) {
                    mProgress.setProgress(newProgress);
    			}
    		}
    	});
    	

	}

	public void setOpenUrlDetector(String urlMatcher) {
	    // A null or empty pattern is ignored, so any earlier pattern stays in effect.
	    if (urlMatcher == null || urlMatcher.equals("")) return;
	    openUrlDetector = urlMatcher;
	}
	
	@Override
    public boolean canGoBack(){
    	// For ad views the result from super is ignored. Back is allowed only when the current
    	// index is above 1; at index 1 the result is false, so Back never returns to the entry at
    	// index 0.
    	Boolean canGoBackSuper = super.canGoBack();
    	
    	if(ad == null){
    		return canGoBackSuper;
    	}else{
        	WebBackForwardList mWebBackForwardList = copyBackForwardList();
    		return mWebBackForwardList.getCurrentIndex() > 1;
		}
    }
	
	
	@Override
	public void loadUrl(final String url){

		if(url.startsWith("lorsalor:")){ // Using lorsalor bridge with custom URL Scheme
			try{
				// Format is lorsalor:method(args) with the closing parenthesis as the last
				// character; for example, lorsalor:log(hi%20there) calls log("hi there").
				int paramIndex = url.indexOf("(");
				String methodName = url.substring("lorsalor:".length(), paramIndex);
				String params = URLDecoder.decode(
					url.substring(paramIndex+1, url.length()-1),
					"UTF-8"
				);

				// Decoding happens before splitting, so an encoded comma still splits arguments;
				// StringTokenizer also skips empty tokens, so "a,,b" gives two arguments.
				StringTokenizer tokenizer = new StringTokenizer(params, ",");
				String[] paramsStr = new String[tokenizer.countTokens()];

				for(int i=0; tokenizer.hasMoreTokens(); i++){
					paramsStr[i] = tokenizer.nextToken();
				}

				// The lookup needs a public LorsalorBridge method with exactly as many String
				// parameters as there are arguments. A missing method, a missing '(' or a null
				// bridge throws an exception that is only printed.
				Class<?>[] classes = new Class<?>[paramsStr.length];
				for(int i=0; i < paramsStr.length; i++){
					classes[i] = String.class;
				}
 
				LorsalorBridge.class.getMethod(methodName, classes).invoke(bridge, (Object[]) paramsStr);
			}catch(Exception e){ e.printStackTrace(); }

		}else{
			super.loadUrl(url);
		
			// javascript: injections are not page changes, so they neither report onUrlChange nor
			// show the overlay.
			if(!url.startsWith("javascript:")){
				if(!hasMraidProtocol && !hasLorsalorProtocol && callback != null){
					callback.onUrlChange(url);
				}

				((Activity)context).runOnUiThread(
					new Runnable() 
					{
					    public void run() 
					    {
							// context must be an Activity for the cast to succeed, and the overlay
							// is built on that activity's UI thread.
							displayLoader();
					    }
					}
				);
			}
		
			if(mProgress != null){
				mProgress.setProgress(0);
			}
		}

		
	}
	
	public void setCallback(LorsalorWebViewCallback callback) {
	    this.callback = callback;
	}
	
	
	public void setLorsalorBridge(Boolean isBridged) {
		lorsalorBridge = isBridged;
		// Before API 17 page script can reach any public method through an injected object, so
		// older platforms get the bridge through lorsalor: navigations only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			addJavascriptInterface(new LorsalorBridge(callback), "_$welenBridge");
		// This second instance handles the lorsalor: URL route in loadUrl on every API level.
		bridge = new LorsalorBridge(callback);
		 // AndroidSendMessage lets page script turn a message, such as a lorsalor: call, into a
		 // navigation.
		 loadUrl("javascript:window.AndroidSendMessage = function(msg) { window.location.replace(msg);}");
	}

	/**
	 * Native endpoints that page script reaches as _$welenBridge or through lorsalor: URLs.
	 * Methods that change the view post to it; the others use the stored callback directly, so the
	 * callback must be non-null.
	 */
	public class LorsalorBridge {
		LorsalorWebViewCallback callback;

		public LorsalorBridge(LorsalorWebViewCallback callback) {
			this.callback = callback;
		}

		@JavascriptInterface
		public void noLorsalorProtocol() {
			// The callback is told the protocol is missing only when MRAID is not in use either.
			hasLorsalorProtocol = false;
			if(!hasMraidProtocol)
				callback.hasLorsalorProtocol(false);

		}

		@JavascriptInterface
		public void swSendDataToApp(String data){
			callback.onData(data);
		}

		@JavascriptInterface
		public void swHandshake(){
			// This is posted because interface methods run off the UI thread. It answers
			// _$welenProtocol.callback with "{}", then the ad's destination_url, Utils.getUDID,
			// device, 'android', OS release and LorsalorAdView.VERSION, in that order; ad must be
			// non-null.
			post(new Runnable() { public void run() {
				loadUrl("javascript:_$welenProtocol.callback(" +
					"\"{}\", " +
					"\"" + ad.get("destination_url") +"\", " +
					"\"" + Utils.getUDID(context) + "\", " +
					"\"" + Build.DEVICE + "\", " +
					"'android', \"" +
					Build.VERSION.RELEASE + "\", " +
					"\"" + LorsalorAdView.VERSION + "\"" +
				")");
			}});
		}

		@JavascriptInterface
		public void swClose(){
			callback.onClose(true);
		}

		@JavascriptInterface
		public void swOpen(String url){
    		// Each open requested by the page first cancels the activity's auto-close.
    		if(context instanceof LorsalorAdActivity){
    			((LorsalorAdActivity)context).overrideAutoClose(false);
    		}

			callback.onOpen(url);
		}

		@JavascriptInterface
		public void swOpenInDefaultBrowser(String url){
    		if(context instanceof LorsalorAdActivity){
    			((LorsalorAdActivity)context).overrideAutoClose(false);
    		}

			Utils.openDefaultBrowser(context, url);
		}

		@JavascriptInterface
		public void swOpenInWebview(final String url){
    		if(context instanceof LorsalorAdActivity){
    			((LorsalorAdActivity)context).overrideAutoClose(false);
    		}

			// Posting keeps loadUrl on the UI thread, and going through this class's loadUrl means
			// the overlay and onUrlChange apply.
			post(new Runnable() { public void run() { loadUrl(url); } });
		}

		@JavascriptInterface
		public void swOpenInAndroidMarket(String url){
    		if(context instanceof LorsalorAdActivity){
    			((LorsalorAdActivity)context).overrideAutoClose(false);
    		}

			// One call both notifies onOpen and starts an ACTION_VIEW intent directly from
			// context.
			callback.onOpen(url);
			
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        context.startActivity(intent);
		}

		@JavascriptInterface
		public void swCall(String url){
			callback.onOpen(url);
		}

		@JavascriptInterface
		public void log(String msg){
			Log.d(TAG, "JS log : " + msg);
		}

		@JavascriptInterface
		public void swHideClose(){
			// Without a media view the request is ignored and hasHTMLClose stays false.
			if(mView != null){
				hasHTMLClose = true;
        		mView.displayClose(false);
        	}
		}
	}
	
	/*
	 * Loading overlay
	 */
	
	private void displayLoader(){
		// The overlay is built once and after that only shown again. It is attached to the
		// WindowManager rather than to this view, so only removeLoader takes it away.
		if(!displayLoader) return;
		if(layout != null){
			layout.setVisibility(View.VISIBLE);
			return;
		}
		layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutRules = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutRules.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setBackgroundColor(0x99000000);
		// Tapping the dimmed layer hides the overlay but does not stop the load.
		layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideLoader();	
			}
		});
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.format = PixelFormat.TRANSLUCENT;
		// A default WindowManager.LayoutParams uses MATCH_PARENT for width and height, so the
		// overlay covers the window.
		windowManager.addView(layout, lp);
		mProgress = new LorsalorProgress(context, 0x994E4E4E, 0xFFFF851C);
		RelativeLayout.LayoutParams progressRules = new RelativeLayout.LayoutParams(Utils.dp2px(50, density), Utils.dp2px(50, density));
		progressRules.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The fixed id 1 exists only for the BELOW rule that puts the label under the ring.
		mProgress.setId(1);
		mProgress.setProgress(0);
		layout.addView(mProgress, progressRules);
		
		RelativeLayout.LayoutParams textRules = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textRules.addRule(RelativeLayout.CENTER_IN_PARENT);
		textRules.addRule(RelativeLayout.BELOW, mProgress.getId());
		textRules.setMargins(0, 15, 0, 0);
		
		TextView loadingText = new TextView(context);
		loadingText.setTypeface(Typeface.DEFAULT_BOLD);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
		loadingText.setText(locales.loading);
        layout.addView(loadingText, textRules);
	}

    public void removeLoader() {
        // With no overlay this does nothing; clearing layout makes the next displayLoader build a
        // new one.
        if(layout == null) return;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(layout);
        layout = null;
    }
	
	private void hideLoader(){
		// Only sets GONE, so the window stays attached for reuse. LorsalorAdActivity is still told
		// that mView is visible even when no overlay was shown.
		if(layout != null){
			layout.setVisibility(View.GONE);
		}

		if(context instanceof LorsalorAdActivity){
			((LorsalorAdActivity)context).onVisible(mView, true);
		}
	}
	
	private void setDisplayLoader(boolean displayLoader) {
		this.displayLoader = displayLoader;
	}

	public void appendUserAgentString(String str) {
		String userAgent = getSettings().getUserAgentString();

		// The suffix is added exactly as given, so the caller must include any separating space.
		if(userAgent != null){
			String newuseragent = userAgent + str;
			getSettings().setUserAgentString(newuseragent);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);

	    // On API 15 through 17, MRAID views ask for a redraw after every draw, which keeps them
	    // redrawing continuously.
	    if (hasMraidProtocol 
	        && Utils.getAPIVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 
	        && Utils.getAPIVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        this.invalidate();
	    }
	}
}
