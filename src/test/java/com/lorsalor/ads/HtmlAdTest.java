package com.lorsalor.ads;

import static com.lorsalor.ads.Hosted.adActivity;
import static com.lorsalor.ads.Hosted.find;
import static com.lorsalor.ads.Hosted.mediaView;
import static com.lorsalor.ads.Hosted.idle;
import static com.lorsalor.ads.Hosted.waitFor;
import static com.lorsalor.ads.RecordingWebView.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.view.View;
import android.view.WindowManager;

import adserver.AdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

/**
 * HTML ads: links, MRAID calls and the Lorsalor JS bridge, driven as the page would drive them
 * (Robolectric's web view runs no JavaScript).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HtmlAdTest extends Hosted.Served {
    /** The web view of the slot's inline HTML ad, once its page has loaded. */
    static LorsalorWebView loaded(Hosted host) {
        // The ad view sets mView only once its ad has loaded, so the wait must come before the web
        // view is read.
        waitFor(() -> host.adView.mView != null);
        LorsalorWebView webview = host.adView.mView.webview;
        // The client's onPageFinished is called directly, standing for the end of the page load.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "about:blank");
        return webview;
    }

    /** A navigation of the page, as the web view hands it to its client. */
    static void navigate(LorsalorWebView webview, String url) {
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url);
    }

    static LorsalorWebView.LorsalorBridge bridge(LorsalorWebView webview) {
        // The object registered as the JavaScript interface "_$welenBridge", or null when none is
        // registered, as the pre-17 test expects.
        return (LorsalorWebView.LorsalorBridge) shadowOf(webview).getJavascriptInterface("_$welenBridge");
    }

    static Intent started() {
        // Pops the next started intent from the shadow application, so each call returns a newer
        // one and null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linkInFixedHtmlAdAsksThenClicks() {
        Hosted host = new Hosted("fixed_html");
        LorsalorWebView webview = loaded(host);
        // the page has no Lorsalor protocol, so its links are clicks
        bridge(webview).noLorsalorProtocol();

        navigate(webview, "https://shop.example/html");
        // The first link raises a confirm dialog, and its negative button dismisses it with no
        // click event.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the app?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(Arrays.asList("loaded", "show"), host.events);

        navigate(webview, "https://shop.example/html");
        // Confirming records "click" and starts an activity whose "redirect" extra carries the
        // link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Arrays.asList("loaded", "show", "click"), host.events);
        assertEquals("https://shop.example/html", started().getStringExtra("redirect"));
    }

    @Test
    public void forceinitTellsThePageAboutTheAd() {
        LorsalorWebView webview = loaded(new Hosted("fixed_html"));
        // forceinit marks the page as MRAID and sends its set-up script: supports, a 320x470
        // screen, fixed placement, a 320x50 size, the ready event and the default state. Each
        // piece must be sent exactly once.
        navigate(webview, "mraid://forceinit");
        assertTrue(webview.hasMraidProtocol);
        for (String event : new String[] { "supports:{", "screenSize:{width:320, height:470}", "placementType: 'fixed'",
                "width: 320, height: 50}", "fireReadyEvent()", "state:'default'" }) {
            assertEquals(event, 1, calls(webview, event).size());
        }
        // One nativeCallComplete reply tells the page the call has finished.
        assertEquals(1, calls(webview, "nativeCallComplete()").size());
    }

    @Test
    public void expandInPlaceThenCloseReturnsTheAdToItsSlot() {
        Hosted host = new Hosted("fixed_html");
        LorsalorWebView webview = loaded(host);
        LorsalorMediaView view = host.adView.mView;
        navigate(webview, "mraid://forceinit");

        // Expanding in place moves the existing media view out of the ad view into a
        // window-manager window and sets the page state to expanded.
        navigate(webview, "mraid://expand");
        assertNotSame(host.adView, view.getParent());
        assertTrue(windowViews(host).contains(view));
        assertEquals(1, calls(webview, "state:'expanded'").size());

        // Close puts the view back in the ad view after idle runs the posted work, so "default" is
        // now counted twice: once from forceinit and once from close.
        navigate(webview, "mraid://close");
        idle(100);
        assertSame(host.adView, view.getParent());
        assertEquals(2, calls(webview, "state:'default'").size());
    }

    static java.util.List<View> windowViews(Hosted host) {
        // The shadow window manager lists the views added to windows through it, which is where
        // expanded and resized ads go.
        ShadowWindowManagerImpl wm = Shadow.extract(host.activity.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    @Test
    public void expandWithUrlOpensItInANewFullScreenView() {
        Hosted host = new Hosted("fixed_html");
        LorsalorWebView webview = loaded(host);
        navigate(webview, "mraid://forceinit");
        String url = server.url() + "assets/page.html";

        // With a url, expand builds a second media view, the last one in the window manager, that
        // loads that URL. The URL is encoded so it stays one parameter.
        navigate(webview, "mraid://expand?url=" + Uri.encode(url));
        LorsalorMediaView expanded = (LorsalorMediaView) windowViews(host).get(windowViews(host).size() - 1);
        assertNotSame(host.adView.mView, expanded);
        assertEquals(url, shadowOf(expanded.webview).getLastLoadedUrl());
        assertEquals(1, calls(webview, "state:'expanded'").size());
    }

    @Test
    public void resizeMovesTheAdIntoTheWindow() {
        Hosted host = new Hosted("fixed_html");
        LorsalorWebView webview = loaded(host);
        navigate(webview, "mraid://forceinit");
        // With offscreen allowed, size and offset are taken as given: 200x100 at x 10.
        navigate(webview, "mraid://resize?width=200&height=100&offsetX=10&offsetY=20&allowOffscreen=true");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) host.adView.mView.getLayoutParams();
        assertEquals(200, params.width);
        assertEquals(100, params.height);
        assertEquals(10, params.x);
        assertEquals(1, calls(webview, "state:'resized'").size());

        // without offscreen room it is pushed back to the right and bottom edges of the 320x470 screen
        navigate(webview, "mraid://resize?width=200&height=100&offsetX=300&offsetY=460&allowOffscreen=false");
        // Traced: x 300 plus width 200 would reach 500, so x becomes 320 - 200 = 120; y 460 plus
        // height 100 passes 470, so y becomes 470 - 100 = 370.
        params = (WindowManager.LayoutParams) host.adView.mView.getLayoutParams();
        assertEquals(120, params.x);
        assertEquals(370, params.y);
    }

    @Test
    public void mraidCallsOfOneArgumentReachTheirMethods() {
        LorsalorWebView webview = loaded(new Hosted("fixed_html"));
        LorsalorMraidImplementation mraid = webview.mraid;

        // shouldUseCustomClose true turns off the SDK's close control, and false turns it back on.
        navigate(webview, "mraid://usecustomclose?shouldUseCustomClose=true");
        assertFalse(mraid.actionButtons.displayClose);
        navigate(webview, "mraid://usecustomclose?shouldUseCustomClose=false");
        assertTrue(mraid.actionButtons.displayClose);

        navigate(webview, "mraid://playVideo?url=" + Uri.encode("https://cdn.example/v.mp4"));
        Intent video = started();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
    }

    @Test
    public void openPicksTheBrowserForUrlsMatchingTheDetector() {
        LorsalorWebView webview = loaded(new Hosted("fixed_html"));
        // The detector pattern matches any URL not starting with "http". The market URL matches,
        // so it gets a plain view intent. The https URL doesn't, so it opens in LorsalorAdActivity
        // with the URL and pattern as extras.
        navigate(webview, "mraid://open?url=" + Uri.encode("market://details?id=shop"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("market://details?id=shop", browser.getDataString());

        navigate(webview, "mraid://open?url=" + Uri.encode("https://shop.example/"));
        Intent page = started();
        assertEquals(LorsalorAdActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://shop.example/", page.getStringExtra("redirect"));
        assertEquals("^(?!http).+", page.getStringExtra("openUrlDetector"));
    }

    @Test
    public void storePictureDownloadsIntoThePicturesFolderOnceAllowed() {
        LorsalorWebView webview = loaded(new Hosted("fixed_html"));
        String image = Uri.encode(server.url() + "assets/object.png");
        // Without the write permission, the call fails at once with an error event for
        // storePicture.
        navigate(webview, "mraid://storePicture?url=" + image);
        assertEquals(1, calls(webview, "fireErrorEvent('storePicture'").size());

        // With the permission granted and storage mounted, the download waits for a confirm
        // dialog. The file is saved under Pictures as object.png, and the wait ends when its size
        // matches the source asset.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        navigate(webview, "mraid://storePicture?url=" + image);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File saved = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), "object.png");
        waitFor(() -> saved.length() == new File("stubs/slots/assets/object.png").length());
    }

    @Test
    public void calendarEventCarriesDatesAndRecurrence() {
        LorsalorWebView webview = loaded(new Hosted("fixed_html"));
        Intent insert = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new ActivityInfo();
        calendar.activityInfo.packageName = "calendar.example";
        calendar.activityInfo.name = "Calendar";
        // The package manager gets an activity that answers the event insert intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(insert, calendar);

        // Start and end are read with their offset into epoch milliseconds. Weekly with interval 2
        // gives FREQ and INTERVAL, and days 1,3,7,3 become MO,WE,SU, with the repeated 3 listed
        // once.
        navigate(webview, "mraid://createCalendarEvent?description=Sale&start=2013-08-14T09:00:01-0800"
                + "&end=2013-08-14T10:30:00-0800&frequency=weekly&interval=2&daysInWeek=1,3,7,3");
        Intent event = started();
        assertEquals("Sale", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1376499601000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1376505000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE,SU;", event.getStringExtra(CalendarContract.Events.RRULE));

        // Month days -31 and 15 pass into BYMONTHDAY as given, while 0 is rejected with an error
        // event naming it.
        navigate(webview, "mraid://createCalendarEvent?description=Sale&start=2013-08-14T09:00:01-0800&frequency=monthly&daysInMonth=-31,15");
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=-31,15;", started().getStringExtra(CalendarContract.Events.RRULE));
        navigate(webview, "mraid://createCalendarEvent?description=Sale&start=2013-08-14T09:00:01-0800&frequency=monthly&daysInMonth=0");
        assertEquals(1, calls(webview, "fireErrorEvent(\"createCalendarEvent\", \"invalid day of month 0\")").size());
        // A start that isn't a timestamp is reported as malformed; neither this nor the day-0 call
        // starts an activity, so none is left.
        navigate(webview, "mraid://createCalendarEvent?description=Sale&start=next%20week");
        assertEquals(1, calls(webview, "start time is malformed").size());
        assertNull(started());
    }

    @Test
    public void orientationPropertiesLockOrFreeTheActivity() {
        Hosted host = new Hosted("fixed_html");
        LorsalorWebView webview = loaded(host);
        // allowOrientationChange false with landscape locks landscape, false with none locks
        // portrait, and true with none follows the sensor.
        navigate(webview, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        navigate(webview, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=none");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        navigate(webview, "mraid://setOrientationProperties?allowOrientationChange=true&forceOrientation=none");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.activity.getRequestedOrientation());
    }

    @Test
    public void bridgeCloseClosesTheFullScreenAd() {
        Hosted host = new Hosted("expand");
        LorsalorAdActivity activity = adActivity();
        LorsalorMediaView view = mediaView(activity);
        // A "lorsalor:" URL given to loadUrl reaches the bridge as a page call would, and swClose
        // finishes the activity and reports "close".
        view.webview.loadUrl("lorsalor:swClose()");
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("loaded", "show", "close"), host.events);
    }

    /** Runs a bridge call on a thread of its own, as page script does, and hands on what it throws. */
    static void fromScript(Runnable call) throws Exception {
        // The FutureTask's get rethrows what the call threw, wrapped in ExecutionException, so a
        // failure fails the test instead of dying on the other thread; idle then runs whatever the
        // call posted to the main looper.
        FutureTask<Void> task = new FutureTask<Void>(call, null);
        new Thread(task).start();
        task.get();
        idle(10);
    }

    @Test
    public void bridgeCallsReachTheMediaView() throws Exception {
        Hosted host = new Hosted("expand");
        LorsalorAdActivity activity = adActivity();
        LorsalorWebView webview = mediaView(activity).webview;
        LorsalorWebView.LorsalorBridge bridge = bridge(webview);

        // swHideClose is called on the test thread, while the next two calls go through fromScript
        // on a thread of their own.
        bridge.swHideClose();
        assertTrue(webview.hasHTMLClose);
        fromScript(bridge::swHandshake);
        // The handshake answers by loading script that carries the device's UDID in quotes.
        assertTrue(shadowOf(webview).getLastLoadedUrl().contains("\"" + Utils.getUDID(activity) + "\""));
        fromScript(() -> bridge.swOpenInWebview("https://shop.example/in-view"));
        assertEquals("https://shop.example/in-view", shadowOf(webview).getLastLoadedUrl());
        // The URL is encoded so that it stays a single argument of the call.
        webview.loadUrl("lorsalor:swOpenInDefaultBrowser(" + Uri.encode("https://shop.example/browser") + ")");
        assertEquals("https://shop.example/browser", started().getDataString());
        bridge.swOpenInAndroidMarket("market://details?id=shop");
        assertEquals("market://details?id=shop", started().getDataString());
        // By now the third event is a click.
        assertEquals("click", host.events.get(2));
        // swOpen starts LorsalorAdActivity with the URL in its "redirect" extra and finishes the
        // current activity.
        bridge.swOpen("https://shop.example/open");
        assertEquals("https://shop.example/open", started().getStringExtra("redirect"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void platformsBeforeApi17GetTheBridgeByNavigationOnly() {
        LorsalorWebView webview = loaded(new Hosted("fixed_html"));
        // With the interface removed and SDK_INT set to 16, setLorsalorBridge registers no
        // interface. The finally block restores the real level even if the call throws.
        webview.removeJavascriptInterface("_$welenBridge");
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            webview.setLorsalorBridge(true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(bridge(webview));
        // Bridge calls then arrive only by navigation, and swHideClose still sets hasHTMLClose.
        webview.loadUrl("lorsalor:swHideClose()");
        assertTrue(webview.hasHTMLClose);
    }

    @Test
    public void appendedUserAgentReachesTheWebView() {
        LorsalorWebView webview = loaded(new Hosted("fixed_html"));
        String userAgent = webview.getSettings().getUserAgentString();
        // The text is added to the end of the current user agent with nothing between them, so the
        // leading space has to be part of the argument.
        webview.appendUserAgentString(" Shop/1.0");
        assertEquals(userAgent + " Shop/1.0", webview.getSettings().getUserAgentString());
    }
}
