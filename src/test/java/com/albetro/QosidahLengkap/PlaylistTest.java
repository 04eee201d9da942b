/*
 * Tests Playlist's stepping and shuffle on their own, and the playlist managers as services.
 * Playlists are built from Audio370020's resource arrays with the cache name its screen uses.
 * Service tests send intents through app.startService and let a Host deliver them. Broadcasts
 * collect in heard, and heard(name) takes them oldest first, failing if the next one is not the
 * expected action. Each service test creates its Host before listening, because the Host resets
 * the LocalBroadcastManager that the receivers register with.
 */
package com.albetro.QosidahLengkap;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.albetro.QosidahLengkap.Audio370018_PlaylistManager.*;
import static com.albetro.QosidahLengkap.Playlist.AdvanceReason.MANUAL;
import static com.albetro.QosidahLengkap.Playlist.AdvanceReason.TRACK_COMPLETED;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Received broadcasts, oldest first; tests remove each one as they check it.
     */
    private final List<Intent> heard = new ArrayList<>();

    /** Audio370020's four tracks (asset, asset, url, live), built as its screen builds them. */
    private Playlist tracks() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The same cache name as Audio370020's screen, so the playlist is built as the screen
        // builds it.
        builder.cacheName = "Audio370020/playlist_837238_633959_370020";
        return builder.withResources(app, R.array.Audio370020_track_files, R.array.Audio370020_track_titles,
                R.array.Audio370020_track_descriptions, R.array.Audio370020_track_types).build();
    }

    @Test
    public void stepsStopWrapOrRepeatAtTheEndsByRepeatMode() {
        Playlist p = tracks();
        int last = p.size() - 1;
        // A new playlist's first manual step lands on index 0.
        p.advance(MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();                                    // OFF: stays at the first
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(last);
        p.advance(TRACK_COMPLETED);                      // OFF: stays at the last
        assertEquals(last, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways: a completion at the last goes to 0, and previous at 0 goes
        // to the last.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(TRACK_COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(last, p.getCurrentIndex());
        // ONE_TRACK repeats only on completion; a manual step still moves on, from 1 to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.advance(TRACK_COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.advance(MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackVisitsEachOnceAndLeavesTheListOrder() {
        Playlist p = tracks();
        p.mode = Playlist.PlaylistMode.SHUFFLE;
        p.setCurrentIndex(2);
        // Shuffling while index 2 is current makes the shuffled order begin at 2.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        // Records the current index before each step; with repeat OFF the last step stays put, so
        // four steps see four distinct indices only if the order holds each track once.
        for (int i = 0; i < p.size(); i++) {             // repeat OFF: stops at the end of the order
            seen.add(p.getCurrentIndex());
            p.advance(MANUAL);
        }
        assertEquals(p.size(), seen.size());
        // Back in sequential mode, a step from 2 goes to 3, and item 0 is still the list's first
        // track, so shuffling left the list order alone.
        p.mode = Playlist.PlaylistMode.SEQUENTIAL;
        p.setCurrentIndex(2);
        p.advance(MANUAL);
        assertEquals(3, p.getCurrentIndex());
        assertEquals("Qosidah 4", p.getItem(0).title);
    }

    @Test
    public void missingFileIsNotFoundAndASavedPlaylistLoadsBackAsTheSamePlaylist() throws Exception {
        Host host = new Host();
        // Registers after new Host(), which has just reset the broadcast manager.
        listen();
        String file = "Audio370018_playlist.json";
        start(host, createLoadIntent(app, file));
        // Loading before any save reports NOT_FOUND in the status extra.
        assertEquals("NOT_FOUND", heard(PLAYLIST_NOT_LOADED_BROADCAST).getStringExtra(EXTRA_STATUS));

        // Every saved field is set away from its default, so the round trip catches a field that
        // is dropped.
        Playlist p = tracks();
        p.ownerName = Audio370020.class.getName();
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.mode = Playlist.PlaylistMode.SHUFFLE;
        p.shuffle();
        p.playerState = AudioService.PlaybackState.Paused;
        // The SAVE action writes the playlist set here.
        setCurrentPlaylist(p);
        start(host, new Intent(ACTION_SAVE, null, app, Audio370018_PlaylistManager.class).putExtra(EXTRA_FILENAME, file));
        heard(PLAYLIST_SAVED_BROADCAST);
        // as the screen loads it: with the max age, so the save time must have been kept
        start(host, createLoadIntent(app, file).putExtra(EXTRA_MAX_AGE_MILLISECS, (long) MAX_FILE_AGE_MILLISECS));
        heard(PLAYLIST_LOADED_BROADCAST);
        // readStatus reports the loaded file as fresh, which needs the save time kept in the file.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));

        Playlist q = getCurrentPlaylist();
        // The loaded playlist is a new object; sameAs is checked both ways and must be false for
        // null and for an empty built playlist.
        assertNotSame(p, q);
        assertTrue(q.sameAs(p) && p.sameAs(q) && !q.sameAs(null) && !q.sameAs(new Playlist.PlaylistExpander(app).build()));
        assertTrue(q.matches(p));                        // the same shuffled order
        assertEquals(1, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, q.mode);
        assertEquals(AudioService.PlaybackState.Paused, q.playerState);
        // The folder comes back as Audio370020, the first segment of the cache name set in
        // tracks().
        assertEquals("Audio370020", q.folder);
        assertEquals(p.ownerName, q.ownerName);
        for (int i = 0; i < p.size(); i++) {
            assertEquals(p.getItem(i).uri, q.getItem(i).uri);
            assertEquals(p.getItem(i).title, q.getItem(i).title);
            assertEquals(p.getItem(i).source, q.getItem(i).source);
        }
        // Row 3 keeps its live source through the save and the load.
        assertTrue(q.getItem(3).source.isLive());
    }

    /** Each manager: a playlist file that is there but holds no playlist ends the load as an error, not as a load still running. */
    @Test
    public void unreadableFileEndsTheLoadAsAnError() throws Exception {
        Host host = new Host();
        for (String screen : new String[] {"Audio370017", "Audio370018", "Audio370020", "Audio370021"}) {
            // Prefix of the actions and broadcasts of one screen's manager.
            String prefix = "com.albetro.QosidahLengkap." + screen + ".PlaylistManager.";
            // Written to the app's files directory under the name the LOAD intent passes below.
            try (OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8)); // cut short
            }
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            // Receivers from earlier rounds stay registered, but their filters name other screens'
            // broadcasts, so heard gets only this screen's.
            listen(filter);
            // The class name comes from the prefix:
            // com.albetro.QosidahLengkap.Audio370017.PlaylistManager. becomes
            // com.albetro.QosidahLengkap.Audio370017_PlaylistManager.
            start(host, new Intent(prefix + "action.LOAD", null, app, Class.forName(prefix.replace(".PlaylistManager.", "_PlaylistManager")))
                    .putExtra(EXTRA_FILENAME, screen + "_playlist.json"));
            Host.waitFor(() -> !heard.isEmpty());
            // Removing the broadcast leaves heard empty for the next screen; the message names the
            // screen that failed.
            assertEquals(screen, "ERROR_LOADING", heard.remove(0).getStringExtra(EXTRA_STATUS));
        }
    }

    @Test
    public void expandingReplacesTheM3uEntryByItsAssetTracks() throws Exception {
        Host host = new Host();
        listen();
        // as Audio370018.expandPlaylist does it
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.cacheName = "Audio370018/playlist_837238_633959_370018";
        // Built with only a cache name, so it holds just the entry that expanding replaces.
        Playlist collapsed = builder.build();
        setCurrentPlaylist(collapsed);
        start(host, new Intent(ACTION_EXPAND, null, app, Audio370018_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio370018_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio370018_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio370018_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio370018_track_types));
        heard(PLAYLIST_EXPANDED_BROADCAST);

        Playlist p = getCurrentPlaylist();
        // The expanded playlist still counts as the same playlist as the collapsed one.
        assertTrue(p.sameAs(collapsed));
        assertEquals(2, p.size());
        assertEquals("Qosidah 10", p.getItem(0).title);
        assertEquals("Qosidah 11", p.getItem(1).title);
        assertTrue(p.getItem(1).isAsset());
        // Opening the asset proves that folder and uri name a packaged file; otherwise open throws
        // an IOException.
        app.getAssets().open(p.folder + "/" + p.getItem(1).uri).close();
    }

    private void start(Host host, Intent intent) {
        // Robolectric only queues a started service, so it runs only once the Host delivers it.
        app.startService(intent);
        host.deliverStartedServices();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {PLAYLIST_LOADED_BROADCAST, PLAYLIST_NOT_LOADED_BROADCAST, PLAYLIST_SAVED_BROADCAST,
                PLAYLIST_EXPANDED_BROADCAST, ERROR_BROADCAST}) {
            filter.addAction(ACTION_PREFIX + "broadcast." + name);
        }
        listen(filter);
    }

    /** Collects the manager's broadcasts that the filter names in heard. */
    private void listen(IntentFilter filter) {
        // Adds the default category so broadcasts that carry it still match, since every category
        // of an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
        }, filter);
    }

    private Intent heard(String name) throws InterruptedException {
        // Waits under Host.waitFor's deadline for the first broadcast, then checks its action.
        Host.waitFor(() -> !heard.isEmpty());
        Intent intent = heard.remove(0);
        assertEquals(ACTION_PREFIX + "broadcast." + name, intent.getAction());
        return intent;
    }
}
