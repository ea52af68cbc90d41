/*
 * An Activity that hosts one LorsalorAdView for the slot named in its slot extra, passes its own
 * pause, resume and destroy on to that view, and records and prints each listener event.
 */
package com.lorsalor.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.lorsalor.ads.LorsalorAdListener;
import com.lorsalor.ads.LorsalorAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part: an Activity that adds a LorsalorAdView for the slot of its "slot" extra
 * and prints each event of the ad's listener.
 */
public class HostActivity extends Activity implements LorsalorAdListener {

    /**
     * Every listener event in arrival order, in the same text as printed.
     */
    public final List<String> events = new ArrayList<String>();
    public LorsalorAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        setContentView(layout);
        // The ad view gets this Activity as its context, and the slot extra, which is null when
        // the intent has none.
        adView = new LorsalorAdView(this, getIntent().getStringExtra("slot"));
        // The listener is set before the view joins the layout.
        adView.setAdListener(this);
        layout.addView(adView);
    }

    @Override
    protected void onPause() {
        // Each lifecycle step reaches the ad view after the Activity's own step has run.
        super.onPause();
        adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, the ad view stops its refresh, as FixedAdTest's destroyCancelsTheRefresh
        // checks.
        adView.destroy();
    }

    private void event(String event) {
        events.add(event);
        System.out.println("event: " + event);
    }

    public boolean onAdLoaded(LorsalorAdView view) {
        event("onAdLoaded");
        // Accepts every ad; FixedAdTest's listenerRefusingTheAdDropsIt shows that a refusing
        // listener leaves no ad view.
        return true;
    }

    public void onAdError(LorsalorAdView view, int errorCode) {
        event("onAdError " + errorCode);
    }

    public void onAdShow(LorsalorAdView view) {
        event("onAdShow");
    }

    public void onAdClick(LorsalorAdView view) {
        event("onAdClick");
    }

    public void onAdClose(LorsalorAdView view) {
        event("onAdClose");
    }
}
