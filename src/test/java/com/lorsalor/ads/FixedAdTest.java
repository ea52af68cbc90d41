/*
 * Tests an inline LorsalorAdView hosted by Hosted against a local ad server, with the main looper
 * driven by idle and waitFor. Each test names a slot or passes its own JSON, then checks the
 * listener events in host.events, the requests the server logged, and the views the ad built.
 * Because Robolectric loads no web pages, HTML tests call the web view client's onPageFinished or
 * onReceivedError themselves. Refresh, retry and lifecycle tests advance the clock and count
 * /mobileServe requests to see what was asked and when.
 */
package com.lorsalor.ads;

import static com.lorsalor.ads.Hosted.count;
import static com.lorsalor.ads.Hosted.idle;
import static com.lorsalor.ads.Hosted.slotJson;
import static com.lorsalor.ads.Hosted.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import adserver.AdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Inline ads in an app's activity: image and HTML ads, the ad request, debug ads, refresh and
 * retry, and the view's lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedAdTest extends Hosted.Served {
    /**
     * Child 1 of an image ad's view is the object ImageView, which LorsalorMediaView.buildImage
     * adds after the container.
     */
    static Bitmap shown(LorsalorMediaView view) {
        return ((BitmapDrawable) ((ImageView) view.getChildAt(1)).getDrawable()).getBitmap();
    }

    /**
     * Robolectric never loads the page, so the test calls the installed client's onPageFinished
     * itself.
     */
    static void pageFinished(LorsalorWebView webview) {
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "about:blank");
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void fixedImageAdShowsInlineAtItsSize() {
        Hosted host = new Hosted("fixed_image");
        waitFor(() -> host.events.contains("show"));
        assertEquals(Arrays.asList("loaded", "show"), host.events);

        LorsalorMediaView view = host.adView.mView;
        assertEquals(LorsalorMediaView.IMAGE, view.type);
        assertSame(host.adView, view.getParent());
        // 320x50 dp (the container is wider than the 300x50 ad) at density 1.5
        assertEquals(480, host.adView.getLayoutParams().width);
        assertEquals(75, host.adView.getLayoutParams().height);
        // The 300 dp object at density 1.5 gives 450 pixels.
        assertEquals(450, view.getChildAt(1).getLayoutParams().width);
        // Robolectric's default screen is portrait, so the image shown is object, not object_alt.
        assertSame(host.adView.ad.bitmap.get("object"), shown(view));
        assertNotNull(((ImageView) view.getChildAt(0)).getDrawable());
        // displayed becomes true only after display()'s delayed step has run.
        waitFor(() -> view.displayed);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void inlineHtmlAdShowsOnceItsPageLoaded() {
        Hosted host = new Hosted("fixed_html");
        waitFor(() -> host.adView.mView != null);
        LorsalorWebView webview = host.adView.mView.webview;
        assertEquals(LorsalorMediaView.HTML, host.adView.mView.type);
        assertTrue(shadowOf(webview).getLastLoadDataWithBaseURL().data.contains("Visit the shop"));
        // No event comes before the page has finished, even though the view already exists.
        assertTrue(host.events.isEmpty());

        pageFinished(webview);
        assertEquals(Arrays.asList("loaded", "show"), host.events);
    }

    @Test
    public void redirectPageIsFetchedIntoTheWebView() throws Exception {
        Hosted host = new Hosted("fixed_page");
        waitFor(() -> host.adView.mView != null);
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(host.adView.mView.webview).getLastLoadDataWithBaseURL();
        // The page the server redirects to is fetched and loaded as data, byte for byte the same
        // as the file under stubs/slots.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/slots/assets/page.html")), "UTF-8"), data.data);
        assertEquals("text/html", data.mimeType);
        assertEquals("UTF-8", data.encoding);
    }

    @Test
    public void pageErrorKeepsTheOldAdAndRetries() {
        Hosted host = new Hosted("fixed_html");
        host.adView.setAutoRefresh(true);
        waitFor(() -> host.adView.mView != null);
        LorsalorMediaView first = host.adView.mView;
        pageFinished(first.webview);
        waitFor(() -> first.displayed);

        // Advances 29.5 seconds of looper time; the waitFor that follows lets the refresh that
        // comes after it build a new view.
        idle(30000 - 500);
        waitFor(() -> host.adView.mView != first);
        LorsalorWebView failing = host.adView.mView.webview;
        // The new view's page fails; the view must report ERR_LOADING_HTML and put the first ad
        // back as mView.
        shadowOf(failing).getWebViewClient().onReceivedError(failing, -2, "host lookup", "https://shop.example/");

        assertEquals("error " + LorsalorAdView.ERR_LOADING_HTML, host.events.get(host.events.size() - 1));
        assertSame(first, host.adView.mView);
        // Three requests: the first ad, the refresh whose page failed, and the retry after that
        // error.
        waitFor(() -> count(server.requests, "/mobileServe") == 3);
    }

    @Test
    public void requestCarriesSlotScreenDeviceAndGivenLocation() {
        Location location = new Location("gps");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        // A Location passed to the constructor goes into the request as dllat and dllng without
        // any permission.
        new Hosted(activity -> new LorsalorAdView(activity, "fixed_image", location));
        waitFor(() -> !server.requests.isEmpty());

        URI request = server.requests.get(0);
        assertEquals("/mobileServe", request.getPath());
        assertEquals("fixed_image", AdServerStandIn.query(request, "slot_uid"));
        // The resolution is the screen size of Robolectric's default configuration.
        assertEquals("320x470", AdServerStandIn.query(request, "resolution"));
        assertEquals(LorsalorAdView.VERSION, AdServerStandIn.query(request, "sdk_version"));
        assertEquals(Utils.getUDID(RuntimeEnvironment.getApplication()), AdServerStandIn.query(request, "udid"));
        assertEquals(android.os.Build.MODEL, AdServerStandIn.query(request, "model"));
        assertEquals("48.85", AdServerStandIn.query(request, "dllat"));
        assertEquals("2.35", AdServerStandIn.query(request, "dllng"));
    }

    @Test
    public void requestTakesTheLocationManagersFix() {
        // With the fine location permission granted, the view reads the location manager's last
        // GPS fix, built with true instead of a Location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.76);
        fix.setLongitude(4.84);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        new Hosted(activity -> new LorsalorAdView(activity, "fixed_image", true));
        waitFor(() -> !server.requests.isEmpty());
        assertEquals("45.76", AdServerStandIn.query(server.requests.get(0), "dllat"));
    }

    @Test
    public void debugAdFromJsonShowsWithoutRequest() throws Exception {
        String json = slotJson("splashscreen", server.url());
        // DEBUG_CUSTOM_AD makes the view take the string as the ad's JSON, so no /mobileServe
        // request is made; a splashscreen ad then starts LorsalorAdActivity.
        Hosted host = new Hosted(activity -> new LorsalorAdView(activity, json, LorsalorAdView.DEBUG_CUSTOM_AD));
        waitFor(() -> host.events.contains("loaded"));
        assertEquals(0, count(server.requests, "/mobileServe"));
        assertTrue(host.adView.ad.splashscreen);
        assertEquals(LorsalorAdActivity.class.getName(),
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedImageDownloadIsAnAssetsError() throws Exception {
        // Pointing the object at an asset the server lacks makes the image download fail.
        String json = slotJson("fixed_image", server.url()).replace("assets/object.png", "assets/missing.png");
        Hosted host = new Hosted(activity -> new LorsalorAdView(activity, json, LorsalorAdView.DEBUG_CUSTOM_AD));
        waitFor(() -> !host.events.isEmpty());
        assertEquals("error " + LorsalorAdView.ERR_LOADING_ASSETS, host.events.get(0));
    }

    @Test
    public void badDebugJsonIsAConnectionError() {
        Hosted host = new Hosted(activity -> new LorsalorAdView(activity, "{not json", LorsalorAdView.DEBUG_CUSTOM_AD));
        // the first error comes before the listener is set; the retry one second later reports it
        waitFor(() -> host.events.contains("error " + LorsalorAdView.ERR_CANT_CONNECT));
    }

    @Test
    public void refreshReplacesTheAdThroughTheCubeAnimation() {
        // fixed_refresh makes the view fetch a new ad, which it then shows through an animation.
        Hosted host = new Hosted("fixed_refresh");
        waitFor(() -> host.adView.mView != null && host.adView.mView.displayed);
        LorsalorMediaView first = host.adView.mView;

        idle(5000);
        // mViewOld returns to null once the animation has finished, and the old view is then GONE.
        waitFor(() -> host.adView.mView != first && host.adView.mViewOld == null);
        assertEquals(Arrays.asList("loaded", "show", "loaded", "show"), host.events);
        assertEquals(View.GONE, first.getVisibility());
        assertTrue(host.adView.mView.displayed);
    }

    @Test
    public void failuresRetryThreeTimesInARow() {
        Hosted host = new Hosted("bad_data");
        // Six seconds lets the first request and its three retries happen; the extra three seconds
        // prove that no fifth request follows.
        idle(6000);
        waitFor(() -> host.events.size() == 4);
        idle(3000);
        assertEquals(4, count(server.requests, "/mobileServe"));
        assertEquals(Arrays.asList("error 2", "error 2", "error 2", "error 2"), host.events);
    }

    @Test
    public void noAdIsNotRetried() {
        // An empty answer for an unknown slot is reported once, with no retry even after three
        // more seconds.
        Hosted host = new Hosted("no_such_slot");
        waitFor(() -> !host.events.isEmpty());
        idle(3000);
        assertEquals(Arrays.asList("error " + LorsalorAdView.ERR_NO_AD_FOUND), host.events);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void offlineAtStartReportsOfflineAndAsksNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Utils.isOnline returns false, so the view reports ERR_OFFLINE
        // before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        Hosted host = new Hosted("fixed_image");
        idle(2000);
        assertEquals(Arrays.asList("error " + LorsalorAdView.ERR_OFFLINE), host.events);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void listenerRefusingTheAdDropsIt() {
        Hosted host = new Hosted("fixed_image");
        // With keep false, the host's listener refuses the loaded ad, so no show follows and mView
        // ends up null.
        host.keep = false;
        waitFor(() -> host.events.contains("loaded"));
        idle(1000);
        assertEquals(Arrays.asList("loaded"), host.events);
        assertNull(host.adView.mView);
    }

    @Test
    public void pauseCancelsTheRefreshAndResumeReloads() {
        Hosted host = new Hosted("fixed_refresh");
        waitFor(() -> host.adView.mView != null && host.adView.mView.displayed);
        // Pausing before the refresh is due means six seconds of looper time bring no second
        // request.
        host.adView.pause();
        idle(6000);
        assertEquals(1, count(server.requests, "/mobileServe"));

        // Resuming fetches a new ad.
        host.adView.resume();
        waitFor(() -> count(server.requests, "/mobileServe") == 2);
    }

    @Test
    public void pauseAndResumeReachTheWebView() {
        Hosted host = new Hosted("fixed_html");
        waitFor(() -> host.adView.mView != null);
        // The view's pause and resume reach the web view through LorsalorMediaView.pause and
        // resume.
        host.adView.pause();
        assertTrue(shadowOf(host.adView.mView.webview).wasOnPauseCalled());
        host.adView.resume();
        assertTrue(shadowOf(host.adView.mView.webview).wasOnResumeCalled());
    }

    @Test
    public void orientableAdShowsItsAlternateImageInLandscape() {
        Hosted host = new Hosted("fixed_image");
        waitFor(() -> host.events.contains("show"));
        LorsalorMediaView view = host.adView.mView;

        // Switching the qualifiers to landscape and calling configurationChanged makes the
        // orientable ad show object_alt; portrait brings object back.
        RuntimeEnvironment.setQualifiers("+land");
        host.adView.configurationChanged();
        assertSame(host.adView.ad.bitmap.get("object_alt"), shown(view));

        RuntimeEnvironment.setQualifiers("+port");
        host.adView.configurationChanged();
        assertSame(host.adView.ad.bitmap.get("object"), shown(view));
    }

    @Test
    public void destroyCancelsTheRefresh() {
        Hosted host = new Hosted("fixed_refresh");
        waitFor(() -> host.adView.mView != null && host.adView.mView.displayed);
        // After destroy, no refresh request follows and the view's ad is cleared.
        host.adView.destroy();
        idle(6000);
        assertEquals(1, count(server.requests, "/mobileServe"));
        assertNull(host.adView.ad);
    }

    @Test
    public void tapOnImageAdNotifiesAndOpensTheDestination() {
        Hosted host = new Hosted("fixed_image");
        waitFor(() -> host.events.contains("show"));
        // With no open_alert_message, the tap goes straight to clicked: event "click" comes third
        // after loaded and show, and the notification reaches /click.
        host.adView.mView.performClick();
        assertEquals("click", host.events.get(2));
        waitFor(() -> count(server.requests, "/click") == 1);

        LorsalorAdActivity page = Hosted.adActivity();
        // An https destination doesn't match the default open_url_detector, so it opens in
        // LorsalorAdActivity's web view rather than the browser.
        assertEquals("https://shop.example/landing", page.getIntent().getStringExtra("redirect"));
        LorsalorWebView webview = Hosted.find(page.getWindow().getDecorView(), LorsalorWebView.class);
        assertEquals("https://shop.example/landing", shadowOf(webview).getLastLoadedUrl());
        ViewGroup layout = (ViewGroup) webview.getParent();
        // Clicking the view that comes right after the web view in its parent finishes the ad
        // activity.
        layout.getChildAt(layout.indexOfChild(webview) + 1).performClick();
        assertTrue(page.isFinishing());
    }
}
