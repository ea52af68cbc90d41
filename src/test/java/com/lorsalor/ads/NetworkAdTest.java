package com.lorsalor.ads;

import static com.lorsalor.ads.Hosted.find;
import static com.lorsalor.ads.Hosted.idle;
import static com.lorsalor.ads.Hosted.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.FrameLayout;

import adserver.AdServerStandIn;
import com.google.android.gms.ads.AdView;
import com.inmobi.monetization.IMBanner;
import com.millennialmedia.android.MMAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Ads of the external networks, through LorsalorAdProxy and the stand-in SDKs.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdTest extends Hosted.Served {
    @Test
    public void networkBannerLoadsShowsAndClicks() {
        Hosted host = new Hosted("admob");
        waitFor(() -> host.events.contains("show"));
        // The click has not happened yet, so exactly two events are expected here, "loaded" before
        // "show".
        assertEquals(Arrays.asList("loaded", "show"), host.events);
        LorsalorMediaView view = host.adView.mView;
        assertEquals(LorsalorMediaView.EXTERNAL, view.type);
        AdView banner = find(view, AdView.class);
        assertNotNull(banner);

        banner.performClick();
        assertEquals("click", host.events.get(2));
    }

    @Test
    public void networkInterstitialShowsOnDisplay() {
        Hosted host = new Hosted("inmobi");
        waitFor(() -> host.events.contains("show"));
        // After "show", idle runs the posted work before the latest dialog is read.
        idle(600);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.dismiss();
        idle(10);
        assertEquals(Arrays.asList("loaded", "show", "close"), host.events);
    }

    @Test
    public void failedNetworkAdIsSkippedInTheNextRequest() {
        Hosted host = new Hosted("admob_noid");
        waitFor(() -> host.events.contains("error " + LorsalorAdView.ERR_PROXY_AD));
        // A proxy error leaves no media view behind.
        assertNull(host.adView.mView);

        // After the failure a second request follows. It must skip the failed adstream ("as-" plus
        // the ad type, as in ad below) and still send the duid.
        waitFor(() -> server.requests.size() == 2);
        URI again = server.requests.get(1);
        assertEquals("/mobileReserve", again.getPath());
        assertEquals("as-admob_noid", AdServerStandIn.query(again, "ignore_adstreams"));
        assertEquals("d-admob_noid", AdServerStandIn.query(again, "duid"));
    }

    @Test
    public void pauseResumeAndDestroyReachTheNetworkWrapper() {
        Hosted host = new Hosted("mmedia");
        waitFor(() -> host.events.contains("show"));
        LorsalorMediaView view = host.adView.mView;
        MMAdView banner = find(view, MMAdView.class);
        assertNotNull(banner);
        // The cast holds because an mmedia ad gets an LorsalorMMediaWrapper, as proxyOf shows in
        // proxyPicksTheWrapperOfTheAdType.
        LorsalorMMediaWrapper wrapper = (LorsalorMMediaWrapper) proxyOf(view).wrapper;

        // Pause must drop the pending refresh message with what 4, resume must post it again, and
        // destroy must detach the banner and leave no refresh pending.
        host.adView.pause();
        assertFalse(wrapper.refreshHandler.hasMessages(4));
        host.adView.resume();
        assertTrue(wrapper.refreshHandler.hasMessages(4));
        host.adView.destroy();
        assertNull(banner.getParent());
        assertFalse(wrapper.refreshHandler.hasMessages(4));
    }

    /**
     * The proxy field is private, so it is read by reflection. Any reflective failure becomes an
     * AssertionError, so callers need no throws clause.
     */
    static LorsalorAdProxy proxyOf(LorsalorMediaView view) {
        try {
            java.lang.reflect.Field field = LorsalorMediaView.class.getDeclaredField("proxy");
            field.setAccessible(true);
            return (LorsalorAdProxy) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only type and ad_type vary; the size is fixed at 320x50. For adType "inmobi_direct" the
     * adstream_uid is "as-inmobi_direct".
     */
    static LorsalorAd ad(String type, String adType) throws Exception {
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("type", type);
        map.put("ad_type", adType);
        map.put("width", "320");
        map.put("height", "50");
        map.put("external_app_id", "app");
        map.put("adstream_uid", "as-" + adType);
        return new LorsalorAd(map);
    }

    @Test
    public void proxyPicksTheWrapperOfTheAdType() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        assertTrue(new LorsalorAdProxy(ad("fixed", "admob_direct"), activity, container, null).wrapper instanceof LorsalorGooglePlayServiceWrapper);
        assertTrue(new LorsalorAdProxy(ad("fixed", "inmobi_direct"), activity, container, null).wrapper instanceof LorsalorInmobiWrapper);
        assertTrue(new LorsalorAdProxy(ad("fixed", "mmedia_direct"), activity, container, null).wrapper instanceof LorsalorMMediaWrapper);
        // Building the InMobi proxy has already put its IMBanner into the container.
        assertNotNull(find(container, IMBanner.class));

        // An unknown network and a traveller-type ad must both throw. fail() throws an
        // AssertionError, which is not an Exception, so the catch cannot swallow a missing throw.
        for (LorsalorAd bad : new LorsalorAd[] { ad("fixed", "other_direct"), ad("traveller", "inmobi_direct") }) {
            try {
                new LorsalorAdProxy(bad, activity, container, null);
                fail("no proxy for " + bad.map);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void networkAdOfAnUnsupportedTypeIsAProxyError() {
        Hosted host = new Hosted("inmobi_traveller");
        waitFor(() -> !host.events.isEmpty());
        // The proxy error is the first event; no "loaded" comes before it.
        assertEquals("error " + LorsalorAdView.ERR_PROXY_AD, host.events.get(0));
    }
}
