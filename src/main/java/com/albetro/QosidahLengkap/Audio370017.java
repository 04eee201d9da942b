/*
 * Shows a list of audio tracks, plays them through a bound playback service, and mirrors that
 * service's state in a control bar with a seek bar, time labels, a title, play and pause buttons,
 * and shuffle and repeat indicators. The playlist is either built at once from resource arrays, or
 * loaded or expanded by a separate playlist manager service that answers with local broadcasts.
 * The activity and both services share one Playlist object, handed over through setPlaylist and
 * through the manager's static current-playlist slot. Bindings and the three broadcast receivers
 * are set up in onStart and torn down in onStop, and each cache-service connection runs a
 * background task that reconciles each row's cache status. Context-menu actions lead to the
 * track-info dialogs, to downloads through the cache service, and to ringtone setting after the
 * needed permissions are granted.
 */
package com.albetro.QosidahLengkap;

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
 * Acts as click listener for the control-bar buttons, and as track-click listener and context-menu
 * creator for the PlaylistAdapter built in refreshList, which passes this activity for both roles.
 */
public class Audio370017 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean sEnabled = true;
    /**
     * One static checker is shared by every instance; isParentReachable asks it about this
     * activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set true when the system retains a non-configuration instance, and reset to false on each
     * pause.
     */
    private boolean retainingInstance;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. In that case onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh menu item. It is set in onCreate and
     * survives a restart through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the next service connection or list refresh starts track 0, and then the flag is
     * cleared.
     */
    private boolean autoPlayPending;

    /**
     * serviceBound is set only in onServiceConnected. serviceBinding is set as soon as bindService
     * is called, so onStart and playTrack do not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs whenever the playback service connects. It takes the service object out of the binder,
     * shares one playlist with the service, and then performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a reference whose get() may return null. Every
            // later use in this method therefore checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // A service left paused on this playlist makes the time label blink at once, without
            // waiting for a state broadcast.
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            if(playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the one shown here.
                    if(playlist.sameAs(servicePlaylist)) {
                        // Both sides now hold the same Playlist instance, so index and state
                        // changes made by the service show up in the list rows. The adapter is
                        // pointed at that instance as well.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist or an empty one, so this activity's playlist
                    // becomes the service's playlist. Auto-play is turned off so the handover
                    // alone starts nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launching intent. It is reset to -1 after one use,
                // so a later reconnect does not start the same track again.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat indicators are drawn from the saved preferences. This happens
            // even when the playlist or the service is missing.
            updateRepeatIndicatorAndShuffle();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The cache service first saves its cache, then queues a load of this activity's own cache
     * file. After that a new sync task reconciles the statuses of the playlist items; it does
     * nothing while playlist is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.saveCache(audio_cache_data_file);
            audioCacheService.requestLoad("Audio370017_cache.dat");

            syncTask = new PlaylistCacheSyncTask();
            syncTask.activity = Audio370017.this;
            syncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The flag is dropped, but audioCacheService keeps its reference, so cachedFileExists
            // and the menu actions can still reach it.
            playlistCache = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * These five flags gate the ringtone, notification, alarm and share context-menu entries and
     * the toolbar share action. Each flag is also checked again when its entry is selected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private MenuItem refreshItem;

    /**
     * The track-info fields are filled by onTrackInfoFetched or restored in onCreate, and read by
     * onPrepareDialog when the info dialog is shown. An empty or null field hides its section.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The task currently fetching track info. It is cancelled in onDestroy and when the progress
     * dialog is cancelled, and set to null once a result arrives.
     */
    AsyncTaskHandle asyncHandle;

    /**
     * Compared by isNewHtml against a live item's URI and kept across restarts in the saved
     * instance state. It is volatile because fetch callbacks may run on other threads.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched. It is parcelled into the saved state, so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingItem;

    /**
     * Stays -1 until onCreate resolves the app's resource; it is used to build the fallback share
     * text.
     */
    int appResource = -1;

    /**
     * These request codes serve three purposes: they are the permission request codes, they are
     * the values kept in pendingRingtoneType, and they are the switch keys in prepareRingtone and
     * onRequestPermissionsResult.
     */
    private static final int PICK_RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
    private static final int PICK_NOTIFICATION_PERMISSIONS_REQUEST_CODE = 2;
    private static final int PICK_ALARM_PERMISSIONS_REQUEST_CODE = 3;

    /**
     * Matched in onActivityResult when the system write-settings screen returns.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * For every context-menu item, the group id selects the action in onContextItemSelected and
     * the item id carries the track position.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_ITEM_GROUP = 12;
    private static final int MENU_DELETE_ITEM_GROUP = 13;
    private static final int MENU_PLAY_TRACK_GROUP = 14;
    private static final int MENU_PLAY_ITEM_GROUP = 15;
    private static final int MENU_PAUSE_CONTROL_GROUP = 16;
    private static final int MENU_STOP_CONTROL_GROUP = 17;
    private static final int MENU_RESET_CONTROL_GROUP = 18;
    private static final int MENU_DELETE_AND_RELOAD_GROUP = 19;

    /**
     * A value of -1 means no ringtone action is pending. Both values are kept while the user
     * answers a permission prompt or the write-settings screen, and cleared on every way out of
     * those flows.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids for the legacy managed dialogs, used by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int AUDIO_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Passed to the cache service's saveCache when it connects.
     */
    private static final String audio_cache_data_file = "audio_cache.dat";

    /**
     * The file name that the playlist manager uses for loading and saving this activity's
     * playlist.
     */
    private static final String audio_playlist_data_file = "Audio370017_playlist.json";

    // Toolbar color is used for the music controls background.
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. The code compares it with the no_track string to
     * decide whether a new title may replace it, and it is saved across restarts.
     */
    private String statusText;

    private Playlist playlist;
    private PlaylistCache playlistCache;

    /**
     * The track index asked for by the launching intent, or -1 for none.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Placeholder colours used until applyColors replaces them from the toolbar theme or the
     * toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Created with the activity, so its runnables run on the main thread. Fetch results and
     * fallbacks are posted through it so they can touch views.
     */
    private final Handler handler = new Handler();

    private boolean titleBlinkVisible = false;

    /**
     * Each run flips the current-time label between visible and invisible, which marks paused
     * playback. stopBlink halts the handler and leaves the label visible.
     */
    private BlinkRunnableHandler blinkHandler = new BlinkRunnableHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Pushes the service position into the seek bar and the current-time label, then reposts
     * itself after 1000 ms only while the service is playing. After a pause or stop the loop ends
     * until updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null)
                return;

            if(seekBar == null)
                return;

            // A position of -1 means the service has none, so the label shows 0:00.
            int pos = audioService.getPosition();
            if(pos != -1) {
                seekBar.setProgress(pos);

                String time = TimeFormatter.format(pos);
                setCurrentTime(time);
            } else {
                seekBar.setProgress(pos);

                String time = "0:00";
                setCurrentTime(time);
            }

            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Refreshed from the podcast preferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of stacking
     * several toasts.
     */
    private Toast toast = null;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Applies playback broadcasts from the audio service to the control bar. Every broadcast is
     * ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingPlaylist())
                return;

            if("com.albetro.QosidahLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.albetro.QosidahLengkap.extra.STATE");

                intent.getIntExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown name, so the service must send the exact
                // name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state) {
                    // The seek bar is looked up again because onStop clears the cached field. The
                    // title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The buttons switch to the playing look as soon as a track starts preparing,
                    // before any audio is heard. Progress restarts from zero.
                    case Preparing:
                        if(audioService != null) {
                        	setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // updatePlayerUi reads the new duration and position and starts the progress
                    // loop again.
                    case Playing:
                    	updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // The play button comes back and the time label starts blinking until the next
                    // state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkHandler != null)
                            blinkHandler.start();
                        break;

                    default:
                        break;
                }

                // Rows show each track's play status, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if(rva != null)
                    rva.notifyDataSetChanged();
            } else if("com.albetro.QosidahLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.albetro.QosidahLengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("com.albetro.QosidahLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and the title already shows something other than no_track.
                // For example, after a stop, a title of "Track A" turns into "" rather than
                // showing the new text.
                String text = intent.getStringExtra("com.albetro.QosidahLengkap.extra.NOW_PLAYING_TEXT");

                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                // Use Now Playing Text as the track title
                setTrackTitle(text);
            } else if("com.albetro.QosidahLengkap.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.albetro.QosidahLengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.albetro.QosidahLengkap.extra.ERROR_MESSAGE");

                if(errorMessage != null) {
                    setTrackTitle(errorMessage); // Use error message as the track title
                }
            }
        }
    }
    
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.albetro.QosidahLengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }// SetRingtoneReceiver

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies the playlist manager's results to this activity. It picks up loaded or expanded
     * playlists and starts an expansion when no saved playlist could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatedIndex stays true only when the service is bound and either has no
                // playlist or has the same one. For example, if the service is playing a different
                // playlist, it is false and the new list is not pushed into the service here.
                boolean updatedIndex = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    updatedIndex = false;
                }

                // The modes are read from preferences before the playlist is replaced. The loaded
                // playlist then takes the user's current shuffle and repeat choices, not whatever
                // modes were stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // Get the loaded playlist from the playlist manager
                Playlist loadedPlaylist = Audio370017_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the saved modes on the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;

                    // Keeps the service's current track aligned with the new instance, then
                    // refreshes the list and indicators and writes the merged modes back through
                    // the manager.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateRepeatIndicatorAndShuffle();

                    savePlaylist();

                    if(updatedIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            } else if("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatedIndex = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    updatedIndex = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // Get the expanded playlist from the playlist manager
                Playlist newPlaylist = Audio370017_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateRepeatIndicatorAndShuffle();

                    if(updatedIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnim();
            } else if("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise. Only an expansion error changes the UI: it stops the spinner.
                String status = intent.getStringExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnim();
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

    // Hands the given playlist to the audio service, keeping the current track position where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();

                // The lists differ in content, so the new list's current index is set to wherever
                // the service's current track now sits. That happens only when the two lists are
                // the same one by sameAs.
                if(!servicePlaylist.equalsPlaylist(playlist)) {
                    if(!servicePlaylist.sameAs(newPlaylist))
                        return;

                    // Example: the service is on index 3, and in the new list that track sits at
                    // index 5. indexOf then returns 5. If the item cannot be found, a match by URI
                    // is tried. An index that is still -1 fails isValidIndex, and the current
                    // index is left alone.
                    int startIndex = servicePlaylist.getCurrentIndex();
                    if (startIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(startIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            startIndex = newPlaylist.indexOf(currentItem);
                            if (startIndex == -1)
                                startIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            startIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(startIndex))
                        newPlaylist.setCurrentIndex(startIndex);
                }

                // The new list takes over the service's playback state, so savePosition and the
                // rows report it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // ASYNCHRONOUS TASKS ---------------------------------------------------------------------------

    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio370017 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {

            boolean refreshAdapter = false;

            // Fields of the activity are read from the background thread. The loop checks
            // isCancelled on each item so that onStop can end it early.
            Playlist playlist = activity.playlist;

            if(playlist != null) {
                if(activity.audioCacheService != null) {

                    // Both network settings are read once per run and apply to every item.
                    boolean wifiOnly = NetworkUtil.isWifiOnly();
                    boolean autoCache = NetworkUtil.isCacheEnabled();

                    if(activity.audioService != null) {
                        // The audio service is bound.

                        boolean isPlayingPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());

                        // When another playlist is playing, AudioItem.empty() stands in for the
                        // current item, and isPlayingPlaylist also guards every status update
                        // below.
                        AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                        int n = activity.playlist.size();
                        for (int i = 0; i < n && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if(item != null) {
                                String uri = item.uri;

                                boolean playingItem = item.isSameTrack(currentItem);

                                if(activity.audioCacheService.isDownloaded(uri)) {

                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                    // A pinned item keeps its pin only when wifiOnly is set and
                                    // its file is still on disk. When wifiOnly is false,
                                    // downloaded stays false and the item is unpinned.
                                    if(cacheItem.pinned) {
                                        boolean downloaded = false;
                                        if(wifiOnly)
                                            downloaded = activity.cachedFileExists(cacheItem.fileName);

                                        if (!downloaded) {
                                            // Unpin the cache item since it's no longer downloaded.
                                            activity.audioCacheService.setPinned(uri, false);

                                            refreshAdapter = true;
                                        }

                                    } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {

                                        boolean downloaded = false;
                                        if(wifiOnly)
                                            downloaded = activity.cachedFileExists(cacheItem.fileName);

                                        if (downloaded) {
                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }

                                        refreshAdapter = true;
                                    }

                                    CacheItem.Status status = cacheItem.status;

                                    // With auto-cache on, queued items start downloading, but only
                                    // when they are playable and not live. Rows marked PLAYING or
                                    // STREAMING that are not the service's current track are set
                                    // to STOPPED.
                                    if (autoCache && status == CacheItem.Status.QUEUED) {
                                        if (item.isPlayable() && !item.source.isLive()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                        if (!isPlayingPlaylist || !playingItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            refreshAdapter = true;
                                        }
                                    }
                                }

                                // Update status of item.
                                if(isPlayingPlaylist && playingItem) {
                                    if(activity.audioService.isPlaying()) {
                                        CacheItem.Status newStatus = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                        activity.audioCacheService.setStatus(uri, newStatus);
                                        refreshAdapter = true;
                                    } else if(activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                        refreshAdapter = true;
                                    }
                                }

                            }
                        }

                    } else {
                        // The audio service is not bound
                        int n = activity.playlist.size();
                        for (int i = 0; i < n && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if(item != null) {
                                String uri = item.uri;

                                if(activity.audioCacheService.isDownloaded(uri)) {

                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                    if (cacheItem.pinned) {
                                        boolean downloaded = false;
                                        if(wifiOnly)
                                            downloaded = activity.cachedFileExists(cacheItem.fileName);

                                        if (!downloaded) {
                                            // Unpin the cache item since it's no longer downloaded.
                                            activity.audioCacheService.setPinned(uri, false);

                                            refreshAdapter = true;
                                        }
                                    } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {

                                        boolean downloaded = false;
                                        if(wifiOnly)
                                            downloaded = activity.cachedFileExists(cacheItem.fileName);

                                        if(downloaded) {
                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        refreshAdapter = true;
                                    }
                                }
                            }

                        }
                    }

                }

            }

            return new Boolean (refreshAdapter);
        }

        @Override
        protected final void onPostExecute(final Boolean refresh) {
            if(!isCancelled()) {
                if(refresh && activity.recyclerView != null) {
                    RecyclerView.Adapter rva = activity.recyclerView.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                }

            }
        }

        @Override
        protected final void onCancelled() {

        }
    }


    /**
     * Created on each cache-service connection and cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask syncTask;
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Returns false for a null or empty name and when no cache service is connected. Otherwise it
     * checks the file at the path the service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    // True if the given value differs from the last bad html.
    private boolean isNewHtml(String html) {
        // A null value is never new. For a live item with a null URI, the progress dialog
        // therefore shows empty track data without starting a fetch.
        if(html == null || html.equals(lastBadHtml))
            return false;
        else
            return true;
    }

    /**
     * May be called from a fetch task's callback, so the view work is posted to the main-thread
     * handler. The handle and pending item are cleared first, so cancelling the progress dialog no
     * longer cancels a finished task.
     */
    void onTrackInfoFetched(final AudioItem audioItem, final TrackData trackData) {
        asyncHandle = null;
        pendingItem = null;

        if(handler != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog rather than only dismissing it means it is
                    // recreated, and a fetch started again, the next time it is shown.
                    removeDialog(PROGRESS_DIALOG);

                    // The empty marker is compared by identity with TrackData.empty().
                    if(trackData != null && trackData != TrackData.empty()) {
                    	String sep = System.getProperty("line.separator");
                    	
                    	// A non-empty stream title is appended after two line separators. For
                    	// example, item "A" with stream title "B" gives "A", a blank line, then
                    	// "B".
                    	trackInfoTitle = trackData.getStreamTitle().length() > 0 ? audioItem.title + sep + sep + trackData.getStreamTitle() : audioItem.title;
                    	
                    	// Builds five lines from the stream data: online or offline, current and
                    	// unique listeners, peak listeners, maximum listeners, and bitrate.
                    	trackInfoShoutcast = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + 
                    				getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + sep + 
                    				getString(R.string.metadata_peak_listeners, trackData.peakListeners) + sep + 
                    				getString(R.string.metadata_max_listeners, trackData.maxListeners) + sep + 
                    				getString(R.string.metadata_bitrate, trackData.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the info dialog the first time and runs onPrepareDialog
                    // on every showing, and that is where these fields reach the views.
                    showDialog(AUDIO_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // The fetch has finished, so the handle and pending item are cleared.
    void clearTrackInfo() {
        asyncHandle = null;
        pendingItem = null;
    }

    // onPrepareDialog fills the info dialog from the fields; here its scroll starts at the top.
    void fillTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Nothing to do here: showDialog(AUDIO_INFO_DIALOG) runs onPrepareDialog, which sets the views.
    void refreshTrackInfoViews() {
    }

    /**
     * Builds share text as the title followed by artist, album and year in brackets, leaving out
     * empty parts. Remote items have their URI appended, and a blank title falls back to the URI.
     * For example, title "A", no artist, album "B" and year "C" give "A (B, C)". The result is
     * always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                if (hasArtist || hasAlbum || hasYear) {
                    String metaData = title + " (";
                    if (hasArtist) {
                        metaData += artist;
                        if (hasAlbum) {
                            metaData += ", ";
                            metaData += album;
                        }
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metaData += album;
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasYear) {
                        metaData += year;
                    }
                    metaData += ")";

                    title = metaData;
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * A fetch still running is cancelled so its result cannot arrive after the activity is gone.
     * The service was already unbound in onStop, and only the reference is dropped here.
     */
    @Override
    protected void onDestroy() {
        if(asyncHandle != null) {
            asyncHandle.cancel(true);
            asyncHandle = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The label is looked up once and then cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String text) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up on every call because onStop nulls it. When the service is playing
     * this playlist, the method loads duration, position, title and buttons and starts the
     * progress loop. Otherwise it resets the controls to the no-track state.
     */
    private void updatePlayerUi() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
            	seekBar.setEnabled(true);

            	if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's track title is shown only when nothing better is present: no
                    // title view yet, no text, or the no_track text. A now-playing text already in
                    // place is not replaced.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Position and duration are each -1 when unknown and are then shown as 0:00.
                    // For example, a position of 65000 is formatted by TimeFormatter, while -1
                    // sets the progress to 0.
                    int time = audioService.getPosition();
                    String timeString = "0:00";

                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeString = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);

                    time = audioService.getDuration();
                    timeString = "0:00";
                    if(time != -1)
                        timeString = TimeFormatter.format(time);
                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call. Only drags by the user seek, and
                // only while the service is playing this playlist. The label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
            	// In this branch the seek bar is disabled, so the user cannot seek a playlist the
            	// service is not playing.
            	seekBar.setEnabled(false);
            	seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if(rva != null)
                    rva.notifyDataSetChanged();
            }
        }
    }

    // True when the audio service is playing the playlist shown here.
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
	}
    
    /**
     * Pause shows only while playing this activity's playlist, and play shows otherwise. Exactly
     * one of the two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isPlayingPlaylist()) ? true : false;
        
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    private void updateRepeatIndicatorAndShuffle() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * This preferences file holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.albetro.QosidahLengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle setting is stored under the key PLAYLIST_MODE.
     */
    private final static String SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * The stored name wins and defaults to OFF. valueOf throws on an unknown stored name and never
     * returns null, so the fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode, with SEQUENTIAL as the default and the fallback.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString(SHUFFLE_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if(playlistMode == null) {
            if(playlist != null)
                playlistMode = playlist.mode;
            else if(audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state and current index. refreshList scrolls back to that row.
     */
    private void savePosition() {
        if(layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }

        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge travels as
     * milliseconds and limits how old a saved playlist it will accept.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.action.LOAD", null, this, Audio370017_PlaylistManager.class);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME", audio_playlist_data_file);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setTotalTime(String text) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no view is found, so later checks and the saved state still
     * see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Before Android 6.0 there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone option is not hidden on
     * that basis.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, index valid, item
     * not live, and either a phone present or the type not a phone ringtone. Each failure shows
     * its own toast. If all pass, SetRingtoneService receives the item, the folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if(playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if(audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if(hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.albetro.QosidahLengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.albetro.QosidahLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request and, if storage permission is missing, asks for it, first showing the
     * rationale dialog when the platform advises it. The answer arrives in
     * onRequestPermissionsResult under the same code. With permission granted, the ringtone is set
     * at once and the pending values are cleared.
     */
    private void prepareRingtone(final int requestCode, final int index) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType equals requestCode here, so the grant
                                // arrives under one of the three ringtone codes.
                                ActivityCompat.requestPermissions(Audio370017.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        switch(requestCode) {
            case PICK_RINGTONE_PERMISSIONS_REQUEST_CODE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PICK_NOTIFICATION_PERMISSIONS_REQUEST_CODE:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PICK_ALARM_PERMISSIONS_REQUEST_CODE:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Remembers the request and offers the system write-settings screen. onActivityResult checks
     * again and resumes with prepareRingtone using the saved values. Declining or cancelling
     * clears them.
     */
    private void prepareWriteSettings(final int requestCode, final int index) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.albetro.QosidahLengkap"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Puts a playlist carrying the cache name and the current modes into the manager's shared slot
     * before starting the service. The manager then expands it from the four resource arrays,
     * saves it afterwards, and reports through PLAYLIST_EXPANDED or ERROR, while the refresh
     * spinner runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370017_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheName = "Audio370017/playlist_837238_633959_370017";
        builder.expandType = Playlist.ExpandType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Playlist playlist = builder.build();
        Audio370017_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370017_track_files);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370017_track_titles);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370017_track_descriptions);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370017_track_types);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME", audio_playlist_data_file);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnim();
    }

    /**
     * If the menu has not been built yet, the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnim() {
        boolean needToStart = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needToStart = false;
        }

        startProgressWhenReady = needToStart;
    }

    private void stopRefreshAnim() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing until the time label has been looked up. Otherwise it leaves the label visible,
     * whatever phase the blink was in.
     */
    private void stopBlink() {
        if(blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
     * the saved scroll row and performs any pending auto-play.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370017));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or is paused on another
                // playlist, because && binds tighter than ||. For example, a service paused on
                // this playlist is left alone, yet the requested track is still cleared.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With no pending auto-play the method returns here, before autoPlayPending is
                // touched.
                if(!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if(index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, so the index changes even when the adapter has no
     * item or the service is not bound yet.
     */
    private void playTrack(int index) {
    	Playlist pl = playlist;
        if(pl != null)
            pl.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
        if(rva != null)
            item = rva.getItem(index);

        if (item == null || audioService == null) 
        	return;

        // The service takes this playlist before the play intent arrives with the chosen index.
        audioService.setPlaylist(pl);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes the next setTrackTitle look it up again. An unbound
        // activity binds with the same play intent; otherwise the controls are refreshed right
        // away.
        titleView = null; 
        if (!serviceBound) {
        	serviceBinding = true;
        	bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
        	updatePlayerUi();
        }
    }

    /**
     * The item id is the track position, and -1 goes straight to the superclass. Groups that break
     * without acting still fall through to return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if(id == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for pendingItem.
            case MENU_TRACK_INFO_GROUP:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            // The write-settings permission is checked before the storage permission, so both
            // prompts can appear one after the other for a single request.
            case MENU_RINGTONE_GROUP:
                if(showRingtoneMenu) {
                    if (canWriteSettings()) {
                        prepareRingtone(PICK_RINGTONE_PERMISSIONS_REQUEST_CODE, id);
                    } else {
                        prepareWriteSettings(PICK_RINGTONE_PERMISSIONS_REQUEST_CODE, id);
                    }
                    return true;
                }
                break;
            case MENU_NOTIFICATION_GROUP:
                if(showNotificationMenu) {
                    if (canWriteSettings()) {
                        prepareRingtone(PICK_NOTIFICATION_PERMISSIONS_REQUEST_CODE, id);
                    } else {
                        prepareWriteSettings(PICK_NOTIFICATION_PERMISSIONS_REQUEST_CODE, id);
                    }
                    return true;
                }
                break;
            case MENU_ALARM_GROUP:
                if(showAlarmMenu) {
                    if (canWriteSettings()) {
                        prepareRingtone(PICK_ALARM_PERMISSIONS_REQUEST_CODE, id);
                    } else {
                        prepareWriteSettings(PICK_ALARM_PERMISSIONS_REQUEST_CODE, id);
                    }
                    return true;
                }
                break;
            // The share text falls back to the app name only when getNowPlayingText returns an
            // empty string. A missing item or playlist shows a toast and starts nothing.
            case MENU_SHARE_GROUP:
                if(showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if(text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getName(this, appResource));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Queues a download that starts playback when it finishes. Live and unplayable items
            // are skipped.
            case MENU_DOWNLOAD_AND_PLAY_GROUP:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                    	boolean valid = audioItem.isPlayable() && !audioItem.source.isLive();

                    	if(valid) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Otherwise, intents that differ only in their extras would resolve to
                            // the same PendingIntent.
                            int requestCode = IdGenerator.next();

                            String title = audioItem.title;
                            
                            // The play intent names this playlist and the manager's action prefix,
                            // and carries a pending load intent, so the service can reload the
                            // saved playlist when the download completes.
                            Intent playIntent = new Intent("com.albetro.QosidahLengkap.audio.action.PLAY", null, Audio370017.this, AudioService.class);
                            playIntent.putExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            	playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio370017_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.albetro.QosidahLengkap.extra.TITLE", title);

                            Intent loadIntent = Audio370017_PlaylistManager.createLoadIntent(this, audio_playlist_data_file);
                            playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // The play intent is handed over as a pending intent so playback can start once the download completes.
                            PendingIntent pendingIntent = PendingIntent.getService(Audio370017.this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly. Without it, a
                                // DOWNLOAD intent with the auto-play pending intent starts the
                                // service instead.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.albetro.QosidahLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", true);
                                    intent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(Audio370017.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                
                break;
            // Downloads without playing, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case MENU_DOWNLOAD_ITEM_GROUP:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                    	boolean valid = audioItem.isPlayable() && !audioItem.source.isLive();

                    	if(valid) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.albetro.QosidahLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                
                break;
            // Cancelling a download needs the bound cache service. Without it the case falls
            // through and the method still returns true.
            case MENU_DELETE_ITEM_GROUP:
                if(playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent to the cache service.
            case MENU_DELETE_AND_RELOAD_GROUP:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.albetro.QosidahLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case MENU_PLAY_TRACK_GROUP:
            case MENU_PLAY_ITEM_GROUP:
                
            	// Play track in list.
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and isAvailable accepts
            // the index.
            case MENU_PAUSE_CONTROL_GROUP:
                if(audioService != null && playlist != null ) {
                    
                	boolean playingPlaylist = playlist.sameAs(audioService.getPlaylist()) && playlist.isAvailable(id);

                	if(playingPlaylist) {
	                	audioService.startIndex = 0;
	                    audioService.setAutoPlay(false);
	
	                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                    startService(intent);
	                    
                        return true;
                	}
                }
                
                break;
            case MENU_STOP_CONTROL_GROUP:
                if(audioService != null && playlist != null ) {
                    
                	boolean playingPlaylist = playlist.sameAs(audioService.getPlaylist()) && playlist.isAvailable(id);

                	if(playingPlaylist) {
	                	audioService.startIndex = 0;
	                    audioService.setAutoPlay(false);
	
	                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(intent);
	                    
                        return true;
                	}
                }
                
                break;
            // When the service holds this playlist, the track is seeked to zero. In either branch
            // the cache service's saved position for that URI is reset, and the rows are redrawn
            // to show it.
            case MENU_RESET_CONTROL_GROUP:
                if(audioService != null && playlist != null) {
                    
                	boolean playingPlaylist = playlist.sameAs(audioService.getPlaylist()) && playlist.isAvailable(id);
	                boolean restartProgress = false;

                	if(playingPlaylist) {
	                	audioService.startIndex = 0;
	                    audioService.setAutoPlay(false);
	                    audioService.seekTo(0);

	                    if(audioCacheService != null) {
	                        audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
	                    }

	                    restartProgress = true;
                	} else if(audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        restartProgress = true;
                	}

	                if(restartProgress) {
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if(rva != null) {
	        			    rva.notifyDataSetChanged();
	
	                        return true;
                        }
	                }
                }
                
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The info dialog fills five sections from the track-info fields. Each heading, divider and
     * text is hidden when its field is empty, and an empty title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case AUDIO_INFO_DIALOG:
                if(showingTrackInfo && trackInfoView != null) {

                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(scText != null)
                            scText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted because the new text has not been laid out yet.
                            // A saved offset applied at once would be lost.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for pendingItem. Live items use AudioCallbacks on their URI, assets
            // use AssetMetadataLoadTask on a file descriptor, and other items use MetadataLoadTask
            // on the URI. Without a pending item, a toast runnable is posted instead.
            case PROGRESS_DIALOG:
                AudioItem audioItem = pendingItem;
                if(audioItem != null) {
                    if(audioItem.source.isLive()) {
                        if(isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            AudioCallbacks task = new AudioCallbacks(new AudioPlayerLoadListener(this, audioItem));
                            asyncHandle = task;
                            task.execute(audioItem.uri);
                        } else {
                            // A URI that isNewHtml rejects skips the network, and the dialog opens
                            // with empty stream data.
                            onTrackInfoFetched(audioItem, TrackData.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        AudioPlayerTrackInfoListener listener = new AudioPlayerTrackInfoListener(this, audioItem);
                        if(audioItem.isAsset()) {

                            AssetMetadataLoadTask task = new AssetMetadataLoadTask(listener);
                            asyncHandle = task;
                            try {
                                String path = audioItem.uri;

                                String folder = playlist.folder;
                                // A non-empty folder prefixes the asset path. For example, folder
                                // "a" and URI "b.mp3" give "a/b.mp3".
                                if(folder != null && !"".equals(folder))
                                    path = folder + "/" + path;

                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                asyncHandle = null;
                                pendingItem = null;
                                if(handler != null){
                                    handler.post(new AudioPlayerPlayRunnable(this, audioItem));
                                }
                            }
                        } else {
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            asyncHandle = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    if(handler != null){
                        handler.post(new AudioPlayerToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index. Prev and next go to the
     * service only when it is playing this playlist; otherwise they just move the local current
     * index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {

            int id = view.getId();

            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
            	boolean playingPlaylist = isPlayingPlaylist();
                if(playingPlaylist) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                	playlist.previous();

                    RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if(rva != null)
                        rva.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
            	boolean playingPlaylist = isPlayingPlaylist();
                if(playingPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                	playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if(rva != null)
                        rva.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if(playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator and stores
     * it. Getters read the stored value, so it wins over the playlist's own mode on the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ONE_TRACK gets its own icon. ALL_TRACKS shares the plain repeat icon with OFF, and only the
     * active colour tells them apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int color = inactiveColor;

            switch(repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the local list when shuffle is chosen. The service's list is shuffled separately
     * only when it does not match the local one, or when there is no local list. The choice is
     * then stored and shown.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if(playlist != null) {
            playlist.mode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.mode = playlistMode;
            if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if(playlist != null) {
                    if(!servicePlaylist.matches(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(SHUFFLE_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The SHUFFLE case keeps the current icon and changes only its colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int color = inactiveColor;

            switch(playlistMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the active colour comes from the toolbar theme's primary colour, and
     * the inactive colour is always derived from the active one. Transport buttons and text get
     * the active colour; the shuffle and repeat indicators start inactive.
     */
    private void applyColors(int newColor) {
        if(newColor == -1) {
            int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if(theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else
            activeColor = newColor;

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if(theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(activeColor);
    }

    // Used to complete and display the menu screen
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce an empty menu. The ringtone entry appears only on devices with
        // a phone.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem entity = playlist.getItem(position);

            if(entity != null) {
                menu.setHeaderTitle(entity.title);
                menu.add(MENU_TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(showRingtoneMenu && hasPhone())
                menu.add(MENU_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if(showNotificationMenu)
                menu.add(MENU_NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(showAlarmMenu)
                menu.add(MENU_ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if(showShareMenu)
                menu.add(MENU_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Each ringtone code sets the pending track's sound only when the first result is a grant, and
     * an empty result counts as a refusal. The pending values are cleared for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PICK_RINGTONE_PERMISSIONS_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PICK_NOTIFICATION_PERMISSIONS_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PICK_ALARM_PERMISSIONS_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the settings screen, the ringtone flow resumes only if writing is now
        // allowed and both pending values are still set.
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if(canWriteSettings()) {
                if(pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    prepareRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A background of -1 leaves the control bar's background unchanged, and the text colour goes
     * to applyColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int newTextColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(newTextColor);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /*
     * The onCreateOptionsMenu method is where menu items are populated
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the Options Menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when enabled, and removed from
        // the inflated menu otherwise.
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept so the expand animation can run on it; a request made before
        // the menu existed starts now.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
               startRefreshAnim();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause.
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // An expandable playlist is refreshed from the manager's last status: EXPANDED re-expands,
        // and SAVED loads a saved copy up to one day old, 86400000 ms.
        super.onRestart();

        if(playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio370017_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The info dialog's scroll offset is read from the live view, so a recreated dialog
        // reopens at the same place.
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the control bar and wires its buttons, sets up the list, and restores the
     * track-info and menu state. It then reads the auto-play request and obtains the playlist,
     * either through the playlist manager or straight from resources, and finally applies the
     * volume stream, banner, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370017_activity_title);

        // An inflated id of View.NO_ID keeps whatever id the layout's root declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)  {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden, and the later lookups then find no buttons.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        	playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        // The layout must contain this list, because it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    	if(appResource == -1) {
            appResource = AppInfo.getResource(this);
        }

        // Set when track info was being shown or fetched before the restart.
        boolean restoringTrackInfo;
        // A pending fetch also counts as restoring track info, even when the dialog was not
        // showing.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
        	showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if(pendingItem != null) {
            	restoringTrackInfo = true;
            }

	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
	       	// -1 means the intent asks for no track; refreshList or the service connection
	       	// consumes any other value.
	       	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
       		intent.getBooleanExtra("fromNotification", false);
    	}

    	autoPlayPending = false;
   	    // Unless the manager is loading or expanding, expandable lists are loaded or rebuilt
   	    // through the manager; other lists are built from resources at once and shown.
   	    if(!Audio370017_PlaylistManager.isLoadingOrExpanding(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio370017_track_types, R.array.Audio370017_track_files);
	    	if(playlistExpandable) {

	        	// First setup the expanding playlist animation.
	        	needRefreshAction = true;

	            // A fresh start accepts a saved playlist up to one day old, 86400000 ms. While
	            // track info is being shown or restored, 0 is passed instead.
	            long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
	
	            // Try to load the playlist, if we can't find it we will expand it.
                loadPlaylist(maxAge);
	        } else  {
	        	// A non-expandable playlist is built from the resource arrays and shown at once,
	        	// without the manager.
	        	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	            builder.cacheName = "Audio370017/playlist_837238_633959_370017";
	            builder = builder.withResources(this, R.array.Audio370017_track_files, R.array.Audio370017_track_titles, R.array.Audio370017_track_descriptions, R.array.Audio370017_track_types);
	            builder.expandType = Playlist.ExpandType.AUTOMATIC;
	            builder.playlistMode = getPlaylistMode();
	            builder.repeatMode = getRepeatMode();
	            builder.ownerName = getClass().getName();
	
	            playlist = builder.build();
	
	            refreshList();
	        }
        } else {
            // While the manager is loading or expanding, the flags are recomputed only on a fresh
            // start; after a restart they come from the saved state.
            if(savedInstanceState == null) {
                // Only a fresh start decides these flags here; after a restart they were already
                // restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio370017_track_types, R.array.Audio370017_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio370017_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }


        // Volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        applyColors(-1);
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Binds the playback service with a START action, unless it is bound or a bind is pending. It
     * also binds the cache service and registers the three local receivers, creating each only
     * when its field is null. The controls are then drawn from whatever the service state is.
     */
    @Override
    protected void onStart() {

    	super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags guard against binding twice. serviceBinding is cleared in onStop, which also
        // unbinds a binding still pending.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.albetro.QosidahLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.albetro.QosidahLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.albetro.QosidahLengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds, unregisters the receivers and drops the cached views that
     * updatePlayerUi and setTrackTitle look up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if(playlistExpandable && !Audio370017_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind that is still pending is also unbound, so a late connection does not arrive at a
        // stopped activity.
        if(serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnim();

        // The time label stops blinking; onServiceConnected starts it again while paused.
        stopBlink();
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE request starts, and the
     * manager writes it to the activity's playlist file.
     */
    private void savePlaylist() {

        // Save the latest state of the playlist.
        Intent intent = new Intent("com.albetro.QosidahLengkap.Audio370017.PlaylistManager.action.SAVE", null, this, Audio370017_PlaylistManager.class);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME", audio_playlist_data_file);
        Audio370017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if(subMenu != null) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                int id = (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * The onOptionsItemSelected method handles menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean valid = false;

        switch(id) {
            case R.id.goto_current_track:
                // Scrolls to the current track only while the service is playing this playlist and
                // the index is valid; otherwise a toast says there is no current track.
                if(isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                valid = true;
                break;
            case R.id.refresh:
            	savePosition();
				expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

            	valid = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            	valid = true;
                break;

            case R.id.share:
                String text = "";
                // With a track loaded in the service, the text is its title plus the URI for
                // remote items. Otherwise the playlist's current item is described. An empty
                // result falls back to the app name.
                if(audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getTrackTitle();
                    if(trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackText);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {

                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getName(this, appResource));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

            	valid = true;
                break;
            
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    valid = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    valid = true;
                }
                break;
    
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    valid = true;
                }
                break;
    
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            default:
                break;
        }
        
        if(!valid) {
            if(super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Closing it by OK or by cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case AUDIO_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels only a fetch that is still running, and
                // also removes the dialog so the next showing starts a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(asyncHandle != null) {
                            asyncHandle.cancel(true);
                            asyncHandle = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
	    }
	    return super.onCreateDialog(id);
	}

    private static final String AUDIO_TYPE = "Audio";
    private static final String EVENT_NAME_SUFFIX = "_event";

    /**
     * Builds the name from the lowercase type plus the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return AUDIO_TYPE.toLowerCase() + EVENT_NAME_SUFFIX;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370017_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities are listed in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

}
