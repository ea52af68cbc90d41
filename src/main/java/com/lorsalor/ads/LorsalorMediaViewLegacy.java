/*
 * Sets a view's layer type through View.setLayerType with no Paint.
 */
package com.lorsalor.ads;

import android.view.View;

public class LorsalorMediaViewLegacy {

    public static void setLayerType(View view, int type) {
        view.setLayerType(type, null);
    }
}
