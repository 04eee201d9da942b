/*
 * Runs playlist work in a background service that handles load, expand and save requests one at a
 * time, while cancel requests act at once from the main thread. Each request sets a status, which
 * is kept in memory and in a private preferences file so other code can poll it through readStatus
 * and its helpers. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an
 * error carrying the status name. A successful load or expand replaces the static currentPlaylist,
 * and an expand works from whatever playlist is current at that moment. Playlist.PlaylistStore
 * does the file reading and writing, and Playlist.PlaylistExpander builds the larger playlist from
 * string-array resources.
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
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. It reports through local broadcasts and writes its status to SharedPreferences, so
 * readStatus can read it without binding. Cancel is handled in onStartCommand instead, so it can
 * act while another intent is running.
 */
public class Audio370020_PlaylistManager extends IntentService {

    /**
     * Shared prefix for every action and broadcast name, and the source of the preferences file
     * name; getActionPrefix hands it to callers.
     */
    private static final String PACKAGE_PREFIX = "com.albetro.QosidahLengkap.Audio370020.PlaylistManager.";
    // extras use a prefix without the "Audio370020." part
    private static final String EXTRA_PREFIX = "com.albetro.QosidahLengkap.PlaylistManager.";

    /**
     * Only CANCEL is acted on in onStartCommand; the other three actions are handled in order on
     * the worker thread by onHandleIntent.
     */
    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT and is sent through LocalBroadcastManager, so only
     * receivers in this process see it.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * The four *_RES_ID extras name string-array resources read during expansion, and
     * MAX_AGE_MILLISECS sets the staleness limit for a load.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file is PACKAGE_PREFIX without its trailing dot. Changing the prefix renames
     * the file, and readStatus then reads UNKNOWN until the next setStatus.
     */
    private static final String PREFS = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    /**
     * The stored value is an enum constant name that readStatus turns back with valueOf, so a
     * stored name that no longer exists in PlaylistStatus makes valueOf throw
     * IllegalArgumentException.
     */
    public static final String SP_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and each side reads what the other writes.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; nothing here clears it, so later loads and expands on the same
     * instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which the framework runs before any intent is delivered, so the
     * broadcast methods can use it without a null check.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio370020_PlaylistManager() {
        super("Audio370020_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only compares file age
     * when maxAgeMillis is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio370020_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store in use is told to cancel unless the recorded status is SAVING, and a running or
        // pending expander is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.stopMode = Playlist.PlaylistStore.StoreStopMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach the
        // loader or expander that the worker thread is busy with right now.
        boolean cancel = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancel = true;
            }
        }
        if (cancel) {
            cancelled = true;
            if (loader != null) {
                loader.stopMode = Playlist.PlaylistStore.StoreStopMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id asks the system to stop the service no matter how many
            // starts are still queued.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, with status set to
     * match. A cancel reported by the store without an exception leaves status as the caller set
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted
                // toward the file's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = timeNow - loader.lastModified;
                    // a playlist older than maxAgeMillis, or dated in the future, is stale
                    if (maxAgeMillis > 0L && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets SAVED and broadcasts the filename on success; a null playlist, a null or empty
     * filename, or an IOException from the store sets ERROR_SAVING and sends an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent intent;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Status is kept in memory and also written with commit(), which finishes writing before
     * returning. readStatus therefore sees the new value once this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SP_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers must call setStatus first; every call
     * site here does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so any component of the app can poll progress without binding; it returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (settings != null && settings.contains(SP_STATUS)) {
            String savedStatus = settings.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    /**
     * Like the helpers below, this reads the stored status, so it reflects the last setStatus
     * call, even one made by an earlier service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent playlistIntent;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A load counts as cancelled if the service flag, the store or the expander
                    // says so, and then it ends with CANCELLED_LOADING whether or not a playlist
                    // was read.
                    if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                playlistIntent = new Intent();
                                playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(playlistIntent);
                            }
                        } else {
                            playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist; without one it ends at once with
                // ERROR_EXPANDING and an error broadcast that has no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // All four array ids must be supplied; a missing one defaults to 0, and
                    // getStringArray then throws Resources.NotFoundException because 0 names no
                    // resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so with the save flag
                    // set the later savePlaylist call gets null and ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived earlier stops this request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the old playlist's id and filename and copies its
                            // name, description, author, version and owner name, so the expanded
                            // playlist keeps the old identity.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.filename);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.name = oldPlaylist.name;
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.version = oldPlaylist.version;
                                expander.ownerName = oldPlaylist.ownerName;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is checked again after expand returns, because a cancel from
                    // onStartCommand can land while it is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, and
                            // it is called before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (playlist != null) {
                                playlistIntent = new Intent();
                                playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(playlistIntent);
                            }
                            // Saving happens after the expanded broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here even when savePlaylist then rejects its arguments; a null
                // currentPlaylist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
