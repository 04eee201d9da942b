/*
 * Marks one key as downloaded in a named cache file, whether or not that file's map is loaded, and
 * reports SAVED or ERROR by local broadcast.
 */
package com.albetro.QosidahLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (extra.AUDIO_CACHE_FILENAME):
 * extra.KEY becomes downloaded at extra.PATH, and the file is saved. The broadcasts carry the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(37002, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.albetro.QosidahLengkap.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.KEY");
    Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtras(intent);
    try {
      File file = getFileStreamPath(filename);
      // A registered map is changed in place, so its holders see the update. Otherwise the file is
      // read, and a missing file starts a new, empty map that is not registered.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          map = AudioCacheMap.read(file);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      // setStatus runs last, so a status listener on a registered map hears DOWNLOADED with the
      // path and the flag already set.
      map.setLocalPath(key, intent.getStringExtra("com.albetro.QosidahLengkap.extra.PATH"));
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      map.write(file);
      result.setAction("com.albetro.QosidahLengkap.AudioCacheUpdater.broadcast.SAVED");
    } catch (IOException | JSONException e) {
      // A missing file is handled above; any other read failure, or a failed write, ends in ERROR.
      result.setAction("com.albetro.QosidahLengkap.AudioCacheUpdater.broadcast.ERROR");
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
