/*
 * Stand-in for the Estimote beacon SDK's logging helper L (a Bluetooth device SDK that no registry
 * serves). Written from this app's callers only: MapFragment calls L.enableDebugLogging(true);
 * the stand-in BeaconManager logs through d() while it is on.
 */
package com.estimote.sdk.utils;

import android.util.Log;

public class L {

  private static final String TAG = "EstimoteSDK";

  private static volatile boolean sDebugLogging = false;

  private L() {
  }

  public static void enableDebugLogging(boolean enable) {
    sDebugLogging = enable;
  }

  /** Logs at debug level, only while debug logging is enabled. */
  public static void d(String msg) {
    if (sDebugLogging) {
      Log.d(TAG, msg);
    }
  }
}
