/*
 * Loads one cache file per request on IntentService's worker thread and reports the outcome by
 * local broadcast as LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.albetro.QosidahLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra.FILENAME from the app's files directory, one request at a
 * time, and registers the map with AudioCacheService before broadcasting LOADED. The broadcasts
 * carry the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
    Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying the request's extras lets a receiver tell which file the broadcast is about, and
    // whether MERGE_AND_DELETE was asked.
    result.putExtras(intent);
    try {
      AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));
      // The map is registered first, so it is already in AudioCacheService by the time any
      // receiver hears LOADED.
      AudioCacheService.putCacheMap(filename, map);
      result.setAction("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.LOADED");
    } catch (FileNotFoundException e) {
      // This is caught ahead of IOException, of which it is a subclass, so a missing file is told
      // apart from an unreadable or malformed one.
      result.setAction("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    } catch (IOException | JSONException e) {
      result.setAction("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.ERROR");
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
