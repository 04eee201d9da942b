/*
 * Keeps the cache state of audio keys and moves it to and from a JSON file: read builds a map from
 * a file, the setters change it, write stores it, and merge folds another map in. The instance
 * lock guards entries, while a lock on the class serializes every file read and write across all
 * maps. Relative paths resolve against cacheDir, which init sets.
 */
package com.albetro.QosidahLengkap;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Per uri key: status, downloaded flag, local path and playback position. Used from the main thread
 * and from worker threads, so every access holds the map's lock. The status listener is called
 * outside the lock.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleteResult(String key, String path, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  // set once by QosidahLengkapApplication
  private static String cacheDir;

  /**
   * Volatile because setStatus reads it outside the lock, possibly on a worker thread, and must
   * still see the latest listener.
   */
  volatile AudioCacheApi.StatusListener statusListener;
  volatile DeleteListener deleteListener;

  /**
   * Guarded by this map's lock; merge and read make their own Entry objects, so no entry is shared
   * between maps.
   */
  private final Map<String,Entry> entries = new HashMap<>();

  /**
   * A new entry has status NONE, is not downloaded, has path "" and progress 0, so setting one
   * field leaves the others at these values.
   */
  private static final class Entry {
    CacheItem.Status status = CacheItem.Status.NONE;
    boolean downloaded;
    String path = "";
    int progress;

    /**
     * Lets merge keep another map's entries after that map's lock is released, without the two
     * maps sharing an Entry.
     */
    Entry copy() {
      Entry e = new Entry();
      e.status = status;
      e.downloaded = downloaded;
      e.path = path;
      e.progress = progress;
      return e;
    }
  }

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Downloads go to the app's external cache directory, or the internal one while external
   * storage is unavailable.
   */
  static void init(Context context) {
    File dir = context.getExternalCacheDir();
    if (dir == null) {
      dir = context.getCacheDir();
    }
    cacheDir = new File(dir, "audio").getAbsolutePath();
  }

  /**
   * Callers hold the lock; the first use of a key creates and stores an empty entry.
   */
  private Entry entry(String key) {
    Entry e = entries.get(key);
    if (e == null) {
      e = new Entry();
      entries.put(key, e);
    }
    return e;
  }

  public synchronized boolean containsKey(String key) {
    return entries.containsKey(key);
  }

  /**
   * A copy of the entry, or an empty item when there is none.
   */
  public synchronized CacheItem getItem(String key) {
    // pinned carries the downloaded flag; progress is not copied into the item.
    CacheItem item = CacheItem.empty();
    Entry e = entries.get(key);
    if (e != null) {
      item.status = e.status;
      item.pinned = e.downloaded;
      item.fileName = e.path;
    }
    return item;
  }

  public synchronized CacheItem.Status getStatus(String key) {
    Entry e = entries.get(key);
    return e != null ? e.status : CacheItem.Status.NONE;
  }

  /**
   * Creates the entry if absent. The listener hears of the status only when it changed.
   */
  public void setStatus(String key, CacheItem.Status status) {
    boolean changed;
    synchronized (this) {
      Entry e = entries.get(key);
      // This is checked before entry() runs, so a new key counts as changed even when its status
      // is NONE: setStatus("k", NONE) on an absent key still notifies.
      changed = (e == null || e.status != status);
      entry(key).status = status;
    }
    // The listener is read once into a local, so the null check and the call see the same
    // listener.
    AudioCacheApi.StatusListener listener = statusListener;
    if (changed && listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  public synchronized boolean isCached(String key) {
    Entry e = entries.get(key);
    return e != null && e.downloaded;
  }

  public synchronized void setDownloaded(String key, boolean downloaded) {
    entry(key).downloaded = downloaded;
  }

  /**
   * The entry's path ("" if it has none). An argument that is no key is taken as a cache item's
   * file name: an absolute one is returned as it is, a relative one inside the cache directory.
   */
  public synchronized String getLocalPath(String key) {
    Entry e = entries.get(key);
    if (e != null) {
      return e.path;
    }
    // For example, with no entry, "a.mp3" gives <cacheDir>/a.mp3 and "/sdcard/a.mp3" comes back
    // unchanged; a key whose entry has path "" returns "".
    return new File(key).isAbsolute() ? key : new File(cacheDir, key).getPath();
  }

  public synchronized void setLocalPath(String key, String path) {
    entry(key).path = path;
  }

  /**
   * The same uri always gives the same file inside the cache directory.
   */
  public String generateLocalPath(String key) {
    // nameUUIDFromBytes makes the name depend only on the key. The extension is "" when the uri
    // has none, and the name is then the UUID alone, while ".../song.mp3" gives <uuid>.mp3.
    String ext = MimeTypeMap.getFileExtensionFromUrl(key);
    String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();
    if (ext.length() > 0) {
      name = name + "." + ext;
    }
    return new File(cacheDir, name).getPath();
  }

  public String getCacheDir() {
    return cacheDir;
  }

  public synchronized void setProgress(String key, int progress) {
    entry(key).progress = progress;
  }

  /**
   * Takes in the other map's entries. On a key both hold, the other map's entry wins unless only
   * this one is downloaded.
   */
  public void merge(AudioCacheMap other) {
    // The other map's entries are copied under its lock alone, then inserted under this lock
    // alone. The two locks are never held together, so merges running in opposite directions
    // cannot deadlock.
    Map<String,Entry> theirs = new HashMap<>();
    synchronized (other) {
      for (Map.Entry<String,Entry> e : other.entries.entrySet()) {
        theirs.put(e.getKey(), e.getValue().copy());
      }
    }
    synchronized (this) {
      for (Map.Entry<String,Entry> e : theirs.entrySet()) {
        Entry mine = entries.get(e.getKey());
        // For a key both maps hold, the other map's entry replaces this one when it is downloaded
        // or when neither is downloaded; this one is kept only when it alone is downloaded.
        if (mine == null || e.getValue().downloaded || !mine.downloaded) {
          entries.put(e.getKey(), e.getValue());
        }
      }
    }
  }

  /**
   * Cache file format: a JSON object with one member per key,
   * {"status":"DOWNLOADED","downloaded":true,"path":"/…","progress":0}.
   */
  void write(File file) throws IOException, JSONException {
    JSONObject json = new JSONObject();
    // Only the snapshot into JSON holds the map's lock; encoding and file work happen outside it.
    synchronized (this) {
      for (Map.Entry<String,Entry> e : entries.entrySet()) {
        Entry entry = e.getValue();
        json.put(e.getKey(), new JSONObject()
          .put("status", entry.status.name())
          .put("downloaded", entry.downloaded)
          .put("path", entry.path)
          .put("progress", entry.progress));
      }
    }
    byte[] data = json.toString().getBytes("UTF-8");
    // The saver and the updater may write, and the loader read, the same file at once.
    synchronized (AudioCacheMap.class) {
      // AtomicFile keeps the previous file as a backup until finishWrite, and failWrite restores
      // it, so a failed write leaves the earlier contents readable.
      AtomicFile atomicFile = new AtomicFile(file);
      FileOutputStream out = atomicFile.startWrite();
      try {
        out.write(data);
        atomicFile.finishWrite(out);
      } catch (IOException e) {
        atomicFile.failWrite(out);
        throw e;
      }
    }
  }

  /**
   * Throws FileNotFoundException when the file does not exist.
   */
  static AudioCacheMap read(File file) throws IOException, JSONException {
    byte[] data;
    synchronized (AudioCacheMap.class) {
      // readFully reads the backup instead of a partly written file when a write never finished.
      data = new AtomicFile(file).readFully();
    }
    // Malformed text throws JSONException, and so do missing or wrongly typed members below.
    JSONObject json = new JSONObject(new String(data, "UTF-8"));
    // A map read from file starts with no delete listener and no status listener.
    AudioCacheMap map = new AudioCacheMap(null);
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      JSONObject o = json.getJSONObject(key);
      Entry e = new Entry();
      // Status is stored by enum name, so the stored text must name a CacheItem.Status constant.
      e.status = CacheItem.Status.valueOf(o.getString("status"));
      e.downloaded = o.getBoolean("downloaded");
      e.path = o.getString("path");
      e.progress = o.getInt("progress");
      map.entries.put(key, e);
    }
    return map;
  }
}
