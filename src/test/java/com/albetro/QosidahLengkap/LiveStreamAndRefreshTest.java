/*
 * Tests the context menu of the live-stream row and the refresh cycle of Audio370018's playlist.
 * The info tests run a JDK HTTP server that answers the status page with a chosen HTTP status,
 * open the live row's info dialog and check which fields it shows. The ringtone test checks that a
 * live row is refused with a toast and that no default ringtone gets written. The refresh test
 * listens to the playlist manager's local broadcasts while driving the screen through refresh,
 * stop and restart.
 */
package com.albetro.QosidahLengkap;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.albetro.QosidahLengkap.TrackMenuJobsTest.choose;
import static com.albetro.QosidahLengkap.TrackMenuJobsTest.infoDialog;
import static com.albetro.QosidahLengkap.TrackMenuJobsTest.open;
import static com.albetro.QosidahLengkap.TrackMenuJobsTest.row;
import static com.albetro.QosidahLengkap.TrackMenuJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6 of issue 10 for Audio370020's live stream (serves localhost:8000: run under flock /tmp/port8000.lock), and job 7 on Audio370018. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamAndRefreshTest {
    /**
     * Adapter position that open and row use to reach the live row.
     */
    private static final int LIVE = 3; // Audio370020's row of http://localhost:8000/live
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        // A new Host per test also drops the broadcast receivers of earlier tests.
        host = new Host();
    }

    @Test
    public void liveTrackInfoShowsTheStatusPage() throws Exception {
        Dialog info = liveTrackInfo(200);
        assertTrue(text(info, R.id.title_text).startsWith("Qosidah Radio"));
        String stats = text(info, R.id.shoutcast_text);
        // The expected numbers are fields of the served page: 12 and 9 as listeners, 128 as
        // bitrate.
        assertTrue(stats, stats.contains("Listeners: 12 / 9") && stats.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void liveTrackInfoWithoutTheStatusPageShowsTheTitleAlone() throws Exception {
        Dialog info = liveTrackInfo(404);
        assertEquals("Qosidah Radio", text(info, R.id.title_text));
        // With a 404, the stats view is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** The track info of Audio370020's live stream while its server answers 7.html with the status. */
    private Dialog liveTrackInfo(int status) throws Exception {
        // Backlog 0 lets the system choose the backlog; if the port is already held, create throws
        // a BindException.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/7.html", exchange -> {
            // The body never changes; only the status code differs between the two tests.
            byte[] page = "<html><body>12,1,40,100,9,128,Evening qosidah</body></html>".getBytes("UTF-8");
            // Passing the exact length sends a fixed-length response rather than a chunked one.
            exchange.sendResponseHeaders(status, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Audio370020 activity = open(host, Audio370020.class, LIVE);
            // Group 6 of the row's context menu is track info.
            choose(row(activity, LIVE), 6);
            // infoDialog waits until the dialog shows, so the server is still up while the app
            // fetches the page.
            return infoDialog();
        } finally {
            // Stopping in finally frees the port even when opening the screen fails.
            server.stop(0);
        }
    }

    @Test
    public void liveStreamIsRefusedAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage mounted and permission granted, so a refusal can only come from the row being
        // live.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio370020 activity = open(host, Audio370020.class, LIVE);
        // Group 1 is set as ringtone.
        choose(row(activity, LIVE), 1);
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        // Delivers anything started, so a ringtone service started by mistake would run before the
        // null check.
        host.deliverStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refreshExpandsTheListAgainAndComingBackLoadsTheSavedList() throws Exception {
        List<String> heard = new ArrayList<>();
        IntentFilter results = new IntentFilter();
        // Full action names are built from the manager's prefix; the receiver keeps only the text
        // after the last dot.
        for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            results.addAction(Audio370018_PlaylistManager.ACTION_PREFIX + "broadcast." + result);
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        results.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, results);
        // The file the manager saves to, in the app's files directory.
        File saved = new File(app.getFilesDir(), "Audio370018_playlist.json");

        ActivityController<Audio370018> screen = host.start(Audio370018.class);
        Audio370018 activity = screen.get();
        host.serveUntil(() -> heard.contains("PLAYLIST_SAVED") && saved.exists()); // the first start expands the list and saves it
        // Clearing the list and deleting the file means the next wait can only succeed on a save
        // caused by the refresh.
        heard.clear();
        saved.delete();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.serveUntil(() -> heard.contains("PLAYLIST_SAVED"));
        assertTrue(heard.toString(), heard.contains("PLAYLIST_EXPANDED") && saved.exists());

        heard.clear();
        saved.delete();
        // Pausing and stopping the screen must save the list again, which the deleted file shows.
        screen.pause().stop();
        host.serveUntil(() -> heard.contains("PLAYLIST_SAVED"));
        assertTrue(saved.exists());

        heard.clear();
        // Coming back must load the saved list, not expand it again; that is checked below.
        screen.restart().resume();
        host.serveUntil(() -> heard.contains("PLAYLIST_LOADED"));
        // Lets the list update posted after the load reach the views before the title is read.
        Host.idle();
        assertEquals("Qosidah 11", TrackMenuJobsTest.title(activity, 1));
        assertTrue(heard.toString(), !heard.contains("PLAYLIST_EXPANDED"));
    }
}
