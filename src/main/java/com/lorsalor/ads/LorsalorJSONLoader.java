/*
 * Builds an ad request URL from the slot, screen size, optional location and extra arguments,
 * fetches the response on an AsyncTask, and turns the JSON into a flat Hashtable of strings. load
 * stores the request fields on the instance before starting the task, so the task reads whatever
 * the last load set. Results go to the callback through onJSONLoaded. Failures go through
 * onJSONError with code 0 for an exception, 1 for a missing or non-numeric nb_ads, and 2 for fewer
 * than one ad.
 */
package com.lorsalor.ads;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches an ad description from the ad server on a background task and flattens it into a string
 * map for the callback. The view's DEBUG_CUSTOM_AD flag skips the network and parses the slot UID
 * as JSON.
 */
public class LorsalorJSONLoader {

    private static final String TAG = "LorsalorJSONLoader";

    private boolean DEBUG = false;

    HashMap<String, String> additionalArguments;

    Location location = null;

    boolean reserve = false;

    LorsalorAdLoaderCallback callback;

    Context context;

    DownloadAdTask task;

    /**
     * These request fields are set by load and read by DownloadAdTask on its worker thread when it
     * builds the query.
     */
    String slotUID;
    String uuid;
    String androidID;
    int screenWidth;
    String userAgent;
    int screenHeight;

    LorsalorAdView adView;

    public LorsalorJSONLoader(LorsalorAdLoaderCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        // The callback must also be a LorsalorAdView, or this cast throws ClassCastException.
        this.adView = (LorsalorAdView) callback;
        // DEBUG_VERBOSE turns on logging of the full query and raw response in the task below.
        DEBUG = Utils.haveFlag(adView.DEBUG_FLAGS, LorsalorAdView.DEBUG_VERBOSE);
        userAgent = Utils.getUserAgent(context);
    }

    /**
     * Shortcut for a plain request with no location and no extra arguments, which uses the
     * mobileServe endpoint rather than mobileReserve.
     */
    public void load(String slotUID, String uuid, String androidID, int[] resolution) {
        this.load(slotUID, uuid, androidID, resolution, null, null, false);
    }

    /**
     * resolution must hold at least two entries, width then height; for {1080, 1920} the query
     * carries resolution=1080x1920.
     */
    public void load(String slotUID, String uuid, String androidID, int[] resolution, Location location, HashMap<String, String> additionalArguments, boolean reserve) {
        this.uuid = uuid;
        this.slotUID = slotUID;
        this.androidID = androidID;
        this.screenWidth = resolution[0];
        this.screenHeight = resolution[1];
        this.location = location;
        this.additionalArguments = additionalArguments;
        this.reserve = reserve;

        // in this debug mode the slot UID holds the raw JSON to parse
        if (Utils.haveFlag(adView.DEBUG_FLAGS, LorsalorAdView.DEBUG_CUSTOM_AD)) {
            try {
                callback.onJSONLoaded(parse(slotUID));
            } catch (Exception e) {
                e.printStackTrace();
                callback.onJSONError(0);
            }
        } else {
            // Each network load makes a new task, since an AsyncTask instance can run only once;
            // the previous task reference is replaced, not cancelled.
            task = new DownloadAdTask();
            task.execute();
        }
    }

