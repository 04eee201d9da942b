/*
 * Sets up the static helpers once per process, before any screen or service needs them.
 */
package com.albetro.QosidahLengkap;

import android.app.Application;

public class QosidahLengkapApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // NetworkUtil.isAvailable depends on this call having run.
    NetworkUtil.init(this);
    IdGenerator.init(this);
    AudioCacheMap.init(this);
  }
}
