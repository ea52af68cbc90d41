/*
 * Turns one ad's string map into typed layout and behaviour fields when it is constructed. "type"
 * picks a display-mode flag, "ad_type" marks ads from an external network, and "width", "height",
 * "container_width", "container_height" and "refresh" are parsed into sizes and a refresh
 * interval. Any other key stays readable through get. clone returns a shallow copy that shares the
 * same map, HTML holder and bitmap table.
 */
package com.lorsalor.ads;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.Hashtable;

public class LorsalorAd implements Cloneable {
    
    private static final String TAG = "LorsalorAd";
    /**
     * Raw key/value pairs that the constructor reads; get looks up any further keys here.
     */
    public Hashtable<String, String> map;
    
    public int movieSize = 0;
            
    public Integer width = 0;
    public Integer height = 0;
    public Integer adWidth = 0;
    public Integer adHeight = 0;
    /**
     * Stays -1 when "refresh" is absent or is not a number.
     */
    public int refresh = -1;
    public int refreshCount = 0;
    
    public Integer containerWidth = 0;
    public Integer containerHeight = 0;
    
    public Boolean isOrientable =  false;
    public Boolean traveller =  false;
    public Boolean expand =  false;
    public Boolean hologram =  false;
    public Boolean splashscreen =  false;
    public Boolean fixed =  false;
    public Boolean bounce =  false;
    
    public boolean external =  false;
    public boolean mraid =  false;
    
    public HTML html;
    public File movie;
    public Hashtable<String, Bitmap> bitmap;
    
    public class HTML {
        String data;
        String encoding;
        String mime;
    }
    
    
    /**
     * Expects a "type" entry to be present; an unknown type leaves every display-mode flag false.
     */
    public LorsalorAd(Hashtable<String, String> map) throws ValidateException {
        
        this.map = map;
        
        html = new HTML();
        
        String container_width = map.get("container_width");
        String type = map.get("type");
        
        // Both "traveller" and "bounce" set traveller, and "overlay" is treated like
        // "splashscreen".
        if(type.equals("traveller") || type.equals("bounce")) {
            this.traveller = true;
        }
        else if(type.equals("expand")) {
            this.expand = true;
        }
        else if(type.equals("splashscreen")) {
            this.splashscreen = true;
        }
        else if(type.equals("overlay")) {
            this.splashscreen = true;
        }
        else if(type.equals("fixed")) {
            this.fixed = true;
        }
        else if(type.equals("hologram")) {
            this.hologram = true;
        }
        
        String adtype = map.get("ad_type");
        if(adtype != null
           && (adtype.equals("admob_direct")
               || adtype.equals("inmobi_direct")
               || adtype.equals("mmedia_direct")))
        {
            Log.v(TAG, "Loading "+ LorsalorAdProxy.getNetwork(this) +" ad");
            this.external =  true;
        }
        
        
        // A missing or non-numeric size rejects the ad, except for splashscreen and hologram
        // types, which keep 0 for any size that failed; if width parses but height fails, adWidth
        // keeps its parsed value.
        try {
            this.adWidth = Integer.parseInt(map.get("width"));
            this.adHeight = Integer.parseInt(map.get("height"));
        } catch(NumberFormatException ex) {
            if(!this.splashscreen && !this.hologram)
                throw new ValidateException();
        }
        
        if (container_width != null) {
            try {
                this.containerWidth = Integer.parseInt(container_width);
                this.containerHeight = Integer.parseInt(map.get("container_height"));
            } catch(NumberFormatException ex) {
                // If either container value fails to parse, both fall back to the ad's own size.
                this.containerWidth = adWidth;
                this.containerHeight = adHeight;
            }

            // Each dimension takes the larger of container and ad; for example, container 320x50
            // with ad 300x250 gives 320x250.
            this.width = this.containerWidth >= this.adWidth ? this.containerWidth : adWidth;
            this.height = this.containerHeight >= this.adHeight ? this.containerHeight : adHeight;
        }
        else {
            this.width = this.adWidth;
            this.height = this.adHeight;
        }
        
        if(map.get("refresh") != null) {
            try { this.refresh = Integer.parseInt(map.get("refresh")); } catch(NumberFormatException ex) { this.refresh = -1; }
        }
        
        // Only a non-empty "object_url_alt" on a non-hologram ad makes the ad orientable.
        if(map.get("object_url_alt") != null && !map.get("object_url_alt").equals("") && !this.hologram)
            this.isOrientable = true;
        
        this.bitmap = new Hashtable<String, Bitmap>();
    }
 
    public String get(String key) {
        return this.map.get(key);
    }
   
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    /**
     * Logs an error when created and carries no message of its own.
     */
    protected class ValidateException extends Exception {
        public ValidateException() { 
            Log.e(TAG, "Failed to validate ad");
        }
    }
    
}
