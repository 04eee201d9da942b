/*
 * A started service that runs each intent on one worker thread, in the order the intents arrive. A
 * download first checks for cancellation and for an existing file, then connects with redirects
 * followed by hand. It checks the status and MIME type, streams into the part file with throttled
 * progress broadcasts, and renames the file when done. A cancel intent records its time at once on
 * the main thread, and the worker reads that record between chunks. Each intent then posts
 * stopSelf(startId), so the service ends after the last one.
 */
package com.albetro.QosidahLengkap;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH over HTTP(S), one request at a time on a worker thread.
 * The data goes to TO_PATH + ".part", which is renamed when complete. Every broadcast carries the
 * request's extras. The CANCEL action is handled at once: it cancels the requests for its
 * FROM_URI made up to its TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service {

  private static final int TIMEOUT_MILLIS = 30000;
  private static final int MAX_REDIRECTS = 5;

  /**
   * Maps a FROM_URI to its latest cancel TIMESTAMP. It is written on the main thread and read on
   * the worker, which is why it is a concurrent map. Entries stay for the life of the service.
   */
  private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();
  private ExecutorService executor;
  private Handler handler;
  private LocalBroadcastManager localBroadcastManager;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    executor = Executors.newSingleThreadExecutor();
    handler = new Handler(Looper.getMainLooper());
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    final boolean cancel = "com.albetro.QosidahLengkap.FileDownloader.action.CANCEL".equals(intent.getAction());
    if (cancel) {
      // Recorded here rather than on the worker, so a running download of the same uri sees it on
      // its next chunk instead of after finishing.
      cancelTimes.put(intent.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI"),
        intent.getLongExtra("com.albetro.QosidahLengkap.extra.TIMESTAMP", 0));
    }
    // Queued behind the running work, so the service stops once the last request is done.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (!cancel) {
          download(intent);
        }
        handler.post(new Runnable() {
          @Override
          public void run() {
            // stopSelf with a start id stops the service only if that id is the latest one
            // delivered, so a newer request keeps the service running.
            stopSelf(startId);
          }
        });
      }
    });
    return START_NOT_STICKY;
  }

  private boolean isCancelled(Intent request) {
    Long cancelTime = cancelTimes.get(request.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI"));
    // A cancel stamped at or after the request's own time cancels it. For example, a cancel at 200
    // stops requests stamped 150 or 200 but not one stamped 250. A missing timestamp reads as 0.
    return cancelTime != null && cancelTime >= request.getLongExtra("com.albetro.QosidahLengkap.extra.TIMESTAMP", 0);
  }

  private Intent broadcast(Intent request, String name) {
    Intent intent = new Intent("com.albetro.QosidahLengkap.FileDownloader.broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every request extra into the broadcast, so receivers can tell requests apart by
    // FROM_URI or TO_PATH.
    intent.putExtras(request);
    return intent;
  }

  /**
   * Follows redirects itself, as HttpURLConnection does not follow one between http and https.
   */
  private HttpURLConnection connect(URL url, String accept) throws IOException {
    for (int redirects = 0; ; redirects++) {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      String location = connection.getHeaderField("Location");
      // Returns the response once it is not a 3xx with a Location, or when five redirects have
      // already been followed. In that case the last 3xx is returned, and download fails on its
      // non-200 code.
      if (code / 100 != 3 || location == null || redirects == MAX_REDIRECTS) {
        return connection;
      }
      connection.disconnect();
      // A relative Location is resolved against the current URL.
      url = new URL(url, location);
    }
  }

  private void download(Intent request) {
    String toPath = request.getStringExtra("com.albetro.QosidahLengkap.extra.TO_PATH");
    File file = new File(toPath);
    File part = new File(toPath + ".part");
    if (isCancelled(request)) {
      localBroadcastManager.sendBroadcast(broadcast(request, "CANCELLED"));
      return;
    }
    // Without OVERWRITE, an existing target counts as downloaded, with no network access.
    if (!request.getBooleanExtra("com.albetro.QosidahLengkap.extra.OVERWRITE", false) && file.exists()) {
      localBroadcastManager.sendBroadcast(broadcast(request, "DOWNLOADED"));
      return;
    }
    localBroadcastManager.sendBroadcast(broadcast(request, "DOWNLOADING"));
    HttpURLConnection connection = null;
    boolean cancelled = false;
    try {
      connection = connect(new URL(request.getStringExtra("com.albetro.QosidahLengkap.extra.FROM_URI")),
        request.getStringExtra("com.albetro.QosidahLengkap.extra.ACCEPT_HEADER"));
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      ArrayList<String> refused = request.getStringArrayListExtra("com.albetro.QosidahLengkap.extra.UNACCEPTABLE_MIME_TYPES");
      if (type != null && refused != null) {
        // Only the media type before any parameters is compared, lower-cased; for example,
        // "Text/HTML; charset=utf-8" becomes "text/html". The refused list must therefore hold
        // lower-case entries.
        String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
        if (refused.contains(mime)) {
          throw new IOException("Unacceptable MIME type " + mime);
        }
      }
      // An unknown length of -1 is reported as a total of 0.
      long total = Math.max(0, connection.getContentLength());
      long done = 0;
      // Starting the clock 500 ms back makes the first chunk send a progress broadcast at once;
      // after that, at most one is sent every 500 ms.
      long lastProgress = SystemClock.elapsedRealtime() - 500;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
          // Cancellation is checked once per chunk, before that chunk is written.
          if (isCancelled(request)) {
            cancelled = true;
            break;
          }
          out.write(buffer, 0, n);
          done += n;
          long now = SystemClock.elapsedRealtime();
          if (now - lastProgress >= 500) {
            lastProgress = now;
            Intent progress = broadcast(request, "PROGRESS");
            progress.putExtra("com.albetro.QosidahLengkap.extra.PROGRESS_BYTES", done);
            progress.putExtra("com.albetro.QosidahLengkap.extra.TOTAL_BYTES", total);
            localBroadcastManager.sendBroadcast(progress);
          }
        }
      } finally {
        // Both streams are closed before the part file is deleted or renamed.
        out.close();
        in.close();
      }
      if (cancelled) {
        part.delete();
        localBroadcastManager.sendBroadcast(broadcast(request, "CANCELLED"));
      } else if (part.renameTo(file)) {
        localBroadcastManager.sendBroadcast(broadcast(request, "DOWNLOADED"));
      } else {
        throw new IOException("Unable to rename " + part + " to " + file);
      }
    } catch (IOException e) {
      // Any failure, including a bad status, a refused MIME type, a malformed URL or a failed
      // rename, removes the part file and sends ERROR with the exception text.
      part.delete();
      Intent error = broadcast(request, "ERROR");
      error.putExtra("com.albetro.QosidahLengkap.extra.ERROR_MESSAGE", e.toString());
      localBroadcastManager.sendBroadcast(error);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
