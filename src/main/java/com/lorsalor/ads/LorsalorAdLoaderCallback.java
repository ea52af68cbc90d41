/*
 * Callbacks for loading an ad: the JSON parsed into a string map, then assets loaded, prepared or
 * failed.
 */
package com.lorsalor.ads;

import java.util.Hashtable;

public interface LorsalorAdLoaderCallback {
    
    void onJSONLoaded(Hashtable<String, String> jsonMap);
    void onJSONError(int type);
    
    void onAssetsLoaded(LorsalorAd ad);
    void onAssetsError();
    void onMediaError(int code);
    void onAssetsPrepared(LorsalorAd ad);
    
}
