package com.lorsalor.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import adserver.AdServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Test helper: an app's activity that adds a LorsalorAdView and records its listener's events,
 * and a wait that runs the main looper while the SDK's background tasks work.
 */
class Hosted implements LorsalorAdListener {
    private static final List<Hosted> HOSTED = new CopyOnWriteArrayList<Hosted>();
    private static final List<ActivityController<LorsalorAdActivity>> AD_ACTIVITIES = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<String>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final LorsalorAdView adView;
    boolean keep = true;

    Hosted(String slot) {
        this(activity -> new LorsalorAdView(activity, slot));
    }

    /**
     * The view starts its request as it is made, and reports a failed one from the background.
     * That request waits here until the listener is set and the view added, as an app does at once.
     */
    Hosted(Function<Activity, LorsalorAdView> create) {
        CountDownLatch added = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                added.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            adView = create.apply(activity);
            adView.setAdListener(this);
            activity.setContentView(adView);
            HOSTED.add(this);
        } finally {
            added.countDown();
        }
    }

    /**
     * Stops the ad views and full-screen activities of the test that ends, so that none of their
     * work reaches the next one. A load still under way ends against its own server, and the retry
     * its end schedules is dropped.
     */
    static void destroyAll() {
        destroyViews();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            sleep(50);
            quiet = tasks.getActiveCount() == 0 ? quiet + 1 : 0;
        }
        destroyViews();
        HOSTED.clear();
        for (ActivityController<LorsalorAdActivity> controller : AD_ACTIVITIES) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // already destroyed by the test
            }
        }
        AD_ACTIVITIES.clear();
    }

    private static void destroyViews() {
        for (Hosted host : HOSTED) {
            try {
                host.adView.destroy();
            } catch (RuntimeException e) {
                // a debug ad's loader has no task to cancel
            }
        }
    }

    public boolean onAdLoaded(LorsalorAdView view) { events.add("loaded"); return keep; }
    public void onAdError(LorsalorAdView view, int errorCode) { events.add("error " + errorCode); }
    public void onAdShow(LorsalorAdView view) { events.add("show"); }
    public void onAdClick(LorsalorAdView view) { events.add("click"); }
    public void onAdClose(LorsalorAdView view) { events.add("close"); }

    /** Base of the tests that run ads from the stand-in ad server: one server a test. */
    abstract static class Served {
        AdServerStandIn server;

        @Before
        public void startServer() throws Exception {
            server = AdServerStandIn.start();
        }

        @After
        public void stopServer() {
            destroyAll();
            server.stop();
        }
    }

    /** The full-screen activity the ad started, created and resumed. */
    static LorsalorAdActivity adActivity() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<LorsalorAdActivity> controller = Robolectric.buildActivity(LorsalorAdActivity.class, intent);
        AD_ACTIVITIES.add(controller);
        return controller.setup().get();
    }

    /** The media view that shows the ad in its full-screen activity. */
    static LorsalorMediaView mediaView(LorsalorAdActivity activity) {
        return find(activity.getWindow().getDecorView(), LorsalorMediaView.class);
    }

    /** The first view of that class under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A sample slot's JSON as the stand-in server answers it, with its assets at server. */
    static String slotJson(String slot, String server) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/slots/" + slot + ".json")), "UTF-8").replace("${server}", server);
    }

    static long count(List<URI> requests, String path) {
        return requests.stream().filter(uri -> uri.getPath().equals(path)).count();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            sleep(20);
        }
    }

    /** Runs the main looper for ms of its clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
