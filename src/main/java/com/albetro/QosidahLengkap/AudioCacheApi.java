/*
 * AudioCacheMap calls StatusListener outside its lock, only when a key's status really changes,
 * and passes the new status.
 */
package com.albetro.QosidahLengkap;

/**
 * What AudioCacheService offers besides its concrete members: loading another cache file into the
 * current map, and the listener its maps report status changes to.
 */
public interface AudioCacheApi {

  void requestLoad(String key);

  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }
}
