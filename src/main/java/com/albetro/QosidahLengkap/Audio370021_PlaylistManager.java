/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the branch from the
 * intent action: it calls loadPlaylist or savePlaylist, or expands the playlist inline. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * helpers can read the status through any ContextWrapper without the service instance. The last
 * loaded or expanded playlist sits in a static field that expansion and saving read. Cancel
 * intents are caught in onStartCommand on the main thread, which can stop work the worker is
 * doing.
 */
package com.albetro.QosidahLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents for this service are queued and handled in arrival order, so a save or expand that
 * follows a load sees the playlist that load stored.
 */
public class Audio370021_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.albetro.QosidahLengkap.Audio370021.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.albetro.QosidahLengkap.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named
     * "...Audio370021.PlaylistManager".
     */
    private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
     * main thread, which is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;

    /**
     * Process-wide and kept across service instances, so expand and save requests in a later
     * instance still find the last playlist.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    public Audio370021_PlaylistManager() {
        super("Audio370021_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * that applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio370021_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio370021_PlaylistManager.lastPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name is turned
     * back into its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREF_STATUS)) {
            String savedStatus = statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(savedStatus);
        }
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the stored status is updated before any broadcast that
     * follows and receivers calling readStatus see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences statusPrefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(PREF_STATUS, status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers set the failure status first
     * and receivers can tell which failure occurred.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; every other path returns
     * null and leaves a status (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancel) that
     * onHandleIntent reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {

            PlaylistStatus errorStatus;

            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader is cancelled after opening, null is returned and the status stays
                // LOADING; onHandleIntent then reports CANCELLED_LOADING. A file that holds no
                // playlist is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis 86400000 and a file modified two days ago, fileAge is
                    // 172800000, which is over the limit, so the status becomes STALE and null is
                    // returned without reading the playlist.
                    long fileAge = now - loader.lastModified;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE); // could be in future - clock change - or too old.
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in lastPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing, or the write
     * throws IOException, it ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedBroadcast);
                    // Returning here skips the error handling at the end, which only the
                    // rejected-input and exception paths reach.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it and
        // stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A load in progress is cancelled when the service is destroyed, but a running save is
        // left to finish so the file is not cut off halfway.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.stopMode = Playlist.PlaylistStore.StoreStopMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day (86400000 ms) count as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation by any route (the cancel flag, a cancelled loader or a
                    // cancelled expander) ends as CANCELLED_LOADING, even if a playlist was
                    // returned.
                    if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist == null) {
                            Intent notLoadedBroadcast = new Intent();
                            notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing loaded, for example
                            // STALE or NOT_FOUND.
                            notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedBroadcast);
                            return;
                        }

                        if (playlist != null) {
                            // Save playlist to static variable as well
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            lastPlaylist = playlist;
                            loadedBroadcast.putExtra(EXTRA_FILENAME,filename);
                            // Receivers get only the filename and id; the playlist itself is read
                            // through getCurrentPlaylist.
                            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedBroadcast);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expansion; if none is
                // stored, it fails with ERROR_EXPANDING and an error broadcast that has neither id
                // nor filename.
                Playlist collapsedPlaylist = lastPlaylist;

                if (collapsedPlaylist != null) {
                    String collapsedPlaylistId = collapsedPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Each id names a string-array resource, and the four arrays are passed to
                    // expand together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename does not equal "", so with the flag set it still counts as a
                    // save request; savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Once a cancel has arrived, the flag stays set for the rest of this service
                    // instance, so every later expand it handles ends here as CANCELLED_EXPANDING.
                    if (!cancelRequested) {
                        if (collapsedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(collapsedPlaylist.id,
                                        collapsedPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copy the attributes from the collapsed playlist
                                    expander.description = collapsedPlaylist.description;
                                    expander.artist = collapsedPlaylist.artist;
                                    expander.artworkUrl = collapsedPlaylist.artworkUrl;
                                    expander.genre = collapsedPlaylist.genre;
                                    expander.ownerName = collapsedPlaylist.ownerName;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylistId);
                        return;
                    }

                    // The expander can be cancelled from onStartCommand or onDestroy while expand
                    // runs, so the result is dropped and reported as CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the collapsed playlist, not the expanded one
                            // that is broadcast below.
                            AudioService.onPlaylistExpanded(collapsedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent expandedBroadcast = new Intent();
                                expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is replaced before the broadcast so receivers
                                // calling getCurrentPlaylist get the expanded playlist, and a
                                // later save writes it.
                                lastPlaylist = expandedPlaylist;
                                expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedBroadcast);
                            }

                            // Send the expanded playlist to the save pipeline as well
                            if (saveAfterExpanding) {
                                // A failed save here changes the status from EXPANDED to
                                // ERROR_SAVING, but the expanded broadcast has already been sent.
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, collapsedPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last load or expansion stored; if there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

     /**
      * Handles ACTION_CANCEL as soon as it arrives, before the queued intents: it flags the
      * cancellation, cancels the running loader and expander and stops the service.
      *
      * The {@link IntentService#onStartCommand} method is then called for every intent, so it is
      * processed in the standard {@link IntentService} manner.
      **/

    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // Stop current processing of the explicit intent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The worker thread checks this flag after loading and before expanding.
            cancelRequested = true;

            if (loader != null) {
                // Setting the store's stop mode asks the loader to abandon its current load or
                // save.
                loader.stopMode = Playlist.PlaylistStore.StoreStopMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // Passing the cancel intent to the superclass also queues it, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
