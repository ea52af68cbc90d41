/*
 * Wraps the platform LocationManager to obtain a position. listen() reports the newest last-known
 * fix at once and registers for network updates, plus GPS updates when fine permission is granted.
 * Listening stops after the first live fix that satisfies it, or after five minutes through a
 * Timer. The running flag, last, and the gps and network flags are shared across calls and are
 * also changed by the provider callbacks. Fixes and failures go to the single LocationListener set
 * through setListener.
 */
package com.lorsalor.ads;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LorsalorLocationManager implements android.location.LocationListener {

    private final static String TAG = "LorsalorLocation";

    private final static int BACKGROUND_LISTEN = 1000 * 60 * 5; // how long to keep listening before stopping
    private final static int OUTDATED_LOCATION_TIME = 1000 * 60 * 60;

    LocationManager lm;
    private Timer timer;
    private TimerTask listenTask;

    private boolean running = false;
    private Location last;
    private LocationListener listener;
    private boolean fineLoc, coarseLoc;
    private boolean network = false;
    private boolean gps = false;
    private TimerTask timeoutTask;

    /**
     * At least one of the two location permissions is required; with only the coarse one, listen()
     * uses the network provider alone.
     */
    public LorsalorLocationManager(Context context) throws Exception {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        fineLoc = Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        coarseLoc = Utils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (!fineLoc && !coarseLoc) {
            throw new Exception("Neither ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission exist in your AndroidManifest.xml");
        }
    }

    /**
     * A cancelled Timer cannot be reused, so stop() drops it and the next listen() builds a new
     * Timer and TimerTask here.
     */
    private void initTimer() {
        timer = new Timer(TAG);
        listenTask = new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        };
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    // updates arrive through onLocationChanged
    private void listenNetwork() {
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }

    private void listenGps() {
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    // Start fetching location and send user's position to
    // LocationListener.onLocationChanged
    // once.
    public Location listen() {
        Location network = null;
        Location gps = null;

        // While a listen is running, repeat calls return the cached fix instead of registering
        // again.
        if (this.running)
            return this.last;

        // make sure that we unlisten
        // before re listening
        this.unlisten();

        if (coarseLoc || fineLoc) {
            try {
                network = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                this.listenNetwork();
                this.network = true;
                this.running = true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to listen Network location update");
                this.network = false;
                this.running = false;
            }
        }

        if (fineLoc) {
            try {
                gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                this.listenGps();
                this.gps = true;
                this.running = true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to listen GPS location update");
                this.gps = false;
                // running stays true if the network registration above succeeded, so one working
                // provider is enough.
                this.running = this.network;
            }
        }

        // isBetter requires a strictly newer time, so equal times choose the network fix; GPS at
        // 1000 ms and network at 2000 ms keeps network. If neither fix is known, last keeps
        // whatever an earlier listen stored.
        if ((gps != null) || (network != null)) {
            // keep the more recent of both known locations
            if (isBetter(gps, network))
                last = gps;
            else if (network != null) {
                last = network;
            }
        }

        if (timer == null)
            initTimer();


        if (last != null) {
            // Passing initializing=true forwards the cached fix without stopping, so live updates
            // can still arrive.
            onLocationChanged(last, true);
        } else {
            // An error is raised only when no fix is cached and no provider could be registered.
            if (this.running == false && listener != null) {
                listener.onLocationError();
            }
        }

        if (this.running) {
            // stop listening in 5 minutes
            // this will avoid GPS to leak in background
            timer.schedule(listenTask, BACKGROUND_LISTEN);
        }

        return this.last;
    }

    /**
     * maxage is in milliseconds and is compared with the fix's UTC time: with maxage 60000, a
     * two-minute-old fix restarts listening, while a 30-second-old fix is returned as is.
     */
    public Location listen(int maxage) {
        // if we do not know our last location
        if (last == null)
            return this.listen();

        if (new Date().getTime() - last.getTime() > maxage)
            return this.listen();

        return last;
    }

    public void unlisten() {
        lm.removeUpdates(this);
    }

    /**
     * Called by the timer task on the timer's thread as well as from the update callbacks; it
     * cancels the timeout, removes both provider registrations and clears running.
     */
    public void stop() {
        // stop again the timer if still running
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        this.unlisten();
        this.running = false;
    }

    private boolean isOutdated(Location location) {
        long now = new Date().getTime();
        if (now - location.getTime() > OUTDATED_LOCATION_TIME)
            return true;
        else
            return false;
    }

    private boolean isBetter(Location a, Location b) {
        if (a == null)
            return false;

        if (b == null)
            return true;

        return a.getTime() > b.getTime();
    }

    @Override
    public void onLocationChanged(Location loc) {
        this.onLocationChanged(loc, false);
    }

    /**
     * With GPS registered, network fixes are forwarded but listening continues until a GPS fix
     * arrives; with only the network provider, the first fix ends it.
     */
    public void onLocationChanged(Location loc, boolean initializing) {
        last = loc;

        // forward event to the listener
        if (listener != null)
            listener.onLocationChanged(loc);

        if (!initializing) {
            // prefer GPS listener
            if (!gps) {
                this.stop();
            } else if (LocationManager.GPS_PROVIDER.equals(loc.getProvider())) {
                this.stop();
            }
        }
    }

    /**
     * An error is reported only when the disabled provider was the last one still marked
     * available.
     */
    @Override
    public void onProviderDisabled(String provider) {

        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            network = false;
            if (!gps)
                if (listener != null) {
                    listener.onLocationError();
                }
        }

        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gps = false;
            if (!network && listener != null) {
                listener.onLocationError();
            }
        }
    }

    /**
     * Registers the re-enabled provider directly, without changing running or the timer.
     */
    @Override
    public void onProviderEnabled(String provider) {

        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gps = true;
            this.listenGps();
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            network = true;
            this.listenNetwork();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Receives every fix passed through onLocationChanged, including the cached one from listen(),
     * and onLocationError when no provider can serve.
     */
    public interface LocationListener {
        void onLocationError();
        void onLocationChanged(Location loc);
    }
}
