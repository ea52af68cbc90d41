/*
 * Exercises the full-screen ad activity under Robolectric. Each test builds a Hosted host for a
 * sample slot, takes the LorsalorAdActivity the ad started and finds its LorsalorMediaView. It
 * then drives that view with back keys, accelerometer values, player callbacks or a stalled
 * download. Checks cover the view's state and the ordered listener events: "loaded", "show", then
 * "close" or "error N". Served gives each test a fresh ad server, and its teardown destroys the
 * views and activities made here. Real sleeps give background threads time, while idle advances
 * the main looper's clock so posted work runs.
 */
package com.lorsalor.ads;

import static com.lorsalor.ads.Hosted.adActivity;
import static com.lorsalor.ads.Hosted.find;
import static com.lorsalor.ads.Hosted.mediaView;
import static com.lorsalor.ads.Hosted.idle;
import static com.lorsalor.ads.Hosted.sleep;
import static com.lorsalor.ads.Hosted.slotJson;
import static com.lorsalor.ads.Hosted.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adserver.AdServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Full-screen ads in LorsalorAdActivity, movie ads among them.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest extends Hosted.Served {
    @Before
    public void start() {
        // Every shadow media player gets a 3000 ms duration and no preparation delay for any
        // source, so the players the activity creates can prepare. This is set before each test
        // starts an ad.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * The decor view is the root of the activity's whole view tree, so find searches everything
     * the activity shows.
     */
    static View content(LorsalorAdActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * A back-key press in the form onKeyDown receives it; only the down action is built.
     */
    static KeyEvent back() {
        return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void splashscreenCountsDownThenClosesItself() {
        Hosted host = new Hosted("splashscreen");
        LorsalorAdActivity activity = adActivity();
        // Both events arrive before the activity's content is checked; a third event appears only
        // once the ad closes.
        assertEquals(Arrays.asList("loaded", "show"), host.events);
        LorsalorMediaView view = mediaView(activity);
        assertEquals(300, view.getLayoutParams().width);
        waitFor(() -> view.displayed);

        // The countdown text sits in a TextView inside the LorsalorCountDown, so find runs twice:
        // first for the countdown, then within it.
        TextView countdown = find(find(content(activity), LorsalorCountDown.class), TextView.class);
        assertTrue(countdown.getText().toString().startsWith("Ignore this ad in "));
        // While the countdown runs, back is ignored and the activity must stay open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        assertFalse(activity.isFinishing());

        // The real sleep lets background time pass, and idle then advances the looper 3000 ms so
        // the posted countdown steps run; the countdown hides and the ad closes only after both.
        sleep(3000);
        idle(3000);
        assertEquals(View.GONE, countdown.getVisibility());
        assertTrue(activity.isFinishing());
        assertEquals("close", host.events.get(2));
    }

    @Test
    public void hologramFillsTheScreenTogglesOnTiltAndClosesOnBack() {
        Hosted host = new Hosted("hologram");
        host.adView.setAutoClose(false);
        LorsalorAdActivity activity = adActivity();
        LorsalorMediaView view = mediaView(activity);
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(470, view.getLayoutParams().height);
        waitFor(() -> view.displayed);
        // The object image is the media view's second child, and its bitmap must be the very
        // "object" bitmap the ad loaded.
        ImageView object = (ImageView) view.getChildAt(1);
        assertSame(host.adView.ad.bitmap.get("object"), ((BitmapDrawable) object.getDrawable()).getBitmap());
        assertEquals(320, object.getWidth()); // the object fills the view too
        assertEquals(470, object.getHeight());

        // An x acceleration of 2 is tilt enough to swap the object's image to the "object_alt"
        // bitmap.
        activity.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 2f, 0f, 0f });
        assertSame(host.adView.ad.bitmap.get("object_alt"), ((BitmapDrawable) object.getDrawable()).getBitmap());

        // no countdown: the close control is there at once, and back closes
        assertNotNull(find(view, android.view.SurfaceView.class));
        sleep(5);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("loaded", "show", "close"), host.events);
    }

    @Test
    public void expandAdShowsItsPageFullScreen() {
        Hosted host = new Hosted("expand");
        LorsalorAdActivity activity = adActivity();
        LorsalorMediaView view = mediaView(activity);
        assertEquals(LorsalorMediaView.HTML, view.type);
        assertTrue(shadowOf(view.webview).getLastLoadDataWithBaseURL().data.contains("Expanded ad"));
        waitFor(() -> view.displayed);
        assertEquals(Arrays.asList("loaded", "show"), host.events);
    }

    @Test
    public void travellerMovesWithTheTilt() {
        new Hosted("traveller");
        LorsalorAdActivity activity = adActivity();
        LorsalorMediaView view = mediaView(activity);
        // An x value of 5 tilts right, and after 300 ms of real time and 100 ms of looper time the
        // box's left margin is above zero.
        activity.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 5f, 0f, 0f });
        sleep(300);
        idle(100);
        int left = ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
        assertTrue("moved right: " + left, left > 0);
        // bounces off the right edge: 320 wide screen, 120 wide box with the ad 10 in from its side
        sleep(1500);
        idle(100);
        assertTrue(((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin <= 210);
    }

    @Test
    public void movieAdPlaysFromTheLocalServerAndClosesAtTheEnd() throws Exception {
        Hosted host = new Hosted("movie");
        LorsalorAdActivity activity = adActivity();
        LorsalorMediaView view = mediaView(activity);
        assertEquals(LorsalorMediaView.MOVIE, view.type);
        // Playback starts asynchronously, so the wait covers both the display and the player's
        // playing state.
        waitFor(() -> view.displayed && view.player.isPlaying());
        // The player reads from a local HTTP server that the media view holds, and its data source
        // must equal that server's root URL.
        String url = "http://" + view.server.getAddress() + ":" + view.server.getPort() + "/";
        assertEquals(DataSource.toDataSource(url), shadowOf(view.player).getDataSource());

        // The movie file is complete once its length equals the size the ad recorded; only then
        // can the served bytes be compared with the whole file.
        waitFor(() -> host.adView.ad.movie.length() == host.adView.ad.movieSize);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(host.adView.ad.movie.toPath()), in.readAllBytes());
        }

        // pause and resume show directly in the player's playing state.
        view.pause();
        assertFalse(view.player.isPlaying());
        view.resume();
        assertTrue(view.player.isPlaying());

        // onMute with false sets the volume to 0 and with true back to 1; null is passed as its
        // first argument.
        view.onMute(null, false);
        assertEquals(0f, shadowOf(view.player).getLeftVolume(), 0f);
        view.onMute(null, true);
        assertEquals(1f, shadowOf(view.player).getLeftVolume(), 0f);

        sleep(5);
        // The movie's completion finishes the activity and reports "close" as the third event.
        shadowOf(view.player).invokeCompletionListener();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("loaded", "show", "close"), host.events);
    }

    @Test
    public void playerErrorsBecomeMediaErrors() {
        Hosted host = new Hosted("movie");
        LorsalorAdActivity activity = adActivity();
        LorsalorMediaView view = mediaView(activity);
        // A server-died error becomes ERR_MEDIASERVER and an unknown one ERR_MEDIAPLAYER; both
        // reach the listener in that order after "loaded" and "show".
        shadowOf(view.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(view.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(Arrays.asList("loaded", "show", "error " + LorsalorAdView.ERR_MEDIASERVER,
                "error " + LorsalorAdView.ERR_MEDIAPLAYER), host.events);
    }

    @Test
    public void movieDownloadThatStallsIsAnAssetsError() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        // A loopback socket on a free port, with a backlog of 1, sends headers promising 100000
        // bytes, then a few body bytes and nothing more.
        try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread movieHost = new Thread(() -> {
                try (Socket socket = stalling.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nfirst bytes".getBytes("UTF-8"));
                    asked.countDown();
                    // Reading until the client closes holds the connection open without sending,
                    // so the download stalls instead of ending.
                    while (socket.getInputStream().read() != -1) { }
                } catch (IOException e) {
                    // the test has ended
                }
            });
            // As a daemon, a thread still blocked in accept or read can't keep the JVM alive.
            movieHost.setDaemon(true);
            movieHost.start();
            // The movie slot's JSON points its assets at the stalling socket, and the view is
            // built from that JSON with DEBUG_CUSTOM_AD.
            String json = slotJson("movie", "http://127.0.0.1:" + stalling.getLocalPort() + "/");
            Hosted host = new Hosted(activity -> new LorsalorAdView(activity, json, LorsalorAdView.DEBUG_CUSTOM_AD));
            waitFor(() -> asked.getCount() == 0);
            // 9000 ms of real time passes with the stream stalled; the first event must then be
            // ERR_LOADING_ASSETS, with no "loaded" before it.
            sleep(9000);
            waitFor(() -> !host.events.isEmpty());
            assertEquals("error " + LorsalorAdView.ERR_LOADING_ASSETS, host.events.get(0));
        }
    }
}
