/*
 * Answers network and storage questions for the download cache from static state. init must run
 * once before isAvailable is called, because isAvailable reads the ConnectivityManager that init
 * stores; QosidahLengkapApplication.onCreate makes that call. isCacheEnabled simply forwards to
 * isAvailable, while isWifiOnly reads only the external storage state and never touches the
 * network.
 */
package com.albetro.QosidahLengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device state for the cache. The callers pass no Context; QosidahLengkapApplication hands one over
 * when the app starts.
 */
public class NetworkUtil {

  private static ConnectivityManager connectivityManager;

  static void init(Context context) {
    // Stores the system service once, so later callers need no Context of their own.
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * True while a network connection is up.
   */
  public static boolean isAvailable() {
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    // No active network gives null, which counts as not available, the same as a network that is
    // still connecting.
    return info != null && info.isConnected();
  }

  /**
   * True while the external storage that holds the downloaded files is mounted, so a cached file
   * found there can be trusted.
   */
  public static boolean isWifiOnly() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * True while queued downloads may be started again, that is while the network is up.
   */
  public static boolean isCacheEnabled() {
    return isAvailable();
  }
}
