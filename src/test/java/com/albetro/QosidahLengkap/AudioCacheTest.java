/*
 * Exercises AudioCacheService against a local HTTP server that picks its answer by path prefix: a
 * 20000-byte track, a 404, an HTML page or a slow endless stream. Downloads start through intents
 * that Host delivers. Results are seen by polling the item status, the local file and its .part
 * companion. Further tests drive the screens' context-menu cache entries and save, reload and
 * merge the cache map while listening for its broadcasts.
 */
package com.albetro.QosidahLengkap;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.albetro.QosidahLengkap.";
    private static final byte[] TRACK = new byte[20000];
    static {
        // One non-zero byte keeps an all-zero file of the right length from passing the byte
        // comparison.
        TRACK[7] = 7;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    private volatile String accept;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0); // where the screens' remote tracks are
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Anything not under /page is labelled audio/mpeg, even the 404 reply.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // A length of 0 makes the reply chunked with no declared size, so the client
                // cannot tell when it ends.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // At most 2000 chunks of 1000 bytes, one every 20 ms, which is about 40 s and
                    // long enough for the cancel test to find the .part file.
                    for (int i = 0; i < 2000; i++, Thread.sleep(20)) { // until the client hangs up
                        out.write(TRACK, 0, 1000);
                        out.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    // cancelled
                }
            } else {
                exchange.sendResponseHeaders(200, TRACK.length);
                exchange.getResponseBody().write(TRACK);
            }
            exchange.close();
        });
        server.start();
        host = new Host();
        cache = host.service(AudioCacheService.class).get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String download(String path) {
        // The cache key is the full URL, built with the port the server actually bound.
        String key = "http://localhost:" + server.getAddress().getPort() + path;
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", key));
        // Start intents queued by startService reach the service only when they are delivered
        // here.
        host.deliverStartedServices();
        return key;
    }

    private void awaitStatus(String key, CacheItem.Status status) throws InterruptedException {
        // Polls because the download finishes asynchronously.
        Host.waitFor(() -> cache.getItem(key).status == status);
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInPlace() throws Exception {
        String key = download("/track.mp3");
        awaitStatus(key, CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getLocalPath(key));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // After a success only the final file remains.
        assertFalse(new File(file + ".part").exists());
        assertTrue(cache.isCached(key));
        // The request asked for any audio type.
        assertEquals("audio/*", accept);
        assertTrue(shadowOf(cache).isForegroundStopped());
        download("/track.mp3");                          // already cached: nothing to fetch, no notification
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorWithNoFile() throws Exception {
        // /page.mp3 gets a 200 reply with text/html and so fails on its type; /missing.mp3 fails
        // on its 404.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String key = download(path);
            awaitStatus(key, CacheItem.Status.ERROR);
            assertFalse(new File(cache.getLocalPath(key)).exists());
            assertFalse(new File(cache.getLocalPath(key) + ".part").exists());
            assertFalse(cache.isCached(key));
        }
    }

    @Test
    public void failedDownloadOfACacheFileSwitchedAwayFromStillEndsTheNotification() throws Exception {
        // Makes audio_cache.dat the current map before a download that will fail is queued.
        cache.saveCache("audio_cache.dat");
        cache.download("http://localhost:8000/missing.mp3", false, false, null);
        cache.saveCache("Audio370021_cache.dat");        // the current map now lacks that key
        host.deliverStartedServices();
        // Passes only if the foreground notification ends even though the failed key is gone from
        // the current map.
        Host.waitFor(() -> shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        String key = download("/slow.mp3");
        File part = new File(cache.getLocalPath(key) + ".part");
        // Waits for the .part file so the cancel hits a download that is under way.
        Host.waitFor(part::exists);
        cache.cancelDownload(key);
        // Delivers any start intents that the cancel queued.
        host.deliverStartedServices();
        awaitStatus(key, CacheItem.Status.CANCELLED);
        // A cancelled download also removes its partial file.
        assertFalse(part.exists());
        assertFalse(new File(cache.getLocalPath(key)).exists());
    }

    /** The cache entries of a row's context menu (groups 11-19), as Android hands a chosen item to the screen. */
    @Test
    public void screenDownloadsDeletesAndDownloadsThenPlaysItsRemoteTrack() throws Exception {
        // Every player source is a 61 s medium, so playback can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        Audio370021 activity = TrackMenuJobsTest.open(host, Audio370021.class, 2);
        // Position 2 is the third row, Qosidah 9, whose remote track is this URL on the port-8000
        // server.
        String key = "http://localhost:8000/qosidah_9.mp3";
        choose(activity, 12, 2); // download
        awaitStatus(key, CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getLocalPath(key));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        choose(activity, 19, 2); // delete
        host.serveUntil(() -> !file.exists());

        choose(activity, 11, 2); // download and play
        AudioService player = host.service(AudioService.class).get();
        // Not streaming means playback came from the freshly downloaded local file.
        host.serveUntil(() -> player.isPlaying());
        assertEquals(key, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertTrue(file.exists());
    }

    /**
     * Builds a menu item the way the system hands over a choice: the group id selects the cache
     * action and the item id the row position.
     */
    private void choose(Activity activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        host.deliverStartedServices();
    }

    @Test
    public void savedMapIsLoadedBackAndMergedIntoTheCurrentOne() throws Exception {
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.SAVED");
        filter.addAction(PREFIX + "AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { heard.add(intent.getAction()); }
        }, filter);
        String a = "http://localhost/a.mp3", b = "http://localhost/b.mp3", c = "http://localhost/c.mp3";
        cache.setPinned(c, true);                       // before any cache file is named
        cache.saveCache("Audio370021_cache.dat");
        cache.setPinned(a, true);
        cache.setStatus(a, CacheItem.Status.DOWNLOADED);
        cache.saveCache("audio_cache.dat");             // saves Audio370021_cache.dat, then works on audio_cache.dat
        host.deliverStartedServices();
        Host.waitFor(() -> heard.contains(PREFIX + "AudioCache.broadcast.SAVED"));
        // After the save, a holds an older status than the saved one and b is new, so the merge
        // shows which side wins.
        cache.setStatus(a, CacheItem.Status.QUEUED);
        cache.setStatus(b, CacheItem.Status.READY);
        cache.requestLoad("Audio370021_cache.dat");     // as the screens merge their old cache file
        host.deliverStartedServices();
        Host.waitFor(() -> heard.contains(PREFIX + "AudioCache.broadcast.LOADED"));

        CacheItem item = cache.getItem(a);              // the downloaded entry of the loaded map wins
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // b does not appear in the saved file, so it keeps its current status.
        assertEquals(CacheItem.Status.READY, cache.getItem(b).status);
        // c was pinned before any file was named and still survives, so it went into
        // Audio370021_cache.dat.
        assertTrue(cache.getItem(c).pinned);
        // Loading consumes the file, which is deleted afterwards.
        Host.waitFor(() -> !app.getFileStreamPath("Audio370021_cache.dat").exists());
    }
}
