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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio370017_PlaylistManager extends IntentService
{
	// Action constants
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Action and broadcast names start with getActionPrefix(), while extra keys use the shorter
	 * EXTRA_PREFIX.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Extra parameter constants
	
	// Common prefix of the extra parameter names
	private static final String EXTRA_PREFIX = "com.albetro.QosidahLengkap.PlaylistManager.";
	// String - Filename to store/expand data in/from
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// long - Max. number of milliseconds elapsed between creation of the data and the current time. If
	// the actual elapsed time exceeds this maximum, the data is stale and won't be accepted.
	// Default value is 24 hours (1 day)
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// int - String array resource ID listing the track files
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	// int - String array resource ID listing the titles of the tracks
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	// int - String array resource ID listing the descriptions of the tracks
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	// int - String array resource ID listing the track types
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// boolean - Whether to save the data after expanding it
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Broadcaster message action constants
	
	private static final String BCACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BCACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BCACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Extra parameter constants for broadcast messages
	
	// String - Filename that was loaded from/saved to
	private static final String BCEXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// String - Playlist that was loaded
	private static final String BCEXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	// String - Playlist's status
	private static final String BCEXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Preference file name/identifier and preference names
	
	private static final String LOCAL_PREFERENCES = "com.albetro.QosidahLengkap.Audio370017.PlaylistManager";
	/**
	 * Stored as the enum constant's name and parsed with valueOf, so renaming a PlaylistStatus
	 * constant makes an already stored value throw IllegalArgumentException in readStatus.
	 */
	private static final String PREF_STATUS = "STATUS";							// PlaylistStatus value, as a raw string
	
	// Instance variables
	
	private volatile PlaylistStatus status;									// Object status
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Cancel requests reach the running work through
	 * them.
	 */
	private volatile Playlist.PlaylistStore store;							// Data store object
	private volatile Playlist.PlaylistExpander expander;					// Data expander object
	private volatile boolean cancelRequested;								// For stopping processing of the current request
	
	private LocalBroadcastManager broadcaster;								// Broadcaster
	
	// Static instance variables
	
	private static Playlist currentPlaylist;								// Reference to loaded/expanded playlist, declared static
																			// so that it can be reached through the static accessors
	
	public Audio370017_PlaylistManager()
	{
		// The name is given to the worker thread. Each new instance starts as UNKNOWN in memory,
		// whatever status is stored.
		super("Audio370017_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	// Intent factory method for loading the playlist data, without any limit on its age
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio370017_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the freshness check. An intent without this extra gets a 24-hour limit in
		// onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Private method that loads data from the specified filename, to supersede the current one,
	// and returns the corresponding playlist object that was loaded
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		// Returns null when the data is stale, missing or unreadable, or when the store was
		// cancelled. In that last case the status is left unchanged here.
		Playlist loadedPlaylist = null;
		// Retrieve the playlist from an existing file, on disk
		store = new Playlist.PlaylistStore();
		if (store != null)
		{
			PlaylistStatus newStatus;
			try
			{
				// The time is taken before loading, so reading the file does not count toward the
				// data's age. For example, saved at 1000, now 5000 and max age 3000 give a
				// difference of 4000, so STALE. A negative difference is also STALE.
				long timeNow = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed())
				{
					// Check freshness of the data, if specified
					long timeDiff = timeNow - store.lastModified;
					if ((maxAgeInMilliseconds > 0L) && ((timeDiff < 0L) || (timeDiff > maxAgeInMilliseconds)))
					{
						// Current time is earlier than that specified in the saved data, or more than maxAgeInMilliseconds
						// have elapsed since then, so consider the data too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Got the data, at last!
					loadedPlaylist = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Let the AudioService know about the loaded playlist
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return loadedPlaylist;
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is an IOException, so its catch must stay first to give
				// NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Save the state of loading the playlist
			setStatus(newStatus);
		}
		return loadedPlaylist;
	}

	/**
	 * Saves the status of this service into a persistent store.
	 *
	 * @param status The status to record
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated even when preferences can't be written. commit() writes
		// synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		// Save the status to a persistent SharedPreferences object
		SharedPreferences prefs = getSharedPreferences(LOCAL_PREFERENCES, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Accesses the service name prefix, used in this class and elsewhere.
	 *
	 * @return a string with the service name prefix
	 */
	public static String getActionPrefix()
	{
		return "com.albetro.QosidahLengkap.Audio370017.PlaylistManager.";
	}

	// Reads the status of the playlist manager service from a persistent store
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Retrieve the state of this service from a persistent SharedPreferences object
		SharedPreferences prefs = contextWrapper.getSharedPreferences(LOCAL_PREFERENCES, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// Sets the playlist that is static in this class
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Whether data is currently being expanded (or before that, when that has just previously been requested)
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	// Whether data is currently being loaded or expanded (or before that, when that has just previously been requested)
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	// Whether data is currently being saved (or before that, when that has just previously been requested);
	// this includes (as an exception) when the data is being expanded, since the data
	// may then also be saved to disk afterwards.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	// Get the playlist that is static in this class
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Saves a playlist object to disk
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save the data to disk
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			// A null or empty filename counts as a save error. When the filename is null, the
			// error broadcast carries no filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store != null)
		{
			try
			{
				store.save(this, filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
				return;
			}
			// Successfully saved to disk
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BCACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(BCEXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	// Sends an error notification
	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BCACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before sendError.
		intent.putExtra(BCEXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(BCEXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(BCEXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A store is not cancelled while the status is SAVING, so a save in progress runs to
		// completion, but loading is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(store != null) && (store.isLoading() || store.isSaving()))
			store.stopMode = Playlist.PlaylistStore.StoreStopMode.CANCEL;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			// Stop any expanding/filling of the data
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// gets called asynchronously on a separate thread
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, one day.
				// createLoadIntent passes 0 to remove it.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if ((filename != null) && (!"".equals(filename)))
				{
					// Load the persistent data object
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Check for interrupt
					if (cancelRequested || ((store != null) && (store.isCancelled())) ||
						((expander != null) && (expander.isCancelled())))
					{
						// Checked after loading returns, so a late cancel still reports
						// CANCELLED_LOADING even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
					if (loadedPlaylist == null)
					{
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BCACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(BCEXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(BCEXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
						return;
					}
					if (loadedPlaylist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getCurrentPlaylist() get the
						// new playlist.
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(BCEXTRA_FILENAME, filename);
						loadedIntent.putExtra(BCEXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist from an earlier load or expand. With none, ERROR_EXPANDING
				// is sent without ids.
				Playlist dataToExpand = currentPlaylist;
				if (dataToExpand != null)
				{
					Playlist expandedPlaylist = null;
					final String playlistId = dataToExpand.id;
					// All four resource ids are required, since 0 is not a valid resource id and
					// getStringArray throws for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Expand the playlist with the tracks listed in the string array resources
					if (cancelRequested)
					{
						// The client has instructed this service to stop processing the current request
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander per request replaces the field, so a cancel from
							// onStartCommand reaches the one now running.
							expander = new Playlist.PlaylistExpander(dataToExpand.id, dataToExpand.name);
							if (expander != null)
							{
								String[] filesArr = resources.getStringArray(filesResId);
								String[] titlesArr = resources.getStringArray(titlesResId);
								String[] descsArr = resources.getStringArray(descsResId);
								String[] trackTypesArr = resources.getStringArray(trackTypesResId);
								// Expand the data
								expander.source = dataToExpand.source;
								expander.options = dataToExpand.options;
								expander.format = dataToExpand.format;
								expander.extras = dataToExpand.extras;
								expander.ownerName = dataToExpand.ownerName;
								expandedPlaylist = expander.expand(filesArr, titlesArr, descsArr, trackTypesArr).build();
							}
						}
					}
					// Check for interrupt
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						// Let the AudioService know that the playlist has been expanded
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(dataToExpand);
						// Update the reference to the expanded playlist and send a broadcasted
						// message to let clients know that the playlist has been expanded
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BCACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As when loading, currentPlaylist is replaced before the broadcast is
							// sent.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(BCEXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Save the expanded data to disk, if instructed to do so
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE uses whichever playlist was last loaded or expanded. With none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// No need to immediately do anything here, since the "cancel" action
				// is handled within onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check if the intent that is passed in is the one that needs to be processed immediately,
		// irrespective of whether or not it is first in the queue and without waiting for any
		// pending intents to be processed first.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			// Stop the processing of the current request
			cancelRequested = true;
			// Runs on the main thread as soon as the cancel intent arrives, ahead of queued
			// intents, so the request now running sees the flags.
			if (store != null)
				store.stopMode = Playlist.PlaylistStore.StoreStopMode.CANCEL;
			if (expander != null)
				expander.cancel();
			// Put an end to this service
			stopSelf();
		}
		// The super call still queues the cancel intent, and onHandleIntent ignores it when its
		// turn comes.
		return super.onStartCommand(intent, flags, startId);
	}
}
