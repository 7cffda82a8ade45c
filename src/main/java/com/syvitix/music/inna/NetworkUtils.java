/*
 * Answers connectivity questions from the active network of the system ConnectivityManager,
 * reached through the context stored by init. Until init runs, both checks return false. init
 * keeps the application context rather than the one passed, so an activity given to it is not
 * held.
 */
package com.syvitix.music.inna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state through the ConnectivityManager of the application context given to
 * {@link #init}; without it there is no network.
 */
public final class NetworkUtils {

  private static volatile Context appContext;

  private NetworkUtils() {
  }

  static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  /**
   * Whether there is a connected network.
   */
  static boolean isAvailable() {
    NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Whether the connected network is Wi-Fi.
   */
  static boolean isWifi() {
    NetworkInfo info = getActiveNetworkInfo();
    // Only Wi-Fi counts here; an Ethernet or mobile connection returns false.
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  private static NetworkInfo getActiveNetworkInfo() {
    Context context = appContext;
    if (context == null) return null;
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return (manager != null) ? manager.getActiveNetworkInfo() : null;
  }
}