    /**
     * nb_ads is checked first, then slot fields are copied, then only the first entry of results
     * and of resources is read. Optional keys are copied only when present, while display_uid and
     * adstream_uid fall back to NotAvailable. A missing required key such as slot, resources,
     * results or method makes org.json throw, and the exception leaves parse for the caller to
     * handle.
     */
    public Hashtable<String, String> parse(String json) throws Exception {
        JSONObject jObject = new JSONObject(json);
        JSONObject slot;
        JSONArray resources;
        JSONArray results;
        Hashtable<String, String> response = new Hashtable<String, String>();
        String nbAds = jObject.getString("nb_ads");

        if (nbAds == null) {
            callback.onJSONError(1);
            return null;
        }

        try {
            // nb_ads arrives as a string: "3" passes, "0" reports code 2 and "three" reports code
            // 1, and both failures return null.
            int _nbAds = Integer.parseInt(nbAds);

            if (_nbAds < 1) {
                callback.onJSONError(2);
                return null;
            }

        } catch (NumberFormatException e) {
            callback.onJSONError(1);
            return null;
        }

        // get the sub JSON objects
        slot = jObject.getJSONObject("slot");
        resources = jObject.getJSONArray("resources");
        results = jObject.getJSONArray("results");

        // get slot's elements
        response.put("nb_ads", jObject.getString("nb_ads"));
        response.put("method", jObject.getString("method"));
        response.put("type", slot.getString("type"));

        if (jObject.has("display_uid"))
            response.put("display_uid", jObject.getString("display_uid")); else
            response.put("display_uid", "NotAvailable");

        if (jObject.has("adstream_uid"))
            response.put("adstream_uid", jObject.getString("adstream_uid")); else
            response.put("adstream_uid", "NotAvailable");

        if (slot.has("width"))
            response.put("width", slot.getString("width"));

        if (slot.has("position"))
            response.put("position", slot.getString("position"));

        if (slot.has("height"))
            response.put("height", slot.getString("height"));

        // offset_x, offset_y and activity_refresh are read with getInt, so a non-numeric value
        // throws out of parse. Each is stored back as decimal text, and activity_refresh is stored
        // under the key refresh.
        if (slot.has("offset_x"))
            response.put("offset_x", String.valueOf(slot.getInt("offset_x")));

        if (slot.has("offset_y"))
            response.put("offset_y", String.valueOf(slot.getInt("offset_y")));

        if (slot.has("click_notification_url"))
            response.put("click_notification_url", slot.getString("click_notification_url"));

        if (slot.has("activity_refresh"))
            response.put("refresh", String.valueOf(slot.getInt("activity_refresh")));


        // get the results
        JSONObject result = results.getJSONObject(0);

        // get url to redirect to (if any)
        if (result.has("ad_destination_url"))
            response.put("destination_url", result.getString("ad_destination_url"));

        if (result.has("ad_contextual_content"))
            response.put("contextual_content", result.getString("ad_contextual_content"));

        // object_type is decided in order: ad_object_type if present, else html for the inject
        // method, and then the three direct ad types override it to html; for example,
        // ad_object_type image with ad_type admob_direct ends as html.
        if (result.has("ad_object_type"))
            response.put("object_type", result.getString("ad_object_type"));
        else if (response.get("method").equals("inject"))
            response.put("object_type", "html");

        if (result.has("ad_type")) {
            response.put("ad_type", result.getString("ad_type"));
            String ad_type = response.get("ad_type");
            if (ad_type.equals("admob_direct")
                    || ad_type.equals("inmobi_direct")
                    || ad_type.equals("mmedia_direct"))
                response.put("object_type", "html");
        }

        if (result.has("external_app_id"))
            response.put("external_app_id", result.getString("external_app_id"));

        if (result.has("ad_object_url_alt")) {
            response.put("object_url_alt", result.getString("ad_object_url_alt"));
        }

       if (result.has("overlay_countdown"))
            response.put("countdown", String.valueOf(result.getInt("overlay_countdown")));

       // html ads take a top-level redirect as object_url, else inline ad_html; any other type
       // must carry ad_object_url, or getString throws.
       if (response.get("object_type").equals("html")) {
            // support redirect URI to be used as web resources
           if (jObject.has("redirect"))
                response.put("object_url", jObject.getString("redirect"));
            else if (result.has("ad_html"))
                response.put("html", result.getString("ad_html"));
       }
       else {
           // get the Object URL
           response.put("object_url", result.getString("ad_object_url"));
       }

        // The three alert strings share one try: if open_alert_ok is missing, open_alert_message
        // is already stored, open_alert_cancel is skipped, and parsing goes on.
        try {
            response.put("open_alert_message", result.getString("open_alert_message"));
            response.put("open_alert_ok", result.getString("open_alert_ok"));
            response.put("open_alert_cancel", result.getString("open_alert_cancel"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Because this read sits outside any try, a result without open_url_detector fails the
        // whole parse.
        response.put("open_url_detector", result.getString("open_url_detector"));

        // get the Container size
        if (resources.length() > 0) {
            // As with the alert strings, a missing container key keeps the values stored before it
            // and drops the ones after it.
            JSONObject res = resources.getJSONObject(0);
            try {
                response.put("container_height", res.getString("container_height"));
                response.put("container_width", res.getString("container_width"));
                response.put("container_url", res.getString("container_url"));
            } catch (Exception e) {
                Log.e(TAG, "Something went wrong while parsing JSON resources");
                e.printStackTrace();
            }
        }

        // keep the json raw data
        response.put("json", json);
        return response;
    }

    /**
     * Passing true lets AsyncTask interrupt the worker thread, which can abort a blocking read; a
     * cancelled task does not run onPostExecute.
     */
    public void cancel() {
        task.cancel(true);
    }

    public class DownloadAdTask extends AsyncTask<Void, Void, Hashtable<String, String>> {

        /**
         * Runs on a worker thread: it builds the query, sends the User-Agent captured at
         * construction, reads the whole body and parses it here, so onJSONError is called off the
         * main thread both from this method and from parse.
         */
        @Override
        protected Hashtable<String, String> doInBackground(Void... params) {

            try {
                URL url;
                URLConnection urlConnection;
                BufferedReader bufferedReader;
                String line;
                String json = "";
                String query = "";

                // reserve picks the reserve endpoint instead of the serve endpoint.
                // The setting lorsalor.server points the loader at another ad server.
                String server = System.getProperty("lorsalor.server", "https://thx.ads.example/");
                if (reserve)
                    query += server + "mobileReserve"; else
                    query += server + "mobileServe";

                // Slot UID, resolution and extra arguments are URL-escaped, while location numbers
                // are appended as Java's default decimal text, with dlts being the fix time in
                // milliseconds since the epoch.
                query += "?response=mixed&" +
                        "&" + "slot_uid=" + Utils.escape(slotUID) +
                        "&" + "resolution=" + Utils.escape(screenWidth + "x" + screenHeight) +
                        Utils.buildTHXQuery(context);

                if (location != null)
                    query += "&" + "dllat=" + location.getLatitude()
                                 + "&" + "dllng=" + location.getLongitude()
                                 + "&" + "dlr=" + location.getAccuracy()
                                 + "&" + "dlts=" + location.getTime();

                if (additionalArguments != null) {
                    for (Map.Entry<String, String> args : additionalArguments.entrySet())
                        query += "&" + Utils.escape(args.getKey()) + "=" + Utils.escape(args.getValue());
                }

                if (DEBUG)
                    Log.v(TAG, "THX Query = " + query);

                url = new URL(query);
                urlConnection = url.openConnection();
                urlConnection.setRequestProperty("User-Agent", userAgent);
                urlConnection.setConnectTimeout(8000);
                urlConnection.setReadTimeout(8000);

                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // Lines are joined with no separator, so line breaks in the body are dropped,
                // which JSON tolerates outside string values.
                while ((line = bufferedReader.readLine()) != null)
                    json += line;
                bufferedReader.close();

                if (DEBUG)
                    Log.v(TAG, "THX response : " + json);

                return parse(json);

            } catch (Exception e) {
                e.printStackTrace();
                callback.onJSONError(0);
                // Cancelling the loader's own task keeps AsyncTask from calling onPostExecute, so
                // onJSONLoaded does not follow an error that was already reported.
                LorsalorJSONLoader.this.cancel();
            }
            return null;
        }

        /**
         * Runs on the main thread with parse's result, which is null when parse reported an nb_ads
         * error itself.
         */
        @Override
        protected void onPostExecute(Hashtable<String, String> result) {
            callback.onJSONLoaded(result);
        }
    }
}
