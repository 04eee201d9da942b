/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker thread, and
 * reports each outcome through local broadcasts and a status string kept in shared preferences. A
 * load reads a stored playlist and checks its age. On success it makes the playlist the static
 * current playlist and hands it to AudioService. An expand builds a fuller playlist from four
 * string-array resources plus the current playlist's metadata, replaces the current playlist with
 * it and can chain into a save. Callers poll the status with readStatus and its helpers, while
 * onStartCommand acts on a cancel intent at once by flagging the running store or expander.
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

public class Audio370018_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. Loading and saving both use it, so it holds whichever store ran last.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset within this instance, so any later load or
     * expand handled by the same instance also reports cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status. Broadcasts report this value, while other components read
     * the preferences copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with every caller of the
     * static accessors in this process. A load sets it and a successful expand overwrites it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;


    /*
     *  Public Constants
     */

    public static final int MAX_FILE_AGE_MILLISECS = 24*60*60*1000;
    /**
     * Prefix for intent actions and broadcasts. Without its trailing dot it also names the
     * preferences file that holds the status.
     */
    public static final String ACTION_PREFIX = "com.albetro.QosidahLengkap.Audio370018.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Each broadcast name is sent as ACTION_PREFIX + "broadcast." + name, so the loaded notice
     * goes out as the prefix followed by broadcast.PLAYLIST_LOADED.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST = "ERROR";

    public static final String EXTRA_FILENAME = "com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.albetro.QosidahLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string-array resources used by an expand; a missing extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.albetro.QosidahLengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.albetro.QosidahLengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.albetro.QosidahLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.albetro.QosidahLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.albetro.QosidahLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.albetro.QosidahLengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.albetro.QosidahLengkap.PlaylistManager.extra.STATUS";

    /*
     *  Public Static Methods
     */

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the preferences copy of the status, so it works from any context and not only
        // inside the service.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /*
     *  Public Construction
     */

    public Audio370018_PlaylistManager() {
        super("Audio370018_PlaylistManager");
    }

    /*
     *  Static Methods
     */

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age
        // loads.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio370018_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read from Preferences
        SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /*
     *  Instance Methods
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless the status is SAVING, a store that is still loading or saving is told to cancel; a
     * pending or running expander is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        // If not saving...
        if (this.status != PlaylistStatus.SAVING
                // ...and the loader is loading or saving...
                && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Cancel the loader
            loader.stopMode = Playlist.PlaylistStore.StoreStopMode.CANCEL;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Destroy service
        super.onDestroy();
    }


    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so a
     * load, an expand and a save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING before any checks, so pollers see work in progress.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 24*60*60*1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FILE_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // Load playlist on this thread
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If cancelled
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Send cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so the CANCELLED_LOADING set just
                        // above must come first.
                        broadcastError(filename, null);
                    } else {
                        // If loaded
                        if (playlist != null) {
                            // Broadcast loaded playlist
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_LOADED_BROADCAST);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Otherwise if not loaded, broadcast not loaded
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfter = false;
                String filename = null;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // Retrieve parameters
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // saveAfter stays false when the filename is empty; savePlaylist would turn an
                    // empty name into ERROR_SAVING anyway.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // If cancelled, broadcast it and skip expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returns before any expander is created, so no later status is set for
                        // this intent.
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist
                        // Get resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a cancel arriving on the
                            // main thread can reach it while expand runs here.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy info from loaded playlist
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                expander.album = playlist.album;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.ownerName = playlist.ownerName;

                                // Expand and get the expanded playlist
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // If cancelled
                if (playlist != null && expander != null && expander.isCancelled()) {
                    // Broadcast cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // A cancel wins over any result, so an expansion that finished while cancelled
                    // is discarded.
                    broadcastError(null, playlistId);
                } else {
                    // If not expanded, broadcast error
                    if (expandedPlaylist == null) {
                        // Also reached when there is no current playlist; playlistId is then null,
                        // so the error broadcast carries no id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell AudioService that the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            // Otherwise if expanded, send expanded playlist id
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replace the current service playlist with expanded version
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            // When saveAfter is set, the save below runs only after this
                            // broadcast, moving status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // If saving after expanding...
                        if (saveAfter) {
                            // Save the expanded playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current, which after an expand is the expanded one. A
                // null playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename;
                Playlist playlist= getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while a long load or expand is still running on the worker thread. The cancel intent
     * is still passed on and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.stopMode = Playlist.PlaylistStore.StoreStopMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any remaining store or
                // expander work.
                this.stopSelf();
            }
        }
        // Lets IntentService queue the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     *  Instance Methods
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Load playlist
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading is not counted against
                // the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // If neither cancelled nor failed...
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // ...and either age verification is disabled or playlist is recent enough...
                    long ageMillis = currentTime - loader.lastModified;
                    // A limit of 0 or less skips the check. Otherwise the file must be no older
                    // than the limit and not dated in the future. For example, with a limit of
                    // 86,400,000, currentTime 90,000,000 and lastModified 5,000,000, the age is
                    // 85,000,000 and the file counts as fresh. With lastModified 95,000,000 the
                    // age is negative and the result is STALE.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        // ...get the playlist
                        playlist = loader.readPlaylist(this);
                        // Successfully loaded
                        setStatus(PlaylistStatus.FRESH);
                        // Load the playlist into AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled store that has not failed sets no status here, leaving LOADING
                    // for onHandleIntent to replace with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new store around the playlist, replacing the loader field, and saves it under
     * filename. Success broadcasts PLAYLIST_SAVED and returns early. Every other path, including a
     * null playlist, a null or empty filename, or an IOException, falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status together with whichever of filename and playlist id is non-null, so
     * callers must set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast." + ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes both copies of the status. commit writes synchronously, so readStatus sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // Save locally
        this.status = status;

        // Save with Preferences
        SharedPreferences preferences = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
