/*
 * Hands out increasing int request codes from a counter kept in private preferences. init must run
 * before next, and synchronized keeps two callers from getting the same code.
 */
package com.albetro.QosidahLengkap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Request codes for PendingIntents. The counter is kept in SharedPreferences, so codes stay
 * distinct across restarts of the app while older PendingIntents live.
 */
public class IdGenerator {

  private static SharedPreferences prefs;

  static void init(Context context) {
    prefs = context.getSharedPreferences("IdGenerator", Context.MODE_PRIVATE);
  }

  public static synchronized int next() {
    int id = prefs.getInt("next", 0);
    prefs.edit().putInt("next", id + 1).apply();
    return id;
  }
}
