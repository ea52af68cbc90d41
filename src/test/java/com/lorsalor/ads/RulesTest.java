/*
 * LorsalorAd is checked from plain string maps, with no network involved. LorsalorTravelModel is
 * stepped in real time and its bounds are checked against the screen. LorsalorSocketServer is
 * checked over a raw socket: request sends a minimal HTTP request and body strips the headers from
 * the reply. VASTTasks is checked for firing its callback once. LorsalorJSONLoader.parse is
 * checked for requiring open_url_detector on each result.
 */
package com.lorsalor.ads;

import static org.junit.Assert.*;

import com.bravotra.sdk.video.VASTTasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Random;

/**
 * The rules that the jobs rest on: ad validation and sizes, the travel model, the local movie
 * server, and VASTTasks.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The arguments alternate key and value, so ad("type", "fixed") gives {type=fixed}. An odd
     * count fails at pairs[i + 1].
     */
    static LorsalorAd ad(String... pairs) throws Exception {
        Hashtable<String, String> map = new Hashtable<String, String>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return new LorsalorAd(map);
    }

    @Test
    public void onlySplashscreenAndHologramAdsMayLackASize() throws Exception {
        // A fixed ad with a width but no height must be rejected. The exception is matched by its
        // simple class name.
        try {
            ad("type", "fixed", "width", "320");
            fail("a fixed ad needs its height");
        } catch (Exception expected) {
            assertEquals("ValidateException", expected.getClass().getSimpleName());
        }
        // A hologram with no size gets width 0; an overlay counts as a splashscreen and a bounce
        // as a traveller.
        assertEquals(0, (int) ad("type", "hologram").width);
        assertTrue(ad("type", "overlay").splashscreen);
        assertTrue(ad("type", "bounce", "width", "1", "height", "1").traveller);
    }

    @Test
    public void adBoxIsTheLargerOfContainerAndAd() throws Exception {
        // Each axis takes the larger value: width max(300, 320) = 320 and height max(250, 50) =
        // 250.
        LorsalorAd ad = ad("type", "fixed", "width", "300", "height", "250", "container_width", "320", "container_height", "50");
        assertEquals(320, (int) ad.width);
        assertEquals(250, (int) ad.height);
        // A non-numeric container_width leaves the width at 300, and a non-numeric refresh gives
        // -1.
        ad = ad("type", "fixed", "width", "300", "height", "250", "container_width", "wide", "refresh", "soon");
        assertEquals(300, (int) ad.width);
        assertEquals(-1, ad.refresh);
    }

    @Test
    public void alternateImageMakesAnAdOrientableButNotAHologram() throws Exception {
        assertTrue(ad("type", "fixed", "width", "1", "height", "1", "object_url_alt", "a.png").isOrientable);
        assertFalse(ad("type", "hologram", "object_url_alt", "a.png").isOrientable);
        // An empty alternate URL counts as none.
        assertFalse(ad("type", "fixed", "width", "1", "height", "1", "object_url_alt", "").isOrientable);
    }

    @Test
    public void travellerBouncesInsideTheScreen() throws Exception {
        LorsalorTravelModel model = new LorsalorTravelModel();
        // a 120x120 box whose ad starts 10 in from its sides, on a 320x470 screen
        model.setSize(120, 120, 10, 10, 320, 470);
        model.move(0, 0);
        model.setAccel(60, -60);
        float maxX = 0, maxY = 0;
        // The sleeps let real time pass between updatePhysics calls, and 150 steps are enough to
        // reach the walls.
        for (int i = 0; i < 150; i++) {
            model.updatePhysics();
            maxX = Math.max(maxX, model.posX);
            maxY = Math.max(maxY, model.posY);
            Thread.sleep(5);
        }
        // The right wall is screen minus box plus inset, 320 - 120 + 10 = 210; the bottom is 470 -
        // 120 + 10 = 360.
        assertEquals(210f, maxX, 0f);
        assertEquals(360f, maxY, 0f);
        assertTrue("bounced back", model.posX <= 210f);

        model.setAccel(-60, 60);
        for (int i = 0; i < 150; i++) {
            model.updatePhysics();
            Thread.sleep(5);
        }
        // With the acceleration reversed, the ad ends pinned at the negated inset, -10 on both
        // axes.
        assertEquals(-10f, model.posX, 0f);
        assertEquals(-10f, model.posY, 0f);
    }

    @Test
    public void travellerStaysStillUntilTheScreenSizeIsKnown() throws Exception {
        LorsalorTravelModel model = new LorsalorTravelModel();
        // setSize was never called, so updatePhysics must leave the position at 5.
        model.move(5, 5);
        model.setAccel(60, 60);
        for (int i = 0; i < 5; i++) {
            model.updatePhysics();
            Thread.sleep(5);
        }
        assertEquals(5f, model.posX, 0f);
    }

    static byte[] request(LorsalorSocketServer server, String method) throws Exception {
        try (Socket socket = new Socket(server.getAddress(), server.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write((method + " / HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            // readAllBytes returns only at end of stream, so the server must close the connection
            // or this call hangs.
            return in.readAllBytes();
        }
    }

    static byte[] body(byte[] response) {
        String text = new String(response, StandardCharsets.ISO_8859_1);
        // The body starts after the first blank line. Without one, indexOf gives -1 and the copy
        // starts at byte 3.
        int start = text.indexOf("\r\n\r\n") + 4;
        return java.util.Arrays.copyOfRange(response, start, response.length);
    }

    @Test
    public void movieServerServesTheFileAndHeadGivesTheHeaderOnly() throws Exception {
        byte[] movie = new byte[10000];
        new Random(1).nextBytes(movie);
        File file = File.createTempFile("movie", ".3gp");
        Files.write(file.toPath(), movie);
        // The server gets the path and the full expected length, here 10000.
        LorsalorSocketServer server = new LorsalorSocketServer(file.getPath(), movie.length);
        server.start();

        assertArrayEquals(movie, body(request(server, "GET")));
        // HEAD must give the same status line and length as GET, ending at the blank line with no
        // body.
        String head = new String(request(server, "HEAD"), StandardCharsets.ISO_8859_1);
        assertTrue(head.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(head.contains("Content-Length: 10000\r\n"));
        assertTrue(head.endsWith("\r\n\r\n"));
        server.stop();
    }

    @Test
    public void movieServerWaitsForAFileThatStillGrows() throws Exception {
        byte[] movie = new byte[10000];
        new Random(2).nextBytes(movie);
        File file = File.createTempFile("movie", ".3gp");
        // Only 3000 of the 10000 bytes exist at start; the writer appends the other 7000 after 300
        // ms. The GET must still return all 10000, so the server has to wait for the file to grow.
        Files.write(file.toPath(), java.util.Arrays.copyOf(movie, 3000));
        LorsalorSocketServer server = new LorsalorSocketServer(file.getPath(), movie.length);
        server.start();

        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                Thread.sleep(300);
                out.write(movie, 3000, 7000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        assertArrayEquals(movie, body(request(server, "GET")));
        // Joining first ensures the writer has finished before the server stops.
        writer.join();
        server.stop();
    }

    @Test
    public void vastTasksAreDoneOnceAllAreNotified() {
        int[] done = new int[1];
        // The counter sits in an array so the lambda can change it.
        VASTTasks tasks = new VASTTasks(() -> done[0]++);
        tasks.notifyTaskDone(VASTTasks.Tasks.GET_DRAWABLES);
        assertEquals(1, done[0]);
        // A repeated notification for a task already done must not run the callback again.
        tasks.notifyTaskDone(VASTTasks.Tasks.GET_DRAWABLES);
        assertEquals(1, done[0]);
    }

    @Test
    public void parseFailsWithoutTheOpenUrlDetector() throws Exception {
        Hosted host = new Hosted(activity -> new LorsalorAdView(activity, "{\"nb_ads\":\"abc\"}", LorsalorAdView.DEBUG_CUSTOM_AD));
        LorsalorJSONLoader loader = new LorsalorJSONLoader(host.adView, host.activity);
        // The result has no open_url_detector, so the first parse must throw JSONException.
        String json = "{\"nb_ads\":\"1\",\"method\":\"serve\",\"slot\":{\"type\":\"fixed\"},\"resources\":[],"
                + "\"results\":[{\"ad_object_type\":\"image\",\"ad_object_url\":\"o.png\"}]}";
        try {
            loader.parse(json);
            fail("open_url_detector is required");
        } catch (org.json.JSONException expected) {
        }
        // With an empty open_url_detector the parse succeeds. An absent adstream uid comes back as
        // "NotAvailable", and ad_object_url is mapped to object_url.
        Hashtable<String, String> map = loader.parse(json.replace("}]}", ",\"open_url_detector\":\"\"}]}"));
        assertEquals("NotAvailable", map.get("adstream_uid"));
        assertEquals("o.png", map.get("object_url"));
    }
}
