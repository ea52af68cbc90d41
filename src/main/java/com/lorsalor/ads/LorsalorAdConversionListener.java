/*
 * Callbacks for an ad conversion's success, or its failure with a code.
 */
package com.lorsalor.ads;

public interface LorsalorAdConversionListener {
    
    void onAdConversion();
    void onAdConversionError(int errorCode);

}
