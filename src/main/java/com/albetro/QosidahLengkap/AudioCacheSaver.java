/*
 * Persists the in-memory cache map of one file on request, running in the foreground, and reports
 * SAVED or ERROR by a local broadcast that carries the request's extras. AudioCacheUpdater shares
 * foregroundNotification and its channel.
 */
package com.albetro.QosidahLengkap;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under extra.FILENAME to that file in the app's
 * files directory. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The notification the cache file services show while they run in the foreground, on the
   * "audio_cache" channel of AudioCacheService.
   */
  static Notification foregroundNotification(Context context) {
    // The channel name also serves as the notification title.
    String name = context.getString(R.string.audio_manager_notification_channel);
    // Channels exist only from Android O; creating a channel that already exists with the same
    // values does nothing, so this may run on every start.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
        new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW));
    }
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(name)
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on every start command, before super queues the intent. Id 37001 differs from
    // AudioCacheUpdater's 37002, so each service has its own notification.
    startForeground(37001, foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
    // This is null when no map is registered under that name; the request then ends in ERROR
    // without touching the file.
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    // The action starts as ERROR and becomes SAVED only once write has returned.
    Intent result = new Intent("com.albetro.QosidahLengkap.AudioCacheSaver.broadcast.ERROR");
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtras(intent);
    if (map != null) {
      try {
        map.write(getFileStreamPath(filename));
        result.setAction("com.albetro.QosidahLengkap.AudioCacheSaver.broadcast.SAVED");
      } catch (IOException | JSONException e) {
        // stays ERROR
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
