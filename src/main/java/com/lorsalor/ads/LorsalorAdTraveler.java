/*
 * Built from a Context, which it neither stores nor uses.
 */
package com.lorsalor.ads;

import android.content.Context;

public class LorsalorAdTraveler {
	public LorsalorAdTraveler(Context context) {
	}
}
