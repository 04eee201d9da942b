/*
 * Runs an audio playlist screen. It builds the track list or has Audio370020_PlaylistManager load
 * or expand it, binds to AudioService and AudioCacheService, and mirrors their state in play/pause
 * buttons, a seek bar, time labels and a RecyclerView. Clicks, list taps and menu items turn into
 * intents or direct calls on the bound AudioService, and state comes back as local broadcasts
 * handled by AudioServiceReceiver and PlaylistManagerReceiver. The playlist field is shared by all
 * of these and is replaced when the manager reports a loaded or expanded playlist; syncPlaylist
 * then carries the service's current track over. onStart binds the services and registers the
 * receivers and onStop undoes both, so broadcasts and service calls arrive only between them,
 * while shuffle and repeat modes persist in shared preferences.
 */
package com.albetro.QosidahLengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity lets you play audio tracks.
 */
public class Audio370020 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Receives the player broadcasts registered in onStart. Every broadcast is dropped unless the
     * service's playlist is sameAs this activity's playlist, so playback started from another
     * screen does not move these controls or relabel this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts from other playlists
            if (!isPlayingThisPlaylist())
                return;

            // The player state has changed
            if ("com.albetro.QosidahLengkap.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the player state
                String stateString = intent.getStringExtra("com.albetro.QosidahLengkap.extra.STATE");

                // Get the player type
                intent.getIntExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);

                // Handle the new state
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing resets the bar and time to zero and already shows the pause
                    // button, so the screen reflects the new track before the first
                    // POSITION_CHANGED broadcast arrives. stopBlinking restores the time label in
                    // case a paused blink left it hidden.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reads duration and position from the service and posts
                    // progressUpdater, which then reschedules itself once a second while the
                    // service reports playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The blinker toggles currentTimeView between visible and invisible on each
                    // tick; Preparing, Playing, Stopped, onStop and the cleared branch of
                    // refreshPlaybackUi stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast received after a restart
                    // looks the bar up again before resetting it. The title is blanked unless it
                    // already reads the no_track string, in which case that string stays.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Refresh the items in the playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Notified after every state change so each row is rebound with the service's new
                // state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // The playback position has changed
            else if ("com.albetro.QosidahLengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the progress
                if (seekBar != null)
                {
                    // A missing extra counts as position 0. The value goes into the bar as is, so
                    // it must use the same units as the maximum that refreshPlaybackUi takes from
                    // getDuration; TimeFormatter renders the same number for the label.
                    int position = intent.getIntExtra("com.albetro.QosidahLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            // There is a new track. Update the title text.
            else if ("com.albetro.QosidahLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.albetro.QosidahLengkap.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track string. Otherwise, when the service is
                // Stopped and the title is not already no_track, the new text is replaced by "",
                // which keeps the blank title the Stopped branch set; if the title is no_track the
                // new text is shown.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            text = "";
                    }
                }
                setTrackTitle(text);
            }

            // There has been an error
            else if ("com.albetro.QosidahLengkap.broadcast.ERROR".equals(action))
            {
                // Show the error message in place of the track title
                String errorText = intent.getStringExtra("com.albetro.QosidahLengkap.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests this activity sends to
     * Audio370020_PlaylistManager. LOADED and EXPANDED replace the playlist field with the
     * manager's current playlist; NOT_LOADED falls back to expandPlaylist, whose outcome arrives
     * later as EXPANDED or as ERROR with an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The playlist was loaded
            if ("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the audio service has no playlist or is already playing this playlist, we need to update its playlist
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes, and updateService above, are read while playlist still holds the
                // previous instance. updateService must compare the service against the old
                // playlist, and getShuffleMode/getRepeatMode fall back to
                // playlist.mode/repeatMode when preferences are unavailable. Reading them
                // after the assignment below would compare against, and fall back to, the newly
                // loaded playlist.
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio370020_PlaylistManager.getCurrentPlaylist();

                // If we got the playlist, set it in our view and in the audio service
                if (loadedPlaylist != null)
                {
                    // Set the new playlist
                    playlist = loadedPlaylist;

                    // Update the shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    // The freshly loaded playlist takes the modes captured above, so a load never
                    // resets the user's shuffle or repeat choice to whatever the stored file held.
                    playlist.mode = shuffleMode;

                    // Update the audio service if necessary
                    syncPlaylist(Audio370020.this, playlist);

                    // Set the track labels
                    refreshList();

                    // Update the indicators with the latest modes
                    updateShuffleIndicator(getShuffleMode());
                    // Read again after the swap: with preferences present this returns the stored
                    // value, otherwise it now falls back to the new playlist, which was just given
                    // the same modes.
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // If necessary, set the playlist without playing automatically
                    if (updateService)
                    {
                        // Only when updateService, computed before the swap, found the service
                        // empty or holding this same playlist; a service playing a different
                        // playlist keeps it. startIndex is set to 0 here as at every place in this
                        // class that hands a playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the playback UI
                    refreshPlaybackUi();

                    // If the player is paused, start the blinker
                    if ((audioService != null) && (isPlayingThisPlaylist()))
                    {
                        // refreshPlaybackUi does not start the blinker, so a reload while the
                        // service is paused on this playlist restarts it here.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }

            // The playlist was not loaded. Expand it instead.
            else if ("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load rebuilds the playlist from the resource arrays through
                // expandPlaylist, which also expands the refresh progress in the action bar until
                // EXPANDED or ERROR_EXPANDING collapses it.
                expandPlaylist();
            }

            // The playlist was expanded
            else if ("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the audio service has no playlist or is already playing this playlist, we need to update its playlist
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // As in the loaded case, updateService and both modes are read while playlist
                // still holds the previous instance.
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // Get the expanded playlist
                Playlist expandedPlaylist = Audio370020_PlaylistManager.getCurrentPlaylist();

                // If we got the playlist, set it in our view and in the audio service
                if (expandedPlaylist != null)
                {
                    // Set the new playlist
                    playlist = expandedPlaylist;

                    // Update the shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    // No savePlaylist here, unlike the loaded case: the EXPAND intent built by
                    // expandPlaylist carries SAVE_AFTER_EXPANDING set to true.
                    playlist.mode = shuffleMode;

                    // Update the audio service if necessary
                    syncPlaylist(Audio370020.this, playlist);

                    // Set the track labels
                    refreshList();

                    // Update the indicators with the latest modes
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If necessary, set the playlist without playing automatically
                    if (updateService)
                    {
                        // Same rule as the loaded case: the service is handed the expanded
                        // playlist only if it had none or held this same playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the progress bar
                hideRefreshAction();
            }

            // The playlist was saved
            else if ("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            // There was an error
            else if ("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // acts, collapsing the refresh progress that expandPlaylist expanded.
                String statusString = intent.getStringExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The ringtone was set
            if ("com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            // There was an error setting the ringtone
            else if ("com.albetro.QosidahLengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // This task examines the audio cache items, and makes sure they are in sync with the UI.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute, as cacheConnection does. doInBackground reads the
         * activity's playlist, audioService and audioCacheService on a background thread through
         * this reference.
         */
        Audio370020 activity;

        /**
         * Walks every playlist item and reconciles its cache entry: pinned entries without a local
         * file are unpinned, unpinned DOWNLOADED entries are pinned or reset to NONE, and with a
         * bound audio service the current track's status follows the player. Returns Boolean true
         * when any entry changed, which tells onPostExecute to redraw the list.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // If we have a playlist and a cache service
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // Check which network modes are allowed
                boolean cacheAllowed = NetworkUtil.isWifiOnly();
                // cacheAllowed comes from isWifiOnly and downloadAllowed from isCacheEnabled;
                // cacheAllowed gates pinning, downloadAllowed gates starting queued downloads.
                boolean downloadAllowed = NetworkUtil.isCacheEnabled();

                // With a service the loop also knows the current item, so it can mark the playing
                // row and stop rows that still claim to be playing; without one only the pin and
                // download reconciliation below runs.
                if (activity.audioService != null)
                {
                    // Find out whether the audio service is playing this playlist
                    boolean isCurrent = activity.playlist.sameAs(activity.audioService.getPlaylist());

                    // Get the current item
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // count is read once, and the isCancelled check lets onStop's cancel(true) end
                    // the walk between items.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        // Get the current item
                        AudioItem item = activity.playlist.getItem(i);
                        // Null items are skipped without touching the cache.
                        // item.isSameTrack(currentItem) compares against AudioItem.empty() when
                        // the service is on another playlist.
                        if (item != null)
                        {
                            // Get the path
                            String path = item.uri;

                            // Whether this entry is the track being played
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            // If the track is downloaded
                            if (activity.audioCacheService.isDownloaded(path))
                            {
                                // Get the cache item
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                // If the file is pinned
                                if (cacheItem.pinned)
                                {
                                    // If the file is not locally cached
                                    if (!(cacheAllowed && isLocallyCached(activity, cacheItem.fileName)))
                                    {
                                        // Unpin the file
                                        activity.audioCacheService.setPinned(path, false);
                                        // Only unpinning marks a change here; a pinned entry whose
                                        // local file still exists is left alone and does not cause
                                        // a redraw.
                                        changed = true;
                                    }
                                }

                                // Otherwise, if the file is downloaded
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // If the file is locally cached
                                    if (cacheAllowed && isLocallyCached(activity, cacheItem.fileName))
                                    {
                                        // Pin the file
                                        activity.audioCacheService.setPinned(path, true);
                                    }

                                    // Otherwise
                                    else
                                    {
                                        // Remove it from the cache
                                        activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
                                    }

                                    // Both outcomes count as a change: a DOWNLOADED entry is
                                    // either pinned because its file exists, or reset to NONE.
                                    // Example: an entry whose local file was deleted becomes NONE
                                    // and the list is redrawn.
                                    changed = true;
                                }

                                // If downloading is allowed and the file is queued, download it
                                CacheItem.Status status = cacheItem.status;
                                // A queued entry is downloaded only when the item is playable and
                                // not a live source; the ringtone and cache menu paths apply the
                                // same two checks before downloading.
                                if (downloadAllowed && (status == CacheItem.Status.QUEUED))
                                {
                                    if (item.isPlayable() && !item.source.isLive())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }

                                // If the file is in use, but the main playlist is not playing, or this is not the current track
                                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && ((!isCurrent) || (!isCurrentTrack)))
                                {
                                    // Set it to STOPPED status
                                    activity.audioCacheService.setStatus(path, CacheItem.Status.STOPPED);
                                    // A PLAYING or STREAMING entry is reset to STOPPED when the
                                    // service is on another playlist or this is not its current
                                    // track, so at most the current row keeps an active status.
                                    changed = true;
                                }
                            }

                            // If the main playlist is playing and this is the current track
                            if (isCurrent && isCurrentTrack)
                            {
                                // The current row gets STREAMING or PLAYING from isStreaming while
                                // the service plays, PAUSED while paused; in any other state
                                // continue skips to the next item without writing a status or
                                // setting changed.
                                CacheItem.Status cacheStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    // Set the cache status to PLAYING/STREAMING, depending on the playback mode
                                    cacheStatus = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                }

                                // If the audio service is paused
                                else if (activity.audioService.isPaused())
                                {
                                    cacheStatus = CacheItem.Status.PAUSED;
                                }
                                else
                                    continue;

                                activity.audioCacheService.setStatus(path, cacheStatus);
                                changed = true;
                            }
                        }
                    }
                }

                // There is no audio service
                else
                {
                    // Without an audio service no track is current, so this loop repeats only the
                    // pinning and NONE reset of the loop above.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        // Get the current item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Get the path
                            String path = item.uri;

                            // If the track is downloaded
                            if (activity.audioCacheService.isDownloaded(path))
                            {
                                // Get the cache item
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                // If the file is pinned
                                if (cacheItem.pinned)
                                {
                                    // If the file is not locally cached
                                    if (!(cacheAllowed && isLocallyCached(activity, cacheItem.fileName)))
                                    {
                                        // Unpin the file
                                        activity.audioCacheService.setPinned(path, false);
                                        changed = true;
                                    }
                                }

                                // Otherwise, if the file is downloaded
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // If the file is locally cached
                                    if (cacheAllowed && isLocallyCached(activity, cacheItem.fileName))
                                    {
                                        // Pin the file
                                        activity.audioCacheService.setPinned(path, true);
                                    }

                                    // Otherwise
                                    else
                                    {
                                        // Remove it from the cache
                                        activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxes the flag as the task's Object result; onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // If anything changed, refresh the list
            Boolean doUpdate = (Boolean)result;
            // onPostExecute runs on the main thread; the list is redrawn only if the task was not
            // cancelled, something changed and the RecyclerView exists.
            if ((!isCancelled()) && doUpdate && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keys in the getPrefs file. The values are enum names written by setShuffleMode and
     * setRepeatMode and read back with valueOf in getShuffleMode and getRepeatMode.
     */
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Key in the activity's own getPreferences file for the first fully visible row;
     * savePlaybackState writes it and refreshList scrolls back to it.
     */
    static final String STATE_LIST_INDEX = "listIndex";

    /**
     * showDialog ids: showing DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog start the metadata
     * lookup for pendingItem, and DIALOG_TRACK_INFO displays the trackInfo strings once a lookup
     * finishes.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Context menu groups
    private static final int ContextMenuGroup_RINGTONE = 1;
    /**
     * Context menu groups; each menu item's id is the playlist index and onContextItemSelected
     * dispatches on the group. onCreateContextMenu here adds only TRACK_INFO, RINGTONE,
     * NOTIFICATION, ALARM and SHARE, but the handler also serves the cache, play, pause, stop,
     * seek and remove groups.
     */
    private static final int ContextMenuGroup_NOTIFICATION = 2;
    private static final int ContextMenuGroup_ALARM = 3;
    private static final int ContextMenuGroup_SHARE = 4;
    private static final int ContextMenuGroup_TRACK_INFO = 6;
    private static final int ContextMenuGroup_DISPOSABLE_CACHE_DOWNLOAD = 11;
    private static final int ContextMenuGroup_CACHE_DOWNLOAD = 12;
    private static final int ContextMenuGroup_CANCEL_DOWNLOAD = 13;
    private static final int ContextMenuGroup_PLAY_INTERNET_FILE = 14;
    private static final int ContextMenuGroup_DISPOSABLE_CACHE_PLAY_INTERNET_FILE = 15;
    private static final int ContextMenuGroup_PAUSE = 16;
    private static final int ContextMenuGroup_STOP = 17;
    private static final int ContextMenuGroup_SEEK_TO_0 = 18;
    private static final int ContextMenuGroup_CACHE_REMOVE_CACHE = 19;

    /**
     * Set in onCreateOptionsMenu when refreshNeeded is true. While it is null, showRefreshAction
     * records progressPending so the menu can expand the progress once it is created.
     */
    protected MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Started when the cache service connects; onStop cancels it and drops the reference, so each
     * connection runs at most one sync.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info data
    private View trackInfoView;
    /**
     * Track info strings, filled by applyTrackInfo or restored in onCreate, and copied into the
     * dialog by onPrepareDialog. applyTrackInfo sets artist, album and year to "", so those
     * sections are hidden unless restored values say otherwise.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView; onSaveInstanceState captures it from the live
     * view and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The item whose metadata is being looked up. The context menu sets it before showing the
     * progress dialog, onPrepareDialog starts the task from it, and it is saved as a parcelable so
     * a recreated activity resumes the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * onTrackInfoFetched clears it when a result arrives.
     */
    AsyncTaskHandle pendingTask;
    /**
     * Compared by isNewHtml to decide whether a live stream's info is fetched; restored from and
     * saved to instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from just before DIALOG_TRACK_INFO is shown until its OK button or a cancel;
     * onPrepareDialog fills the views only while it is set, and onCreate uses it to pick the load
     * age.
     */
    boolean showingTrackInfo;

    private boolean startPlaybackPending;                // Whether we should start playback when the audio service is bound
    private boolean progressPending;                    // Whether we should start the refresh progress when the menu item is ready
    private boolean refreshNeeded;                        // Whether the refresh menu item is shown
    private boolean retainingInstance;
    /**
     * -1 until onCreate asks AppInfo for it; used to name the app in share texts when no track
     * description is available.
     */
    int appCode = -1;

    private Playlist playlist;
    private int toolbarColor;
    /**
     * Whether the track resources must be expanded by Audio370020_PlaylistManager. It chooses
     * between an asynchronous load and building the playlist inline in onCreate, and gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One Toast is created lazily and reused, so each showToast call changes the text of that same
     * toast before showing it.
     */
    private Toast toast = null;
    /**
     * Defaults until updatePlaylistColor, called from onCreate and onToolbarSwatchReady, replaces
     * them; accentColor marks active controls and tintColor inactive indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Replaced in every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu and share options
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags are true as declared and are not changed in this class; they gate the context
     * menu items, their handlers and the share action.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Audio service
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, so a second onStart before
     * onServiceConnected does not bind again; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The blinker's phase: flipped after each tick so successive ticks alternate the label between
     * visible and invisible.
     */
    private boolean seekIndicatorVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread;
     * track info results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkRunnableHandler blinker = new BlinkRunnableHandler(new Runnable()
    {
        @Override
        public void run()
        {
            // Example: starting with the flag false, the first tick hides the label and sets the
            // flag, the next shows it and clears the flag, and so on until stopBlinking forces it
            // visible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(seekIndicatorVisible ? View.VISIBLE : View.INVISIBLE);
                seekIndicatorVisible = !seekIndicatorVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when there is no position; the label then reads 0:00
                    // while the bar receives the -1 as is.
                    int playbackPosition = audioService.getPosition();
                    if (playbackPosition != -1)
                    {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    }
                    else
                    {
                        // The updater posts itself again only while the service reports playing,
                        // so a pause or stop ends the loop after the current tick.
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If we're still playing, update again later
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Audio cache service
    private boolean cacheBound;
    private AudioCacheApi connectTask;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when our bound service is connected
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the audio cache service
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // Marked bound only once connected, so onStop does not unbind a connection that never
            // completed.
            cacheBound = true;

            // The service is asked to save under audio_cache.dat and to load this screen's own
            // cache file before the sync task starts with the activity as its target.
            audioCacheService.saveCache("audio_cache.dat");
            audioCacheService.requestLoad("Audio370020_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio370020.this;
            cacheSyncTask.execute();
        }

        // Called when our bound service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flags are cleared; audioCacheService keeps its last reference.
            cacheBound = false;
            connectTask = null;
        }
    };

    // Called when we connect to the audio service
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Called when our bound service is connected
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the audio service
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // Casts through ServiceBinder's serviceReference; the services this activity binds are
            // expected to return that binder type.
            serviceBound = true;

            // Update the UI with the audio service state
            refreshPlaybackUi();

            // Start the blink thread if we are paused
            if (audioService != null)
            {
                // On a fresh connection the blinker is restarted only when the service is paused
                // on this same playlist.
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            // Set the playlist, if necessary
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that is sameAs ours, the activity
                // adopts the service's instance so both share the current index and shuffle order;
                // a non-empty playlist of another screen is left untouched. An empty or missing
                // service playlist is replaced by ours without autoplay.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.sameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the playlist adapter, so the proper item will be highlighted if necessary
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter is switched to the service's instance so the row of the
                        // current track is taken from the playlist the service advances.
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Otherwise, set the proper playlist without playing
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If there is a pending track we should play, do it now
                if (autoPlayTrack >= 0)
                {
                    // A track index from the AutoPlayTrack extra wins over a pending start from
                    // the first track; both requests are cleared once acted on so a reconnection
                    // does not replay them.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }

                // Start playback now, if necessary
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Update the indicators with the latest modes
            updateShuffleIndicator(getShuffleMode());
            // Refreshed after the playlist handoff because getShuffleMode and getRepeatMode can
            // fall back to the playlist or the service.
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when our bound service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService and bindRequested keep their values.
            serviceBound = false;
        }
    };

    /**
     * A ringtone request waiting for a permission: codes 1, 2 and 3 mean ringtone, notification
     * and alarm as in ensureStoragePermission, and -1 means none. Both are cleared when the
     * request completes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * From the AutoPlayTrack intent extra, -1 when absent; consumed by onServiceConnected or
     * refreshList, whichever first sees both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * local path the service maps it to. Static with an explicit activity because CacheSyncTask
     * calls it off the main thread.
     */
    static boolean isLocallyCached(Audio370020 activity, String path)
    {
        return (activity.audioCacheService != null) && (path != null) && (path.length() > 0)
                && (new File(activity.audioCacheService.getLocalPath(path))).exists();
    }

    /**
     * Checks only that the service holds a playlist sameAs ours; a paused or stopped service on
     * this playlist also returns true.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null every
     * non-null string passes.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false,
     * which hides the ringtone item and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so those versions report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Builds a playlist shell from an expander carrying the cache name, current modes and owner,
     * publishes it as the manager's current playlist, then starts the EXPAND service with the
     * resource array ids. The result arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist()
    {
        Intent expanderIntent = new Intent("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370020_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheName = "Audio370020/playlist_837238_633959_370020";
        expander.expandType = Playlist.ExpandType.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // Published before startService so the manager already holds the shell when it handles the
        // EXPAND action.
        Audio370020_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370020_track_files);
        expanderIntent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370020_track_titles);
        expanderIntent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370020_track_descriptions);
        expanderIntent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370020_track_types);
        expanderIntent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME", "Audio370020_playlist.json");
        expanderIntent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        // Show the progress item in the action bar
        showRefreshAction();
    }

    /**
     * maxAgeMillis goes to the manager unchanged. onCreate and onRestart pass 86400000, which is
     * 24 × 60 × 60 × 1000, one day; onCreate passes 0 when track info was showing or being
     * fetched.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loaderIntent = new Intent("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.action.LOAD", null, this, Audio370020_PlaylistManager.class);
        loaderIntent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME", "Audio370020_playlist.json");
        loaderIntent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loaderIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.action.SAVE", null, this, Audio370020_PlaylistManager.class);
        saveIntent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME", "Audio370020_playlist.json");
        // The intent carries only the file name, so this.playlist is published as the manager's
        // current playlist before the SAVE service starts.
        Audio370020_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * A null TrackData or the TrackData.empty() instance, compared by reference, gives just the
     * item title and an empty Shoutcast block. Otherwise a non-empty stream title is appended
     * after two line separators, e.g. "Track" and "Live now" give "Track", blank line, "Live now",
     * and five status lines are built from the TrackData counts.
     */
    static void applyTrackInfo(Audio370020 activity, AudioItem audioItem, TrackData trackData)
    {
        if ((trackData == null) || (trackData == TrackData.empty()))
        {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        }
        else
        {
            String crlf = System.getProperty("line.separator");

            // If there is extra info, append it to the title
            if (trackData.getStreamTitle().length() > 0)
                activity.trackInfoTitle = audioItem.title + crlf + crlf + trackData.getStreamTitle();
            else
                activity.trackInfoTitle = audioItem.title;

            // Format the Shoutcast info
            StringBuilder builder = new StringBuilder();
            // Joins online state, current and unique listeners, peak, maximum and bitrate with the
            // platform line separator; the last line has no trailing separator.
            builder.append(activity.getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf);
            builder.append(activity.getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners)).append(crlf);
            builder.append(activity.getString(R.string.metadata_peak_listeners, trackData.peakListeners)).append(crlf);
            builder.append(activity.getString(R.string.metadata_max_listeners, trackData.maxListeners)).append(crlf);
            builder.append(activity.getString(R.string.metadata_bitrate, trackData.bitrate));
            activity.trackInfoShoutcast = builder.toString();
        }

        // Cleared on every call, so values from an earlier lookup never reach the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Clears the pending lookup at once, then posts the dialog swap to handler so the dialog calls
     * run on the main thread whichever thread delivers the result.
     */
    void onTrackInfoFetched(final AudioItem audioItem, final TrackData trackData)
    {
        // Clear the pending lookup
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Display the new track info
                    applyTrackInfo(Audio370020.this, audioItem, trackData);

                    // Show the track info dialog
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only while it is set; the scroll offset starts at the top
                    // for new info.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    void clearTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    void fillTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoViews()
    {
        // Nothing to do: showDialog runs onPrepareDialog, which fills the views.
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)"; for a remote item "
     * " and the URI are appended. Without a title the URI alone is used, and the result is always
     * wrapped in the listening_to format, even for a null item.
     */
    private String describeItem(AudioItem item)
    {
        String info = "";
        if (item != null)
        {
            // Format the title with its details
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Add the details in parentheses
                if (haveArtist || haveAlbum || haveYear)
                {
                    String details = title + " (";
                    if (haveArtist)
                    {
                        details += artist;
                        if (haveAlbum)
                            details += ", " + album;
                        if (haveYear)
                            details += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        details += album;
                        if (haveYear)
                            details += ", " + year;
                    }
                    else if (haveYear)
                        details += year;

                    // Details are joined with ", " in artist, album, year order and skip absent
                    // parts, e.g. only album "B" gives "Song (B)".
                    title = details + ")";
                }

                // If the item is a URL, include it, too
                if (item.isRemote())
                    info = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    info = title;
            }

            // Otherwise, if there is no title, get the item path
            else
            {
                String path = item.uri;
                if ((path != null) && (path.length() > 0))
                    info = item.uri;
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Exactly one of play and pause is visible. playing is forced to false when the service is not
     * on this playlist, so another screen's playback never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Check that this is the correct playlist
        playing = playing && isPlayingThisPlaylist();

        // Update the play/paused UI
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text == null)
            return;
        if (text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Updates the activity's playlist, the service's playlist, the indicator and the stored
     * preference, then shows the toast. Switching to SHUFFLE reshuffles the activity playlist; the
     * service playlist is reshuffled only when it does not match the activity's order, and the
     * preference is written even without any playlist.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage)
    {
        // Update the activity's playlist
        if (playlist != null)
        {
            playlist.mode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the audio service's playlist
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            // Set the shuffle mode from the activity
            servicePlaylist.mode = shuffleMode;

            // If we are in shuffle mode, make sure that we are using the same shuffle order as the activity
            if ((shuffleMode == Playlist.PlaylistMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.matches(playlist))))
                servicePlaylist.shuffle();
        }

        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Get preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Save the shuffle mode
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored, so renaming a PlaylistMode constant makes valueOf throw
                // for settings saved earlier. commit writes synchronously.
                editor.putString(PREFS_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously on the main thread; apply would write in the
                // background.
                editor.commit();
            }
        }

        // Display the toast
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * The service gets the mode through setRepeatMode while the activity's playlist field is set
     * directly; as with shuffle, the preference is saved even without a playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Update the audio service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update the activity playlist
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the repeat mode indicator
        updateRepeatIndicator(repeatMode);

        // Get preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Save the repeat mode
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Display the toast
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    private Playlist.PlaylistMode getShuffleMode()
    {
        // Start by getting the shuffle mode from the settings
        Playlist.PlaylistMode mode = null;
        // getString supplies the SEQUENTIAL name as default, so with preferences available mode is
        // never null; the fallback chain below runs only if getPrefs returns null.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));

        // If there were no settings, default to the playlist, if available
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.mode;

                // Otherwise, default to the service, if available
            else if (audioService != null)
                mode = audioService.getPlaylistMode();

                // Otherwise, default to Playlist.PlaylistMode.SEQUENTIAL
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Start by getting the repeat mode from the settings
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // As in getShuffleMode, the OFF default makes mode non-null whenever preferences exist,
        // and a stored name that is not a RepeatMode constant throws from valueOf.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // If there were no settings, default to the playlist, if available
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;

                // Otherwise, default to the service, if available
            else if (audioService != null)
                mode = audioService.getRepeatMode();

                // Otherwise, default to Playlist.RepeatMode.OFF
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with accentColor; SEQUENTIAL and any
     * other mode reset the drawable and tint with tintColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;
        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with accentColor; ALL_TRACKS uses the plain
     * repeat drawable with accentColor; OFF and other modes use tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
            return;
        switch (repeatMode)
        {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. With
     * storage permission granted the ringtone service starts at once and the pending request is
     * cleared; otherwise a rationale dialog or the system prompt runs, and its answer arrives in
     * onRequestPermissionsResult with the same code.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex)
    {
        // Save the request
        pendingRequestCode = requestCode;
        // The request is remembered so the rationale dialog, the system permission callback or the
        // settings return can resume it.
        pendingTrackIndex = trackIndex;

        // Ensure that we have storage permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Explain permission if necessary
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Shown when the platform reports the user refused before; OK requests the
                // permission, and Cancel or dismissing the dialog drops the pending request.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Request the permission
                                        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // pendingRequestCode is read at click time, so it still
                                        // holds the code saved at the start of this call.
                                        ActivityCompat.requestPermissions(Audio370020.this, permissions, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Unset the pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Request the permission
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio370020.this, permissions, requestCode);
            }
        }

        // We have permission
        else
        {
            // Any other request code starts nothing, but the pending values are still cleared
            // below.
            switch (requestCode)
            {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Saves the request and asks the user to open the write-settings screen for this package;
     * onActivityResult with code 50 checks canWriteSettings again and continues through
     * ensureStoragePermission.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        // Save the request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Explain permission
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Show the permissions view for our application
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.albetro.QosidahLengkap"));
                                // Request code 50 is the one onActivityResult looks for.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Unset the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. Nothing happens without a
     * service or playlist; a service without a playlist simply gets the new one. When the old
     * playlist is not equalsPlaylist to the activity's, it must be sameAs the new one or the
     * service is left alone, and the current index is carried over.
     */
    static void syncPlaylist(Audio370020 activity, Playlist newPlaylist)
    {
        if ((activity.audioService == null) || (newPlaylist == null))
            return;

        // If the audio service is already playing a playlist, carry over its current track index
        Playlist oldPlaylist = activity.audioService.getPlaylist();
        if (oldPlaylist != null)
        {
            Playlist.prepare();
            if (!oldPlaylist.equalsPlaylist(activity.playlist))
            {
                // Only do this if the playlists are the same
                if (!oldPlaylist.sameAs(newPlaylist))
                    return;

                // Get the current track
                int currentTrack = oldPlaylist.getCurrentIndex();

                // If we are not using the proper track, find the proper track
                if ((currentTrack == -1) || (!AudioItem.isSameTrack(oldPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())))
                {
                    // The old index is kept when it still points at the service's current item;
                    // otherwise the item is searched in the new playlist, first as an item and
                    // then by URI. Example: the playing track moved from index 3 to index 5 after
                    // a reload, so indexOf returns 5 and the new playlist's current index becomes
                    // 5.
                    AudioItem currentItem = activity.audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if (currentTrack == -1)
                            currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        currentTrack = -1;
                }

                // Set the current track in the new playlist
                if (newPlaylist.isValidIndex(currentTrack))
                    newPlaylist.setCurrentIndex(currentTrack);
            }

            // Set the playlist state
            newPlaylist.playerState = activity.audioService.getState();
        }

        // Set the new playlist in the service
        activity.audioService.setPlaylist(newPlaylist);
        // The new playlist also takes the service's player state before being set, so rows can
        // show the right state without waiting for a broadcast.
        activity.audioService.startIndex = 0;
    }

    /**
     * Looks the seek bar up on every call, which restores it after onStop released it. With the
     * service on this playlist it enables the bar, fills duration, position, times and title and
     * attaches a seek listener; otherwise it disables the bar, shows 0:00 and no_track, stops
     * blinking and redraws the list.
     */
    private void refreshPlaybackUi()
    {
        // Start the progress updater if necessary
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's maximum comes from getDuration, so progress values from
                    // getPosition and broadcasts must share its units.
                    seekBar.setMax(audioService.getDuration());

                    // If the track title doesn't appear, set it now
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    // Get the playback position
                    int playbackPosition = audioService.getPosition();

                    // Make sure the progress bar is updated
                    String currentString = "0:00";
                    if (playbackPosition != -1)
                    {
                        seekBar.setProgress(playbackPosition);
                        currentString = TimeFormatter.format(playbackPosition);
                    }
                    else
                        seekBar.setProgress(0);
                    // getPosition returning -1 shows 0:00 and an empty bar; likewise a duration of
                    // -1 shows a total of 0:00.
                    setCurrentTimeText(currentString);

                    // Update the total time string
                    int duration = audioService.getDuration();
                    String totalString = "0:00";
                    if (duration != -1)
                        totalString = TimeFormatter.format(duration);
                    setTotalTimeText(totalString);

                    // If we are playing, start the seekbar progress
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // The listener is attached again on each refresh. User drags seek the service only
                // while it holds this playlist, but the time label follows the thumb whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // If the user moved the seek bar:
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // Seek, if this playlist is playing
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);

                                // Update the current time
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }

            // Otherwise clear the UI fields
            else
            {
                // Clear the seek bar
                seekBar.setEnabled(false);
                // Reached when the service is missing or on another playlist; the list redraw
                // clears any current-track highlight.
                seekBar.setProgress(0);

                // Enable the play button
                updatePlayPauseButtons(false);

                // Update the displayed times
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Update the current track title text
                setTrackTitle(getString(R.string.no_track));

                // Stop the blinking
                stopBlinking();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Before the menu exists there is no refreshItem, so progressPending remembers the request and
     * onCreateOptionsMenu expands the item later; the flag is also saved across recreation.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        progressPending = (refreshItem == null);
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Runs only when the layout manager exists. findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION when no row is fully visible, which is stored as 0. The player state name and
     * current index are written with the scroll index in one commit.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Save the first completely-visible item index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Get the preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // The file name is fixed, not derived from this class, so every activity using this same
        // name shares the stored shuffle and repeat modes.
        return getSharedPreferences("com.albetro.QosidahLengkap.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing; it is what the no_track comparisons
        // test and what onSaveInstanceState stores.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The time views are looked up lazily and cached after the first successful lookup.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Only the three RingtoneManager types map to a label; any other type throws
     * IllegalArgumentException, and startRingtoneService receives only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            // Forcing the label visible matters when blinking stopped during an invisible phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons share buttonListener, which tells them apart by the which argument;
     * cancelListener covers back and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live source, and for TYPE_RINGTONE that the device has telephony; each failed
     * check shows a long toast and returns. Then SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void startRingtoneService(int trackIndex, int type)
    {
        // Ensure that the external storage is mounted
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure that the playlist is not null
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected track
        // trackIndex comes from the context menu. An out-of-range index counts as no
        // selection.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure the item is not a live stream
        if (item.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure that we can set a ringtone
        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Create a SetRingtone intent
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

        // Pass the audio item
        setRingtoneIntent.putExtra("com.albetro.QosidahLengkap.SetRingtoneService.AUDIO_ITEM", item);

        // Pass the folder name
        setRingtoneIntent.putExtra("com.albetro.QosidahLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

        // Send the ringtone type
        setRingtoneIntent.putExtra("com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_TYPE", type);

        // Start the service
        startService(setRingtoneIntent);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio370020_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Sets the content view to the main UI
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean featureEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is static, so one checker is shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Wires the controls, restores saved state, reads the AutoPlayTrack extra, and then loads,
     * builds or waits for the playlist depending on whether Audio370020_PlaylistManager is busy
     * and whether the tracks need expanding. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Obtained before super.onCreate so the broadcast manager exists for anything that runs
        // during the base class setup.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        super.onCreate(savedInstanceState);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio370020_activity_title);

        // Inflate the music controls
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null)
        {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsViewStub.inflate();
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (inflatedView == null)
                musicControlsViewStub.setVisibility(View.GONE);
        }

        // Set this activity to listen for Play button clicks
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Set this activity to listen for Pause button clicks
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Set this activity to listen for Prev button clicks
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Set this activity to listen for Next button clicks
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Set shuffle and repeat button click listeners
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Create a straight LinearLayoutManager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The same layout manager is kept in a field for savePlaybackState, refreshList and the
        // goto_current_track menu item.
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // Get the app code
        if (appCode == -1)
            appCode = AppInfo.getResource(this);

        // Restore settings
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A pending lookup also counts as restoring, so onCreate asks for a load age of 0 in
            // either case.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top, when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Current track info
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before any service state is known.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore play queue state
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restores whether the refresh item is shown and whether the playlist is expandable,
            // which matters in the branch below that waits for the manager.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        // Get any extras that have been passed in the intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no track should start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Indicate that we aren't supposed to start playback yet
        startPlaybackPending = false;

        // If the PlaylistManager is not already loading or expanding the playlist, load or create it
        if (!Audio370020_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file resource arrays; an expandable playlist is
            // loaded asynchronously and arrives through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio370020_track_types, R.array.Audio370020_track_files);
            if (playlistExpandable)
            {
                // Show the "Refresh" menu item
                refreshNeeded = true;

                // Asynchronously load the playlist. If it needs to be re-expanded, we will get a PLAYLIST_NOT_LOADED callback.
                loadPlaylist(((!showingTrackInfo) && (!restoringTrackInfo)) ? 86400000L : 0L);
            }

            // This is a playlist from a resources array
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the current modes, and refreshList shows it immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheName = "Audio370020/playlist_837238_633959_370020";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio370020_track_files, R.array.Audio370020_track_titles,
                        R.array.Audio370020_track_descriptions, R.array.Audio370020_track_types);
                trackExpander.expandType = Playlist.ExpandType.AUTOMATIC;
                trackExpander.playlistMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerName = getClass().getName();
                playlist = trackExpander.build();

                // Refresh the playlist list so we can see our queue
                refreshList();
            }
        }

        // Otherwise wait for the PlaylistManager
        else
        {
            // While the manager is already loading or expanding, a fresh creation recomputes the
            // expandable flag, and a recreated activity keeps the values restored above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio370020_track_types, R.array.Audio370020_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show the refresh progress while the playlist is expanding
            if (Audio370020_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Ensure that the hardware "Volume" keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show any ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set our initial rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stored once at creation.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no toolbar swatch yet, so colors come from the theme until onToolbarSwatchReady
        // supplies them.
        updatePlaylistColor(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Refreshes the player type, binds both services, registers the three receivers if they are
     * not registered, and refreshes the playback UI. onStop reverses the binding and
     * registrations, so this pairing must stay symmetrical.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playIntent = new Intent("com.albetro.QosidahLengkap.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // No request flag exists for the cache binding; cacheBound becomes true only in
            // onServiceConnected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our broadcast receiver so we get track state updates
        if (audioServiceReceiver == null)
        {
            // Registered with the local broadcast manager, so it receives only broadcasts sent
            // inside this app through LocalBroadcastManager.
            IntentFilter intentFilter = new IntentFilter("com.albetro.QosidahLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register our broadcast receiver so we get ringtone updates
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.albetro.QosidahLengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register our broadcast receiver so we get PlaylistManager updates
        if (playlistManagerReceiver == null)
        {
            // Covers every action the PlaylistManagerReceiver checks for this activity's manager
            // prefix.
            IntentFilter intentFilter = new IntentFilter("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.albetro.QosidahLengkap.Audio370020.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refresh the seek bar and tracklist
        refreshPlaybackUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 start the ringtone service for pendingTrackIndex when the first result is
        // granted; a refusal starts nothing. Other codes go to super, but the pending values are
        // cleared for every code.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen; with the grant and a complete pending
     * request it continues through ensureStoragePermission, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returned from the write settings screen
            case 50:
            {
                if (canWriteSettings())
                {
                    // Try to set the ringtone again with the current request code and track index
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    // Unset the pending request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache sync,
     * unbinds both services, unregisters the receivers, releases the cached views, collapses the
     * refresh progress and stops blinking.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist, unless the PlaylistManager is busy with it
        if ((playlistExpandable) && (!Audio370020_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        // If the cache sync task is running, stop it
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background walk, and isCancelled then stops its loop;
            // onPostExecute skips the redraw for a cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service, or drop a binding still pending
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Release receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release views
        trackTitleView = null;
        // Nulled so the lazy lookups fetch fresh views after a restart; refreshPlaybackUi looks up
        // the seek bar again on its next call.
        seekBar = null;

        // Hide the progress item in the action bar
        hideRefreshAction();

        // Stop the blinking; onServiceConnected starts it again while paused
        stopBlinking();
    }

    @Override
    protected void onDestroy()
    {
        // Cancel anything that's pending
        if (pendingTask != null)
        {
            // A lookup still running when the activity is destroyed is cancelled so its result is
            // not delivered here.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Release the audio service
        audioService = null;

        // audioService is dropped only here, not in onStop, so a restarted activity keeps its last
        // reference until the service reconnects.
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or re-expand an expandable playlist
        if (playlistExpandable)
        {
            AdManager.reset();
            // An EXPANDED status re-expands the playlist and returns; a SAVED status reloads it
            // with a one-day maximum age; other statuses leave the current playlist as it is.
            PlaylistStatus status = Audio370020_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate our menu. This adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The refresh item is kept only when refreshNeeded, and a progress request made before the
        // menu existed is applied now through progressPending.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add a "Share" button
        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Save if the refresh action is visible
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            // Without a refresh action refreshItem is null, so later showRefreshAction calls only
            // set progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set handled return true; the rest, including both shuffle items, also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolls only when the service holds this playlist and its current index is
                // valid; otherwise a no_current_track toast is shown.
                if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // Repeat items act only when a playlist exists; otherwise handled stays false.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // The text prefers the service's track: its title, unless empty or no_track, plus the
            // URI of a remote item. Without a service track it describes the playlist's current
            // item, and if nothing came out it names the app.
            case R.id.share:
            {
                String audioItemText = "";

                // If the audio service has a track, describe it
                if ((audioService != null) && audioService.hasTrack())
                {
                    // Get the title
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        audioItemText = getString(R.string.listening_to, title);

                    // Get the URL, if it exists
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote()))
                    {
                        if (audioItemText.length() > 0)
                            audioItemText += " ";
                        audioItemText += audioItem.uri;
                    }
                }

                // Otherwise, describe the current item of the playlist
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    audioItemText = describeItem(playlist.getCurrentItem());
                }

                // If we didn't get any info, put up a generic message
                if (audioItemText.length() == 0)
                    audioItemText = getString(R.string.listening_to, AppInfo.getName(this, appCode));

                // Create a share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioItemText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The scroll position is saved first so refreshList, which runs when the EXPANDED
            // broadcast arrives, can scroll back to the same row.
            case R.id.refresh:
            {
                // Save the playback state before refreshing
                savePlaybackState();

                // Expand the current playlist
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Play, pause and stop go to the service as intents; prev and next go to the service only when
     * it holds this playlist, otherwise they just move the local current index and redraw; the
     * indicators toggle shuffle or cycle repeat.
     */
    @Override
    public void onClick(View v)
    {
        // Get the ID of the selected view
        int viewId = (v != null) ? v.getId() : View.NO_ID;

        // If the play button was clicked:
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // The service is handed this playlist before the play intent, which starts the
                // current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Play the track
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }

        // If the pause button was clicked:
        else if (viewId == R.id.pause)
        {
            // Send PAUSE intent to the audio service
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }

        // If the stop button was clicked:
        else if (viewId == R.id.stop)
        {
            // Send STOP intent to the audio service
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        // If the back button was clicked:
        else if (viewId == R.id.prev)
        {
            // If we are playing this playlist, send PREV intent to the audio service
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }

            // Otherwise, just update the UI
            else if (playlist != null)
            {
                // No playback starts here; only the local current index changes and the list
                // redraws so the highlighted row moves.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        // If the forward button was clicked:
        else if (viewId == R.id.next)
        {
            // If we are playing this playlist, send NEXT intent to the audio service
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }

            // Otherwise, just update the UI
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        // If the shuffle indicator was clicked:
        else if (viewId == R.id.indicator_shuffle)
        {
            // Two states: SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL, each
            // with a toast.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        // If the repeat indicator was clicked:
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The last title passed to setTrackTitle; saved as "StatusText" and restored in onCreate.
     */
    private String statusText;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before playTrack.
     */
    @Override
    public void onTrackClick(int position)
    {
        // Ignore invalid positions
        if (position < 0)
            return;

        // Play the track
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Each item's id is the playlist index so onContextItemSelected can recover it; nothing is
        // added for an invalid index, and the track info item only when the item exists.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            // Set the header title
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info item is added only for a non-null item, while the ringtone, sound
                // and share items are added for any valid index.
                menu.add(ContextMenuGroup_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add ringtone menu items
            if ((ringtoneMenuEnabled) && (hasTelephony()))
                menu.add(ContextMenuGroup_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

            // Add the "Set as Notification Sound" item
            if (notificationMenuEnabled)
                menu.add(ContextMenuGroup_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            // Add the "Set as Alarm Sound" item
            if (alarmMenuEnabled)
                menu.add(ContextMenuGroup_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            // Add the "Share" item
            if (shareMenuEnabled)
                menu.add(ContextMenuGroup_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    // Handles a selected context menu item
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the playlist index that onCreateContextMenu stored; -1 goes straight
        // to super.
        int index = item.getItemId();
        if (index != -1)
        {
            int group = item.getGroupId();
            if (group == ContextMenuGroup_TRACK_INFO)
            {
                // Look up the track info of the selected track
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        // pendingItem must be set before showDialog, because onPrepareDialog of
                        // the progress dialog starts the lookup from it.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }

            switch (group)
            {
                case ContextMenuGroup_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        // On API 23 and later without the write-settings grant, the settings
                        // screen comes first; the storage permission check and the ringtone
                        // service follow. The codes 1, 2 and 3 here match those handled in
                        // ensureStoragePermission and onRequestPermissionsResult.
                        if (canWriteSettings())
                            ensureStoragePermission(1, index);
                        else
                            requestSettingsPermission(1, index);
                    }
                    return true;

                case ContextMenuGroup_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    return true;

                case ContextMenuGroup_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(3, index);
                        else
                            requestSettingsPermission(3, index);
                    }
                    return true;

                case ContextMenuGroup_SHARE:
                    if (shareMenuEnabled)
                    {
                        // Create a send intent with the track description
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // describeItem wraps its text in the listening_to format.
                                String trackText = describeItem(audioItem);
                                if (trackText.length() == 0)
                                    trackText = getString(R.string.listening_to, AppInfo.getName(this, appCode));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        // If we got an intent, start it
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    return true;

                // Downloads the item and asks for playback when the download ends: a PLAY
                // PendingIntent carries the index, playlist id, manager prefix, title and a second
                // PendingIntent that reloads the saved playlist.
                case ContextMenuGroup_DISPOSABLE_CACHE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only remote items that are not live streams can be downloaded
                        if ((audioItem != null) && audioItem.isPlayable() && (!audioItem.source.isLive()))
                        {
                            // Each PendingIntent gets its own IdGenerator request code, so the two
                            // do not resolve to the same PendingIntent and replace each other's
                            // extras.
                            int intentRequestCode = IdGenerator.next();
                            String intentLabel = audioItem.title;

                            // Create a PLAY intent for when the download finishes
                            Intent loadIntent = new Intent("com.albetro.QosidahLengkap.audio.action.PLAY", null, this, AudioService.class);
                            loadIntent.putExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", index);
                            loadIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);

                            // Pass along the playlist, if we have one
                            if (playlist != null)
                                loadIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_ID", playlist.id);

                            loadIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio370020_PlaylistManager.getActionPrefix());

                            // Pass in the item title
                            if ((intentLabel != null) && (!intentLabel.isEmpty()))
                                loadIntent.putExtra("com.albetro.QosidahLengkap.extra.TITLE", intentLabel);

                            // Have the playlist reloaded
                            Intent loadPlaylistIntent = Audio370020_PlaylistManager.createLoadIntent(this, "Audio370020_playlist.json");
                            loadIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            // Download the file
                            PendingIntent downloadResultIntent = PendingIntent.getService(this, intentRequestCode, loadIntent, 0);
                            if (downloadResultIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With the cache service bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY true and
                            // the PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, downloadResultIntent);
                            else
                            {
                                Intent cacheItemIntent = new Intent("com.albetro.QosidahLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheItemIntent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", audioItem.uri);
                                cacheItemIntent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", true);
                                cacheItemIntent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY_INTENT", downloadResultIntent);
                                startService(cacheItemIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }

                // A plain download: no playback afterwards, sent directly or as a DOWNLOAD intent
                // with AUTOPLAY false.
                case ContextMenuGroup_CACHE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only remote items that are not live streams can be downloaded
                        if ((audioItem != null) && audioItem.isPlayable() && (!audioItem.source.isLive()))
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri);
                            else
                            {
                                Intent downloadIntent = new Intent("com.albetro.QosidahLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                // Cancelling needs the bound cache service; without it nothing is sent.
                case ContextMenuGroup_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        // Cancel the download of the item
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    return true;

                // Both play groups just play the selected index.
                case ContextMenuGroup_PLAY_INTERNET_FILE:
                case ContextMenuGroup_DISPOSABLE_CACHE_PLAY_INTERNET_FILE:
                    playTrack(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;

                case ContextMenuGroup_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the item is
                    // available; autoplay is turned off before the intent is sent.
                    if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isAvailable(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Send a PAUSE intent to the audio service
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;

                case ContextMenuGroup_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isAvailable(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Send a STOP intent to the audio service
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;

                case ContextMenuGroup_SEEK_TO_0:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        // On the service's own playlist the service seeks to 0 and the cached
                        // position is reset; otherwise only the stored position in the cache is
                        // reset. The list is redrawn when either happened.
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isAvailable(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                // Removes the cached file directly when bound, or through a DELETE intent to the
                // cache service.
                case ContextMenuGroup_CACHE_REMOVE_CACHE:
                    // Remove the file from the cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteCache(audioItem.uri);
                            else
                            {
                                Intent removeItemIntent = new Intent("com.albetro.QosidahLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                removeItemIntent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", audioItem.uri);
                                startService(removeItemIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The current index is set even when nothing can be played. The item is taken from the
     * adapter, so the index must be valid for it; with no service bound only the index changes.
     */
    private void playTrack(int trackIndex)
    {
        // Set the current track index
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // We can only play a valid track
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // Send PLAY intent to the audio service
        if ((trackItem != null) && (audioService != null))
        {
            // The service gets this playlist and autoplay off before the play intent names the
            // index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Play the track
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // The title view is looked up again when needed
            trackTitleView = null;

            // Bind to the audio service
            if (!serviceBound)
            {
                // The play intent doubles as the bind intent; once connected, onServiceConnected
                // refreshes the UI, otherwise it is refreshed here.
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, scrolls back to the saved
     * row, then handles a pending autoplay or a pending start from the first track once the
     * service is bound.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370020));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start playback if necessary
        if (playlist != null)
        {
            if (audioService != null)
            {
                // If a track was requested, play it
                if (autoPlayTrack >= 0)
                {
                    // Example: a service stopped or paused on another screen's playlist starts the
                    // requested track; a service paused on this playlist stays paused. The request
                    // is cleared either way.
                    boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                    // Playback is attempted only if the service is stopped, or paused on a
                    // different playlist. A pause on this same playlist is kept, so reopening the
                    // screen does not resume it.
                    boolean tryToStartPlayback = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
                    if (tryToStartPlayback)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }

                // Otherwise, start playback from the first track if it is pending
                else if (startPlaybackPending)
                {
                    boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                    boolean tryToStartPlayback = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
                    if (tryToStartPlayback)
                        playTrack(0);
                }
                else
                    return;

                // Reached after either branch, so a pending start is cleared even when playback
                // was not attempted.
                startPlaybackPending = false;
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Saves the scroll position, player state and current index each time the activity leaves
        // the foreground.
        super.onPause();

        // Save our state
        savePlaybackState();

        // No need to retain this instance any longer
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the lookup, the dialog state and text, the refresh flags, the expandable flag and the
     * title so onCreate can rebuild the screen without a new lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int iconColor)
    {
        // -1 means no toolbar color; the player background keeps its color and only the foreground
        // colors are updated.
        if (actionBarColor != -1)
        {
            toolbarColor = actionBarColor;

            // Update the player background
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        updatePlaylistColor(iconColor);
    }

    /**
     * accentColor comes from foreColor, or for -1 from the primary color of the toolbar theme,
     * keeping its previous value when there is none. tintColor equals accentColor unless the
     * toolbar theme supplies an inactive color derived from it.
     */
    private void updatePlaylistColor(int foreColor)
    {
        if (foreColor != -1)
        {
            accentColor = foreColor;
        }
        else
        {
            // If this theme has a custom toolbar theme, use that theme's primary color
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
        }
        tintColor = accentColor;

        // If this theme has a custom toolbar theme, get the tint color from that theme
        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);

        // Play, pause, prev, next, title and both times take accentColor; the shuffle and repeat
        // indicators take tintColor until updateShuffleIndicator or updateRepeatIndicator tints an
        // active mode.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    /**
     * Builds the two managed dialogs on their first showDialog; onPrepareDialog fills them on each
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and discards the dialog with
                // removeDialog, but only when a task was started.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the track info task
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later onPrepareDialog leaves the
                // views untouched until the flag is set again.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // If the track info dialog was created, set its content from the current track info
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set; the progress dialog starts
        // a lookup for pendingItem instead.
        if (id == DIALOG_TRACK_INFO)
        {
            // We should only do this if we are supposed to be showing the dialog
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                // An empty or null title shows track_has_no_title.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Track artist
                View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, rule and text only when its string is non-empty
                // and hides all three otherwise; album, year, Shoutcast and description repeat
                // this pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (trackArtistHeading != null)
                        trackArtistHeading.setVisibility(View.VISIBLE);
                    if (trackArtistLine != null)
                        trackArtistLine.setVisibility(View.VISIBLE);
                    if (trackArtist != null)
                    {
                        trackArtist.setText(trackInfoArtist);
                        trackArtist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackArtistHeading != null)
                        trackArtistHeading.setVisibility(View.GONE);
                    if (trackArtistLine != null)
                        trackArtistLine.setVisibility(View.GONE);
                    if (trackArtist != null)
                        trackArtist.setVisibility(View.GONE);
                }

                // Album
                View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (trackAlbumHeading != null)
                        trackAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackAlbumLine != null)
                        trackAlbumLine.setVisibility(View.VISIBLE);
                    if (trackAlbum != null)
                    {
                        trackAlbum.setText(trackInfoAlbum);
                        trackAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackAlbumHeading != null)
                        trackAlbumHeading.setVisibility(View.GONE);
                    if (trackAlbumLine != null)
                        trackAlbumLine.setVisibility(View.GONE);
                    if (trackAlbum != null)
                        trackAlbum.setVisibility(View.GONE);
                }

                // Year
                View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (trackYearHeading != null)
                        trackYearHeading.setVisibility(View.VISIBLE);
                    if (trackYearLine != null)
                        trackYearLine.setVisibility(View.VISIBLE);
                    if (trackYear != null)
                    {
                        trackYear.setText(trackInfoYear);
                        trackYear.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackYearHeading != null)
                        trackYearHeading.setVisibility(View.GONE);
                    if (trackYearLine != null)
                        trackYearLine.setVisibility(View.GONE);
                    if (trackYear != null)
                        trackYear.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the correct Y position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs on a later message, after the new text
                        // has been set in the view.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // If we are getting track info, start the task that will fetch it
            final AudioItem audioItem = pendingItem;
            // A live source fetches stream info unless isNewHtml rejects its URI, in which case
            // the dialog switches to empty info at once. An asset item reads metadata from the
            // asset file, and any other item reads from its URI.
            if (audioItem != null)
            {
                // If this is a streaming audio item:
                if (audioItem.source.isLive())
                {
                    // Only fetch the stream info if the path is not a known bad one
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        // The stream task is kept in pendingTask so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        AudioCallbacks streamTask = new AudioCallbacks(new Audio370020LoadListener(this, audioItem));
                        pendingTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }

                    // Called on the main thread here; onTrackInfoFetched still posts the dialog
                    // swap to handler.
                    onTrackInfoFetched(audioItem, TrackData.empty());
                    return;
                }

                pendingItem = audioItem;
                TrackInfoListener listener = new Audio370020TrackInfoListener(this, audioItem);

                // If the track is an asset, create a task that reads from the asset file
                if (audioItem.isAsset())
                {
                    AssetMetadataLoadTask assetTask = new AssetMetadataLoadTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        // Get the file path and subfolder name, if there is any
                        String filePath = audioItem.uri;
                        // Example: folder "songs" and URI "a.mp3" open "songs/a.mp3"; a null or
                        // empty folder opens the URI unchanged.
                        String folderName = playlist.folder;
                        if ((folderName != null) && (!"".equals(folderName)))
                            filePath = folderName + "/" + filePath;

                        // Read the metadata
                        assetTask.execute(getAssets().openFd(filePath));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // If we couldn't read the metadata, show what we can
                        pendingTask = null;
                        // When the asset cannot be opened the lookup is cleared and a runnable for
                        // the item is posted to handler instead.
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio370020PlayRunnable(this, audioItem));
                        }
                    }
                    return;
                }

                // Otherwise it is a URL or file reference, so use the URL reader
                MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                // The task is stored before execute so it can be cancelled while running.
                pendingTask = metadataTask;
                metadataTask.execute(audioItem.uri);
                return;
            }

            // Otherwise, we have nothing to look up. Remove the dialog and say so.
            if (handler != null)
            {
                // With no pending item there is nothing to look up, so a runnable is posted to
                // handler instead.
                handler.post(new Audio370020ToastRunnable(this));
            }
        }
    }

    /**
     * Marks the radio item for the current shuffle and repeat modes each time the menu is about to
     * show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current item in the shuffle mode menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Check the current item in the repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // ONE_TRACK and ALL_TRACKS check their own items; any other mode keeps the
                // repeat-off item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
