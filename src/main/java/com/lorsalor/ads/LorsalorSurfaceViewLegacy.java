package com.lorsalor.ads;

import android.view.SurfaceView;

/**
 * Calls SurfaceView.setZOrderOnTop from a separate class.
 */
public class LorsalorSurfaceViewLegacy {

  /**
   * Passes isOnTop unchanged to setZOrderOnTop on the given view.
   */
  public static void setZOrderOnTop(SurfaceView surfaceView, boolean isOnTop) {
    surfaceView.setZOrderOnTop(isOnTop);
  }
}
