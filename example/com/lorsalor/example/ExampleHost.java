/*
 * Runs HostActivity under Robolectric against a local ad server for five seconds of looper time,
 * then prints the events and the view tree that ends up on screen. run() starts the server and
 * gives every movie a fixed length, then builds the activity for the slot named by the slot system
 * property. Each of its fifty rounds advances the main looper, sleeps in real time, marks newly
 * loaded web pages as finished through finishPages, and builds any activity the app started. At
 * the end, print walks the content view of the last activity shown.
 */
package com.lorsalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import adserver.AdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The example: runs HostActivity under Robolectric for the slot given by -Dslot=..., against the
 * stand-in ad server, for five seconds, and prints the events and what the ad shows.
 * Start: mvn -q test -Dtest=ExampleHost -Dslot=fixed_image
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        AdServerStandIn server = AdServerStandIn.start();
        // Robolectric has no media decoder nor web engine: its player takes any movie as three
        // seconds long, and each page handed to a web view is told finished below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Set<WebView> finished = new HashSet<WebView>();
        // Defaults to fixed_image when no -Dslot is given on the command line.
        String slot = System.getProperty("slot", "fixed_image");
        System.out.println("slot " + slot + " from " + server.url());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class).putExtra("slot", slot);
        // setup() takes the activity through create, start and resume, so the ad view already
        // exists and has started its work when the loop begins.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        // Holds the activity whose views are printed at the end; it moves on to each activity the
        // app starts.
        Activity shown = host;
        // 50 rounds of 100 ms give the five seconds: idleFor advances the looper in virtual time,
        // and the sleep lets work on other threads, such as downloads from the server, progress in
        // real time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Every window's root is scanned, so web views in newly started activities are reached
            // too.
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                finishPages(root, finished);
            }
            // getNextStartedActivity consumes one intent per call, so only one started activity is
            // handled per round and a second waits for the next round.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                System.out.println("started " + next.getComponent().getShortClassName() + " " + next.getExtras());
                // The activity class is loaded by the name in the intent, and the activity is
                // built with that intent, so it sees its extras.
                shown = Robolectric.buildActivity(Activity.class.getClassLoader()
                        .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        System.out.println("shown in " + shown.getClass().getSimpleName() + ":");
        // android.R.id.content is the frame that holds the activity's content view, so the printed
        // tree starts one level above the layout the activity set.
        print(shown.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        server.stop();
    }

    private static void finishPages(View view, Set<WebView> finished) {
        // A web view counts only once data has been loaded into it with loadDataWithBaseURL;
        // finished.add returns false on every later visit, so each web view gets onPageFinished
        // once.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                && finished.add((WebView) view)) {
            // Calls the page-finished hook of the web view's own client, because Robolectric never
            // loads the page itself.
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, "about:blank");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) finishPages(((ViewGroup) view).getChildAt(i), finished);
        }
    }

    /**
     * Prints one line per view, with two more spaces of indent per level, e.g. "  LinearLayout
     * 480x75", and appends (hidden) for any visibility other than VISIBLE.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
