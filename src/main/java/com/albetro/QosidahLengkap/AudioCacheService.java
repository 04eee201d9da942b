/*
 * Runs as an Android service that keeps a map of cached audio items, saves that map to a named
 * cache file and starts downloads of single items. Requests arrive as start intents or through the
 * AudioCacheApi methods, and the work is handed to the AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater services. Their results come back as local broadcasts to
 * the four inner receivers. The receivers update the current map and the shared fields
 * (currentFileName, loadingFileName, savingFileName, downloadingSet, activeDownloads) and then
 * broadcast AudioCache.* events. Status changes stamp lastChangeTime, and a confirmed save sets
 * lastSaveTime, so hasChanged() decides whether a save is due. When the last counted download
 * ends, a changed map is saved and the foreground notification is removed.
 */
package com.albetro.QosidahLengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the object behind onBind and as the AudioCacheApi implementation, so API calls and the
 * receivers read and write the same fields. LocalBroadcastManager delivers to the receivers on the
 * main looper, where the lifecycle callbacks also run.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  // keeps static references of all AudioCacheMaps
  private static Map<String,AudioCacheMap> cacheMaps;

  private NotificationManager notificationManager;

  /**
   * Wall-clock millis of the last status change on the current map or of the last applied load;
   * hasChanged() compares it with lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Set from savingStartTime when a save is confirmed, not from the time the confirmation arrives.
   */
  private long lastSaveTime;
  private long savingStartTime;
  /**
   * Counts downloads started by download() that have not ended yet. Each end decrements it and
   * clamps it at zero, and reaching zero saves the map and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * Name of the save or load in flight, or empty when there is none. A request for the same name
   * is dropped while it is set, and result broadcasts for other names are ignored.
   */
  private String savingFileName, loadingFileName;
  /**
   * The cache file that cacheMap belongs to; empty until saveCache or loadCache sets it.
   */
  private String currentFileName = "";
  /**
   * A file name waiting to be loaded once the running save ends; it is cleared whenever that name
   * is loaded.
   */
  private String pendingFileName = "";

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Keys with a download in progress. The field is null rather than an empty set when there are
   * none, so every reader checks it for null.
   */
  private Set<String> downloadingSet;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * statusListener is attached to each map that becomes current; listener is an optional extra
   * target that it forwards to.
   */
  private AudioCacheApi.StatusListener listener, statusListener;
  LocalBroadcastManager localBroadcastManager;

  /**
   * statusListener is built in the constructor so it exists before onCreate attaches it to a map.
   * Every change it sees stamps lastChangeTime, broadcasts STATUS_CHANGE and is passed on to
   * listener when one is set.
   */
  public AudioCacheService() {
    statusListener = new AudioCacheApi.StatusListener() {
      @Override
      public void onStatusChanged(final String key, final CacheItem.Status status) {
        lastChangeTime = System.currentTimeMillis();
        AudioCacheService.this.sendStatus(key, status);
        if (listener != null) {
          listener.onStatusChanged(key, status);
        }
      }
    };
  }

  /**
   * Null or empty keys are ignored. A null map removes the entry instead of storing it, so
   * putCacheMap("a", null) drops any map held under "a".
   */
  public static void putCacheMap(String key, AudioCacheMap map) {
    if (key != null && key.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(key, map);
        } else {
          cacheMaps.remove(key);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty key, before any map was stored, or when nothing is held under
   * the key.
   */
  public static AudioCacheMap getCacheMap(String key) {
    AudioCacheMap ret = null;
    if (key != null && key.length() > 0) {
      if (cacheMaps != null) {
        ret = cacheMaps.get(key);
      }
    }
    return ret;
  }

  /**
   * Given to every map this service creates or adopts. It turns a map's delete result into a
   * DELETED broadcast, or into an ERROR broadcast whose message includes the path.
   */
  private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleteResult(final String key, final String path, final boolean success) {
      if (success) {
        sendDeleted(key, path);
      } else
      {
        sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * The map that every API call acts on. loadCache and the loader receiver replace it, and
   * onDestroy sets it to null, which is why nearly every method checks it for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

  /**
   * Saves only when hasChanged() is true. startSaving still drops the request when currentFileName
   * is empty or a save of that name is already running.
   */
  private void saveCurrent() {
    if (hasChanged()) {
      startSaving(currentFileName , cacheMap);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist from API 26 on. The id "audio_cache" must match the one
    // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen, and
    // shows no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces the field initializer's map if it was cleared or is the shared EMPTY instance.
    // statusListener is then attached so that changes reach hasChanged() and the STATUS_CHANGE
    // broadcast.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapDeleteListener);
    }
    cacheMap.statusListener = statusListener;
    // Each receiver is registered only while its field is null; onDestroy unregisters it and sets
    // the field back to null.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.albetro.QosidahLengkap.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.albetro.QosidahLengkap.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.albetro.QosidahLengkap.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.albetro.QosidahLengkap.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.albetro.QosidahLengkap.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.albetro.QosidahLengkap.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.albetro.QosidahLengkap.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.albetro.QosidahLengkap.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.albetro.QosidahLengkap.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.albetro.QosidahLengkap.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.albetro.QosidahLengkap.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save. Because savingFileName is cleared here,
    // startSaving does not drop the saveCurrent call below even when a save of the same file is
    // still running.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveCurrent();
    // Clearing both listeners keeps a map that stays referenced from the static cacheMaps from
    // calling back into this destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    if (action.equals("com.albetro.QosidahLengkap.AudioCache.action.START")) {
      // just for starting the service
    } else if (action.equals("com.albetro.QosidahLengkap.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
      // When the intent has no file name, the save falls back to currentFileName; if both are
      // empty, startSaving ignores the request.
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      // With ONLY_IF_CHANGED set, the save runs only when hasChanged() is true; without it, the
      // save always runs.
      if (!intent.getBooleanExtra("com.albetro.QosidahLengkap.extra.ONLY_IF_CHANGED",false) || hasChanged()) {
        saveFile(filename);
      }
    } else if (action.equals("com.albetro.QosidahLengkap.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      // Only starts the loader and leaves cacheMap alone. The loader receiver swaps the map only
      // if this name is still currentFileName when LOADED arrives.
      loadFile(filename);
    } else if (action.equals("com.albetro.QosidahLengkap.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.albetro.QosidahLengkap.AudioCache.action.DOWNLOAD")) {
      // OVERWRITE and AUTOPLAY default to false when the extras are absent, and the autoplay
      // PendingIntent may be null.
      download(intent.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI"),
        intent.getBooleanExtra("com.albetro.QosidahLengkap.extra.OVERWRITE",false),
        intent.getBooleanExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", false),
        intent.getParcelableExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.albetro.QosidahLengkap.AudioCache.action.DELETE")) {
      deleteCache(intent.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, rather than onBind, when clients bind again
    // after all have unbound.
    return true;
  }

  private void saveFile(String filename) {
    startSaving(filename, cacheMap);
  }

  /**
   * When no map is registered under filename, a new map becomes current at once and the file is
   * loaded into it asynchronously. Otherwise the registered map is reused and its listeners are
   * reattached. With merge set, either map is given the previous current map to merge.
   * currentFileName is updated in both branches.
   */
  private void loadCache(String filename, boolean merge) {
    AudioCacheMap map = getCacheMap(filename);
    if (map == null) {
      map = new AudioCacheMap(mapDeleteListener);
      if (merge && cacheMap != null) {
        map.merge(cacheMap);
      }
      cacheMap = map;
      map.statusListener = statusListener;
      putCacheMap(filename,cacheMap);
      loadFile(filename);
    } else {
      map.deleteListener = mapDeleteListener;
      map.statusListener = statusListener;
      if (merge && cacheMap != null && map != cacheMap) {
        map.merge(cacheMap);
      }
      cacheMap = map;
    }
    currentFileName = filename;
  }

  /**
   * Starts AudioCacheLoader unless filename is empty or that name is already loading. The loader
   * receiver clears loadingFileName on cancel, error, file-not-found, or a plain LOADED result for
   * currentFileName.
   */
  private void loadFile(String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.albetro.QosidahLengkap.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(pendingFileName)) {
          pendingFileName = "";
        }
      }
    }
  }

  /**
   * Registers map in cacheMaps under filename before AudioCacheSaver starts, because the saver
   * intent carries only the file name. A second request for a name that is already saving is
   * dropped.
   */
  private void startSaving(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null) {
      if (!filename.equals(savingFileName)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename,map);
        intent.putExtra("com.albetro.QosidahLengkap.extra.FILENAME", filename);
        savingFileName = filename;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this,intent);
      }
    }
  }

  /**
   * Example: a change at 1000 after a save that started at 900 gives true. Once a save that
   * started at 1200 is confirmed, lastSaveTime is 1200 and this returns false until the next
   * change.
   */
  private boolean hasChanged() {
    return lastChangeTime > lastSaveTime;
  }


  /**
   * The send* helpers go through LocalBroadcastManager, so only receivers in this app process get
   * these AudioCache.* events.
   */
  private void sendCancelled(final String filename) {
    Intent intent = new Intent();
    intent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.albetro.QosidahLengkap.extra.FILENAME",filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void sendLoaded(final String filename) {
    Intent intent = new Intent();
    intent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.albetro.QosidahLengkap.extra.FILENAME",filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Built once and reused, so download() and the PROGRESS handler update the same builder. Ongoing
   * and alert-only-once keep repeated progress updates silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
        "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }


  private void sendDownloaded(final String fromUri, final String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI",fromUri);
    intent.putExtra("com.albetro.QosidahLengkap.extra.TO_PATH",toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void sendDeleted(final String fromUri, final String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI",fromUri);
    intent.putExtra("com.albetro.QosidahLengkap.extra.TO_PATH",toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The FILE extra carries whatever key or file name the caller passes in.
   */
  private void sendErrorFor(final String fileName, final String message) {
    Intent intent = new Intent();
    intent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.albetro.QosidahLengkap.extra.ERROR_MESSAGE",message);
    intent.putExtra("com.albetro.QosidahLengkap.extra.FILE",fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries no ERROR_MESSAGE extra and an empty FILE, so receivers get no detail about the
   * failure.
   */
  final void sendGenericError() {
    Intent intent = new Intent();
    intent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.albetro.QosidahLengkap.extra.FILE","");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The status is sent as its enum constant name, and the key goes in the FILE extra.
   */
  private void sendStatus(final String key, final CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.albetro.QosidahLengkap.extra.STATUS",status.name());
    intent.putExtra("com.albetro.QosidahLengkap.extra.FILE",key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Writes "notfound_" plus the key as true into the private "AudioCacheService" preferences, and
   * requestLoad skips keys flagged this way. This class never removes the flag, and apply() writes
   * it asynchronously.
   */
  private static void markNotFound(Context context, String key) {
    if (key != null && key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + key, true);
          editor. apply();
        }
      }
    }
  }

  /* FileDownloader code */

  private void addDownloading(String key) {
    // The set is created on first use; adding a key that is already present changes nothing.
    if (downloadingSet == null) {
      downloadingSet = new ArraySet<>();
    }
    downloadingSet.add(key);
  }

  /**
   * False for a null key or when no download is tracked.
   */
  final boolean isDownloading(String key) {
    return (downloadingSet != null && key != null && downloadingSet.contains(key));
  }

  /**
   * Starts a download without overwrite or autoplay and with no completion intent.
   */
  public final boolean downloadFile(final String key) {
    return download(key, false, false, null);
  }

  /**
   * Returns true when the key is already downloading, already cached with its file present, or a
   * new download was started. Returns false when there is no map, the key is null or empty, or
   * NetworkUtil reports no network. The notification is built first so startForeground can use it.
   */
  public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent completeIntent) {
    if (isDownloading(key)) { return true; }
    Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();
    if (cacheMap != null) {
      if (key != null && key.length() > 0) {
        // A cached entry whose file no longer exists falls through and is downloaded again to a
        // newly generated path.
        if (!overwrite && cacheMap.isCached(key)) {
          String filePath = cacheMap.getLocalPath(key);
          if (new File(filePath).exists()) {
            cacheMap.setStatus(key, CacheItem.Status.READY);
            Intent intent = new Intent();
            intent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI",key);
            intent.putExtra("com.albetro.QosidahLengkap.extra.TO_PATH",filePath);
            localBroadcastManager.sendBroadcast(intent);
            return true;
          }
        }
        if (NetworkUtil.isAvailable()) {
          // The count goes up before startForeground, and each receiver's decrement balances it.
          // Every download uses the same notification id, so the one ongoing notification is
          // updated instead of a second one being added.
          activeDownloads++;
          startForeground(R.id.audio_download_notification, notification);
          cacheMap.setStatus(key, CacheItem.Status.QUEUED);
          String filePath;
          String destDir = cacheMap.getCacheDir();
          new File(destDir).mkdirs();
          // A fresh local path is stored on the item before FileDownloader starts, so the TO_PATH
          // it receives matches what the map records.
          filePath = cacheMap.generateLocalPath(key);
          cacheMap.setLocalPath(key, filePath);
          // start the FileDownloader service
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", key);
          intent.putExtra("com.albetro.QosidahLengkap.extra.TO_PATH", cacheMap.getLocalPath(key));
          intent.putExtra("com.albetro.QosidahLengkap.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", autoplay);
          // Tags the download with the cache file that is current now; FileDownloaderReceiver
          // compares this tag with currentFileName when results arrive.
          intent.putExtra("com.albetro.QosidahLengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
          intent.putExtra("com.albetro.QosidahLengkap.extra.TIMESTAMP", System.currentTimeMillis());
          if (completeIntent != null) {
            intent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY_INTENT", completeIntent);
          }
          intent.putExtra("com.albetro.QosidahLengkap.extra.OVERWRITE", false);
          ArrayList<String> blackList = new ArrayList<>();
          blackList.add("text/html");
          // Responses with MIME type text/html are passed to the downloader as unacceptable.
          intent.putStringArrayListExtra("com.albetro.QosidahLengkap.extra.UNACCEPTABLE_MIME_TYPES", blackList);
          startService(intent);
          // Adding the key after startService still happens before any result can be handled,
          // because the downloader and the local broadcasts are processed later on the main
          // looper.
          addDownloading(key);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Sends CANCEL to FileDownloader only for items that are QUEUED or DOWNLOADING. The set and the
   * count change later, when the CANCELLED broadcast arrives.
   */
  public final void cancelDownload(final String key) {
    if (cacheMap != null) {
      if (key != null && key.length() > 0) {
        CacheItem.Status status = cacheMap.getStatus(key);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {
          Intent intent = new Intent("com.albetro.QosidahLengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
          intent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", key);
          intent.putExtra("com.albetro.QosidahLengkap.extra.TIMESTAMP", System.currentTimeMillis());
          intent.putExtra("com.albetro.QosidahLengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
          startService(intent);
        }
      }
    }
  }

  /**
   * Proceeds only when NetworkUtil.isAvailable() is true and the key is cached. In that case it
   * returns true even if the path is empty or the deletion later fails; the outcome arrives as
   * DELETED or ERROR. A file that is already gone is treated as deleted, with no broadcast.
   */
  public final boolean deleteCache(final String key) {
    if (cacheMap != null) {
      if (key != null && key.length() > 0) {
        if (NetworkUtil.isAvailable()) {
          if (cacheMap.isCached(key)) {
            final String path = cacheMap.getLocalPath(key);
            if (path != null && path.length() > 0) {
              File f = new File(path);
              if (f.exists()) {
                // Deletion runs in FileDeleteTask. On success the item's downloaded flag is
                // cleared and its status reset to READY before DELETED is sent.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public void onResult(final boolean success) {
                    if (success) {
                      cacheMap.setDownloaded(key, false);
                      cacheMap.setStatus(key, CacheItem.Status.READY);
                      sendDeleted(key,path);
                    } else {
                      sendErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                  }
                });
                task.execute(path);
              } else {
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key,CacheItem.Status.READY);
              }
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /* end of FileDownloader code */

  /* AudioCacheApi code */

  public final CacheItem getItem(final String key) {
    // Returns CacheItem.empty() while there is no map.
    CacheItem ret = CacheItem.empty();
    if (cacheMap != null) {
        ret = cacheMap.getItem(key);
    }
    return ret;
  }

  /**
   * Answers whether the map has an entry for the key, not whether its downloaded flag is set.
   */
  public final boolean isDownloaded(final String key) {
    boolean ret = false;
    if (cacheMap != null) {
      ret = cacheMap.containsKey(key);
    }
    return ret;
  }

    public final void setPlaybackPosition(final String key, final int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  public final void setStatus(final String key, final CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  public final boolean isCached(final String key) {
    boolean ret = false;
    if (cacheMap != null) {
      ret = cacheMap.isCached(key);
    }
    return ret;
  }

  public final String getLocalPath(final String key) {
    String ret = "";
    if (cacheMap != null) {
      ret = cacheMap.getLocalPath(key);
    }
    return ret;
  }
  
  /**
   * Pinning writes the same downloaded flag that a finished download sets.
   */
  public final void setPinned(final String key, boolean pinned) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(key,pinned);
    }
  }

  @Override
  public void requestLoad(String key) {
    // Requires a non-null key. It asks AudioCacheLoader to load another cache file with
    // MERGE_AND_DELETE, so on LOADED its entries are merged into the current map and the file is
    // deleted. Files that are current or flagged not found are skipped.
    if (key.length() > 0) {
      boolean notFound = false;
      if (key != null && key.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
        if (prefs != null) {
          notFound = prefs.getBoolean("notfound_" + key, false);
        }
      }
      if (!notFound && !key.equals(currentFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.albetro.QosidahLengkap.extra.FILENAME",key);
        intent.putExtra("com.albetro.QosidahLengkap.extra.MERGE_AND_DELETE",true);
        startService(intent);
      }
    }
  }

  /**
   * Makes key the current cache file. With cacheMap null, it loads key without merging. Example:
   * with "a" current, saveCache("b") stores and saves "a", then loads "b" without merging. With no
   * current file, key is loaded and merged with the map built so far.
   */
  public final void saveCache(final String key) {
    if (key.length() > 0) {
      if (cacheMap != null) {
        if (key.equals(currentFileName)) {
          // save not needed
          return;
        } else {
          // store the currentFileName internally
          if (currentFileName != null && currentFileName.length() > 0) {
            // Storing the map under its old name first lets a later loadCache of that name reuse
            // it without reading the file again.
            putCacheMap(currentFileName,cacheMap);
            saveFile(currentFileName);
          } else {
            // first file to remember, a merge needs to take place
            loadCache(key, true);
            return;
          }
        }
      }
      loadCache(key, false);
    }
  }

  /* end of AudioCacheApi code */

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    public AudioCacheLoaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // A MERGE_AND_DELETE result folds the loaded map into the current one and removes the source
      // file; a plain LOADED result is applied only while its name is still currentFileName.
      final String action = intent.getAction();
      final String key;
      if ("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
        if (key != null && key.length() > 0) {
          if (intent.getBooleanExtra("com.albetro.QosidahLengkap.extra.MERGE_AND_DELETE",false)) {
            // A map must already be registered under key, otherwise nothing happens. The loaded
            // map becomes current, takes in the old current map's entries and is stored under
            // currentFileName, so the merged entries are saved under the current name.
            if (!key.equals(currentFileName)) {
              AudioCacheMap map = getCacheMap(key);
              if (map != null) {
                map.deleteListener = mapDeleteListener;
                map.statusListener = statusListener;
                if (map != cacheMap) {
                  if (cacheMap != null) {
                    map.merge(cacheMap);
                  }
                }
                cacheMap = map;
                putCacheMap(currentFileName,cacheMap);
                // The source file sits in the app's private files directory; the result of its
                // deletion is ignored.
                File f = getFileStreamPath(key);
                final String path = f.getAbsolutePath();
                if (f.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(final boolean success) {
                    }
                  });
                  task.execute(path);
                }
                // The not-found flag stops requestLoad from asking for the merged file again, and
                // removing its cacheMaps entry stops loadCache from reusing it.
                markNotFound(AudioCacheService.this, key);
                if (cacheMaps != null) {
                  if (key.length() > 0) {
                    cacheMaps.remove(key);
                  }                  
                }
                // Stamping the change makes hasChanged() true, so the merged map is saved by the
                // next saveCurrent.
                lastChangeTime = System.currentTimeMillis();
                sendLoaded(key);
              }
            }
          } else {
            if (key.equals(currentFileName)) {
              // loadCache adopts the map registered under key and merges the previous map if it
              // differs. If none is registered, loadCache calls loadFile, but loadingFileName
              // still equals key at this point, so no second load starts; that is why
              // loadingFileName is cleared only afterwards.
              loadCache(key,true);
              if (key.equals(pendingFileName)) {
                pendingFileName = "";
              }
              lastChangeTime = System.currentTimeMillis();
              sendLoaded(key);
              loadingFileName = "";
            }
          }
        }
      } else if ("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
        // A cancel is reported only when it matches the load in flight.
        if (key != null && key.equals(loadingFileName)){
          sendCancelled(key);
          loadingFileName = "";
        }
      } else if ("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
        // In merge mode a missing file is only flagged, so requestLoad stops asking for it.
        // Otherwise the load in flight is reported as a generic error.
        if (intent.getBooleanExtra("com.albetro.QosidahLengkap.extra.MERGE_AND_DELETE",false)) {
          markNotFound(AudioCacheService.this, key);
        } else {
          if (key != null && key.equals(loadingFileName)){
            sendGenericError();
            loadingFileName = "";
          }
        }
      } else if ("com.albetro.QosidahLengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
        // Errors from merge loads are ignored; only the load in flight is reported.
        if (!intent.getBooleanExtra("com.albetro.QosidahLengkap.extra.MERGE_AND_DELETE",false)) {
          if (key != null && key.equals(loadingFileName)){
            sendGenericError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    public AudioCacheSaverReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String filename;
      if ("com.albetro.QosidahLengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        filename = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)){
          // The save counts from its start, so a status change made while it ran still makes
          // hasChanged() true.
          lastSaveTime = savingStartTime;
          Intent localIntent = new Intent();
          localIntent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.SAVED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.albetro.QosidahLengkap.extra.FILENAME",filename);
          localBroadcastManager.sendBroadcast(localIntent);
          savingFileName = "";
          // loadFile clears pendingFileName only when it actually starts a load. The reset here
          // also covers a name that was skipped because it was already loading.
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.albetro.QosidahLengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)){
          sendCancelled(filename);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.albetro.QosidahLengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        filename = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)){
          sendGenericError();
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }


  public class FileDownloaderReceiver extends BroadcastReceiver {

    public FileDownloaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String filename = intent.getStringExtra("com.albetro.QosidahLengkap.extra.AUDIO_CACHE_FILENAME");
      // Each download carries the cache file name that was current when it started. Broadcasts for
      // other files are still handled here when their key also exists in the current map, and a
      // failed or cancelled download that is still counted here always ends its count.
      boolean activeFile = (filename != null && filename.equals(currentFileName));
      if ("com.albetro.QosidahLengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          // Also adds the key to downloadingSet, so an item from another cache file that has an
          // entry here is tracked as downloading too.
          if (activeFile || cacheMap.containsKey(key)) {
            String path = intent.getStringExtra("com.albetro.QosidahLengkap.extra.TO_PATH");
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
            addDownloading(key);
            Intent localIntent = new Intent();
            localIntent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.DOWNLOADING");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI",key);
            localIntent.putExtra("com.albetro.QosidahLengkap.extra.TO_PATH",path);
            localBroadcastManager.sendBroadcast(localIntent);
          }
        }
      }
      if ("com.albetro.QosidahLengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (activeFile || cacheMap.containsKey(key)) {
            String path = intent.getStringExtra("com.albetro.QosidahLengkap.extra.TO_PATH");
            // isActive is read before the key is removed below, because isDownloading(key) would
            // return false after the removal.
            boolean isActive = (activeFile || isDownloading(key));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The completion PendingIntent is sent only when AUTOPLAY is set; a CanceledException,
            // thrown when the intent was cancelled, is ignored.
            if (intent.getBooleanExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", false)) {
              PendingIntent pi = intent.getParcelableExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY_INTENT");
              if (pi != null) {
                try {
                  pi.send();
                } catch (PendingIntent.CanceledException ignore) {}
              }
            }
            if (downloadingSet != null) {
              downloadingSet.remove(key);
              if (downloadingSet.isEmpty()) {
                downloadingSet = null;
              }
            }
            sendDownloaded(key,path);
            // Only counted downloads decrement activeDownloads, so reaching zero means all
            // downloads started by download() have ended.
            if (isActive) {
              if (--activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
          // The download was tagged with another cache file's name, so the result is forwarded to
          // AudioCacheUpdater together with all its extras. That cache file then records the
          // path. The updater answers through AudioCacheUpdaterReceiver.
          if (!activeFile) {
            // the download belongs to another cache file: let the updater record it there
            String path = intent.getStringExtra("com.albetro.QosidahLengkap.extra.TO_PATH");
            // The updater needs the file name, key and path; if any is empty, nothing is
            // forwarded.
            if (filename != null && ! filename.isEmpty() && key != null && ! key.isEmpty() && path != null && ! path.isEmpty()) {
              Intent updaterIntent = new Intent("com.albetro.QosidahLengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.albetro.QosidahLengkap.extra.AUDIO_CACHE_FILENAME",filename);
              updaterIntent.putExtra("com.albetro.QosidahLengkap.extra.KEY", key);
              updaterIntent.putExtra("com.albetro.QosidahLengkap.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      if ("com.albetro.QosidahLengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (activeFile || cacheMap.containsKey(key)) {
            // Byte counts default to 0 when the extras are missing. They are cast to int for
            // setProgress, so values above 2,147,483,647 do not fit.
            long downloaded = intent.getLongExtra("com.albetro.QosidahLengkap.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.albetro.QosidahLengkap.extra.TOTAL_BYTES", 0);
            String filePath = intent.getStringExtra("com.albetro.QosidahLengkap.extra.TO_PATH");
            String fileName = "";
            if (filePath != null) {
              // Takes the text after the last '/', or after the last '\\' when there is no '/'.
              // Example: "/data/cache/a.mp3" gives "a.mp3", and a path with neither separator is
              // used whole.
              int pos = filePath.lastIndexOf('/');
              if (pos < 0) {
                pos = filePath.lastIndexOf('\\');
              }
              if (pos >= 0) {
                fileName = filePath.substring(pos + 1);
              } else {
                fileName = filePath;
              }
            }
            Notification notification = getNotificationBuilder()
              .setContentText(fileName)
              .setProgress((int) total, (int) downloaded, false)
              .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      if ("com.albetro.QosidahLengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          // Also matches keys that are only in downloadingSet, so a cancelled download whose key
          // is not in the map still ends its count.
          if (activeFile || cacheMap.containsKey(key) || isDownloading(key)) {
            cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
            boolean isActive = (activeFile || isDownloading(key));
            if (isActive) {
              if (downloadingSet != null) {
                downloadingSet.remove(key);
                if (downloadingSet.isEmpty()) {
                  downloadingSet = null;
                }
              }
              if (--activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }
      if ("com.albetro.QosidahLengkap.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (activeFile || cacheMap.containsKey(key) || isDownloading(key)) {
            cacheMap.setStatus(key, CacheItem.Status.ERROR);
            String errorMsg = intent.getStringExtra("com.albetro.QosidahLengkap.extra.ERROR_MESSAGE");
            // The downloader's own message is forwarded when it is present and non-empty;
            // otherwise a generic error is sent.
            if (errorMsg != null && errorMsg.length() > 0) {
              Intent localIntent = new Intent();
              localIntent.setAction("com.albetro.QosidahLengkap.AudioCache.broadcast.ERROR");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              localIntent.putExtra("com.albetro.QosidahLengkap.extra.ERROR_MESSAGE",errorMsg);
              localIntent.putExtra("com.albetro.QosidahLengkap.extra.FILE",key);
              localBroadcastManager.sendBroadcast(localIntent);
            } else {
              sendGenericError();
            }
            boolean isActive = (activeFile || isDownloading(key));
            if (isActive) {
              if (downloadingSet != null) {
                downloadingSet.remove(key);
                if (downloadingSet.isEmpty()) {
                  downloadingSet = null;
                }
              }
              if (--activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    public AudioCacheUpdaterReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.albetro.QosidahLengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.albetro.QosidahLengkap.extra.PATH");
          if (intent.getBooleanExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", false)) {
            PendingIntent pi = intent.getParcelableExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY_INTENT");
            if (pi != null) {
              try {
                pi.send();
              } catch (PendingIntent.CanceledException ignore) {}
            }
          }
          if (isDownloading(key)) {
            if (downloadingSet != null) {
              downloadingSet.remove(key);
              if (downloadingSet.isEmpty()) {
                downloadingSet = null;
              }
            }
            sendDownloaded(key,path);
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          } else {
            sendDownloaded(key,path);
          }
        }
      } else if ("com.albetro.QosidahLengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isDownloading(key)) {
            if (downloadingSet != null) {
              downloadingSet.remove(key);
              if (downloadingSet.isEmpty()) {
                downloadingSet = null;
              }
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      } else if ("com.albetro.QosidahLengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.albetro.QosidahLengkap.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isDownloading(key)) {
            if (downloadingSet != null) {
              downloadingSet.remove(key);
              if (downloadingSet.isEmpty()) {
                downloadingSet = null;
              }
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }





}
