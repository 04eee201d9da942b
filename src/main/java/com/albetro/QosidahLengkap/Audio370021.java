/*
 * Hosts an audio playlist screen that shows a playlist in a RecyclerView and drives a bound
 * AudioService by sending it intents for play, pause, stop, previous and next. onStart binds the
 * audio and cache services and registers three local receivers, and onStop undoes all of it;
 * service callbacks and broadcasts keep the seek bar, time labels, title and play/pause buttons in
 * step. Expandable playlists go through the playlist manager service, which loads, expands or
 * saves a JSON file and replies with broadcasts that PlaylistManagerReceiver handles. Shuffle and
 * repeat modes live in shared preferences and are pushed to both the local and the service
 * playlist. Row context menus offer ringtone setting behind permission checks, sharing, track-info
 * dialogs and cache actions, while CacheSyncTask reconciles cache records with files and playback
 * in the background.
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

public class Audio370021 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance through this static field; isParentReachable asks it
     * whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color from the last toolbar swatch that was not -1; it is painted onto the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a new service title may replace it,
     * and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Bound playback service, taken from the binder on connection and dropped only in onDestroy.
     * It stays set after onServiceDisconnected and onStop, so code that needs a live connection
     * also checks serviceBound.
     */
    private AudioService audioService;
    /**
     * Receiver for playback broadcasts; it is non-null exactly while registered with the
     * LocalBroadcastManager, which lets onStart and onStop register and unregister it once each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection; the context-menu cache actions fall back to intents sent
     * to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; every receiver here is registered through it, so only broadcasts sent
     * inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask statusTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Vertical scroll of the track info text, carried through instance state so a recreated dialog
     * opens where it was left; a new fetch resets it to 0.
     */
    int infoScrollY;
    /**
     * Texts for the sections of dialog 2. A null or empty value hides its section; applyTrackInfo
     * always empties artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It survives recreation under the
     * GettingTrackInfo key, and a restored value makes onCreate load the playlist file with a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when a result arrives.
     */
    AsyncTaskHandle pendingTask;
    /**
     * Live stream uri that is not fetched again; isDifferentFromLastHtml compares against it.
     * volatile makes a write from another thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe an expandable playlist, as Playlist.isExpandable
     * decides. Expandable playlists go through the playlist manager service and its JSON file, and
     * onRestart and onStop touch that file only when this is set.
     */
    private boolean expandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view is the progress indicator; it is null until the
     * menu is created and when needRefresh has removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is found.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved with the
     * instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be open; OK or cancel on that dialog clears it,
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
     */
    int appNameResId = -1;
    /**
     * Ringtone request carried across permission prompts: pendingType is the menu type 1, 2 or 3
     * and pendingPosition the playlist row. -1 in either means no request is waiting.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for indicators that are on; applyToolbarColor replaces this
     * starting value from the theme or the swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for indicators that are off, derived by applyToolbarColor from activeColor and the
     * toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested marks a bindService call whose connection may not have arrived yet, so onStart
     * does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu and share menu entries; each is checked both when the menu is
     * built and when an item is chosen.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;
    /**
     * Visibility the blink runnable applies next; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity, the main thread; fetch callbacks post
     * through it so dialogs are touched on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to play from the AutoPlayTrack launch extra, or -1. It is used once, by refreshAdapter
     * or onServiceConnected, whichever first sees both a playlist and a service, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect the UI is synced, the local and service playlists are reconciled and any
        // pending auto-play runs.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceReference can yield null, which the
            // null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it first reflects what
            // the service was doing at connection time.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Three cases: the service holds a non-empty list sameAs this one, so its object is
            // adopted and both share one current index; the service has no list or an empty one,
            // so it is handed this one; the service holds a different list, so nothing changes and
            // that playback continues.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack row wins over autoPlayPending; either is consumed here
                // so it plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators show the modes stored in preferences, which onCreate also gave the
            // playlist builder.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connect starts a fresh CacheSyncTask after the two cache file calls.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.saveCache("audio_cache.dat");
            cacheService.requestLoad("Audio370021_cache.dat");
            // The task reaches the activity through its activity field, which must be set before
            // execute because doInBackground reads it at once.
            statusTask = new CacheSyncTask();
            statusTask.activity = Audio370021.this;
            statusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCache = null;
        }
    };
    /**
     * Blink step for the current-time label while paused. Starting from blinkVisible false, the
     * first run hides the label and sets the flag, the next shows it and clears it; resetBlink
     * stops the cycle and leaves the label visible.
     */
    private BlinkRunnableHandler blinkHandler = new BlinkRunnableHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Seek bar updater. Each run shows the service position and posts itself again after 1000 ms
     * only while the service is playing, so pausing or stopping ends the chain after at most one
     * more run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // -1 from getPosition means no position is known, and the label then shows
                    // 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Swatch callback from the base activity. A background of -1 leaves the controls bar color as
     * it was; the text color, where -1 selects the theme's color, goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Builds the share text for an item. With a title, non-empty album, artist and year follow in
     * parentheses, comma separated and in that order: title T with album A and year Y gives "T (A,
     * Y)", year alone gives "T (Y)". A remote item then gets its uri after a space. Without a
     * title the uri alone is used, a null item gives empty text, and the result is always wrapped
     * in the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String withDetails;
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    String prefix = text + " (";
                    if (hasAlbum) {
                        withDetails = prefix + album;
                        if (hasArtist) {
                            withDetails = withDetails + ", " + artist;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasArtist) {
                        withDetails = prefix + artist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else {
                        // Only the year is left here, so no comma precedes it.
                        withDetails = prefix;
                        if (hasYear) {
                            withDetails = withDetails + year;
                        }
                    }
                    text = withDetails + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " " + audioItem.uri;
                    } else {
                        text = text + audioItem.uri;
                    }
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Applies a context-menu ringtone choice once write-external-storage permission is held.
     * Without it, the menu type doubles as the request code, so onRequestPermissionsResult can
     * tell which sound was wanted; the pending pair is kept until that result or a dialog answer
     * arrives.
     */
    private void applyRingtoneType(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the user confirms first and only OK issues the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the pending pair, because the permission
                        // result still needs it. Any other outcome, including cancel, clears the
                        // pair.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type stored above, so the request
                                // code matches the direct request below.
                                ActivityCompat.requestPermissions(Audio370021.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the request goes out at once, again with the menu type as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission held: the menu type maps to a RingtoneManager constant; for example menu type
        // 3 becomes TYPE_ALARM, whose value is 4. Any other type sets nothing.
        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pair is cleared after a direct apply so a later permission result cannot reuse it.
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load Audio370021_playlist.json, passing the largest acceptable
     * file age in milliseconds. The reply comes as a broadcast: PLAYLIST_LOADED installs the list,
     * PLAYLIST_NOT_LOADED triggers expandPlaylist. Callers pass 86400000, which is 24 hours, or 0
     * while info dialog state is being restored.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.action.LOAD", null, this, Audio370021_PlaylistManager.class);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME", "Audio370021_playlist.json");
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields from fetched stream data. With real data, a non-empty stream title
     * goes two line breaks below the item title, for example "Radio", a blank line, then "Song",
     * and the station figures fill the shoutcast section as five lines: online status, current and
     * unique listeners, peak, maximum and bitrate. Otherwise only the item title is used and the
     * shoutcast section stays empty. The description always comes from the item.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackData trackData) {
        String shoutcastText;
        // TrackData.empty() is compared by reference, so only that shared empty object or null
        // takes the title-only path.
        if (trackData != null && trackData != TrackData.empty()) {
            String property = System.getProperty("line.separator");
            if (trackData.getStreamTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + property + property + trackData.getStreamTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            shoutcastText = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + getString(R.string.metadata_current_listeners, Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners)) + property + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners)) + property + getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners)) + property + getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Callback for a finished fetch. The pending state is cleared at once so cancelling dialog 3
     * no longer finds a task; the dialog swap is posted to the handler, which removes the progress
     * dialog, fills the fields, resets the scroll and shows dialog 2, whose onPrepareDialog copies
     * the fields into the views.
     */
    void onTrackInfoFetched(final AudioItem audioItem, final TrackData trackData) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(audioItem, trackData);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the pending fetch, as onTrackInfoFetched does.
     */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Dialog 2 opens scrolled to the top.
     */
    void fillTrackInfo() {
        this.infoScrollY = 0;
    }

    /**
     * Nothing to do here: showDialog(2) runs onPrepareDialog, which fills the views from the
     * fields.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable and uses activeColor,
     * SEQUENTIAL resets the drawable and uses inactiveColor. Nothing happens when the button is
     * not in the layout.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playMode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle or sequential play on both the activity's and the service's playlist, updates
     * the indicator and stores the mode. If both point at one object, or the service's list
     * already has the local order, matches prevents a second shuffle. The order shown and the
     * order played then stay the same. A null or empty message shows no toast, which menu actions
     * rely on to stay silent.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored as its enum name, which getShuffleMode turns back with
                // valueOf; commit writes synchronously before the toast shows.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat icon and tint: OFF shows the plain icon in inactiveColor, ONE_TRACK the
     * repeat-one icon in activeColor, ALL_TRACKS the plain icon in activeColor. A missing view
     * makes the call a no-op.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local playlist, updates
     * the indicator, stores the mode under REPEAT_MODE for getRepeatMode and shows the message
     * only when it is non-empty; menu actions pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a message with OK and Cancel that share one click listener, which tells them apart by
     * the button id; back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int playVisibility;
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playVisibility = View.GONE;
            } else {
                playVisibility = View.VISIBLE;
            }
            playButton.setVisibility(playVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int pauseVisibility = showPause ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * False for a null value and for one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        if (uri == null || uri.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Asks the user to grant WRITE_SETTINGS, which Android 6 and later give only from a system
     * screen. OK opens that screen for this package with request code 50 and keeps the pending
     * pair for onActivityResult; Cancel, back or any other button clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.albetro.QosidahLengkap"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service's
     * list neither equals the local one nor is sameAs the loaded one, nothing is handed over.
     * Otherwise the loaded list takes the service's current index when that index still points at
     * the item being played, or else that item's position, searched by item and then by uri: a
     * service at index 4 whose playing item now sits at 7 in the loaded list gives index 7.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the local one the index search is skipped and
                // only the player state is copied.
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if (!servicePlaylist.sameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list records the service's state, which savePosition later stores.
                loadedPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset whenever the service is handed a playlist object, as at the
            // other setPlaylist calls in this class.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Recolors the music controls. -1 takes the primary color of the toolbar theme, and if no
     * theme resolves activeColor keeps its value. inactiveColor starts equal to activeColor and is
     * replaced by the theme's inactive variant when a theme resolves. Transport buttons and the
     * title and time labels get activeColor; shuffle and repeat get inactiveColor until their
     * indicators update.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Sends an item to SetRingtoneService after checks that each stop with a toast: external
     * storage mounted, a playlist, a valid row, not a live stream, and for TYPE_RINGTONE a
     * phone-capable device. The service gets the item, the playlist folder and the RingtoneManager
     * type. type must be one of the three RingtoneManager constants, since getTypeLabel throws for
     * any other.
     */
    private void setRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.albetro.QosidahLengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.albetro.QosidahLengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Finds the total-time label on first use and caches it; a missing label makes the call a
     * no-op.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts a row on the service. The local current index moves first and the item is read from
     * the adapter; a missing item or service stops here. The service is handed this playlist with
     * auto-play off and started with the play action and TRACK_INDEX. If the connection is not
     * live the same intent is bound and the UI refresh waits for onServiceConnected; otherwise it
     * happens at once.
     */
    private void playTrack(int position) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time label that the blink also toggles.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a RingtoneManager type, used in error toasts. TYPE_RINGTONE (1), TYPE_NOTIFICATION
     * (2) and TYPE_ALARM (4) have labels; 3 and every other value throw IllegalArgumentException,
     * so callers must convert menu types first.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * statusText is updated before the view lookup, so comparisons with no_track and the saved
     * state see the title even when the label is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. The
     * unexpanded list is handed over through the static setCurrentPlaylist, not through the intent,
     * and the manager is asked to save after expanding. PLAYLIST_EXPANDED, or an ERROR carrying
     * ERROR_EXPANDING, stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370021_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same cache name string as the non-expandable builder in onCreate.
        playlistExpander.cacheName = "Audio370021/playlist_837238_633959_370021";
        playlistExpander.expandType = Playlist.ExpandType.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        Audio370021_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370021_track_files);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370021_track_titles);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370021_track_descriptions);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370021_track_types);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME", "Audio370021_playlist.json");
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as click
     * listener and context menu creator, later calls swap the list. The list scrolls to the row
     * savePosition stored. With both a playlist and a service, a pending auto-play runs only if
     * the service is stopped or paused on another playlist, so current playback is not cut off,
     * and the request is consumed either way.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio370021));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // listIndex lives in the activity's own preferences, keyed by its class name,
                // unlike the modes kept in getPrefs.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, under a fixed name rather than the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.albetro.QosidahLengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored "ONE_TRACK" returns ONE_TRACK. Enum.valueOf
     * throws for a stored name that is not a RepeatMode constant. The playlist, service and OFF
     * fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode valueOf = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (valueOf == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return valueOf;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode valueOf = prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
        if (valueOf == null) {
            if (this.playlist != null) {
                return this.playlist.mode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            return Playlist.PlaylistMode.SEQUENTIAL;
        }
        return valueOf;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when none is fully visible (-1),
     * together with the playlist's player state and current index. It runs only when a layout
     * manager exists, and playerState must be non-null because its name is stored.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's list is sameAs the local one. This gates the seek bar, the pause
     * button, the transport buttons and every AudioServiceReceiver broadcast, so playback of
     * another list leaves this screen idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6 (API 23) WRITE_SETTINGS is granted at install, so only later versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as unable to ring; a missing TelephonyManager
     * is treated as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists the request
     * is kept in startProgress, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean needToStart;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            needToStart = false;
        } else {
            needToStart = true;
        }
        this.startProgress = needToStart;
    }

    /**
     * Collapses the progress view when present and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgress = false;
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up afresh each time,
     * since onStop drops it; without it nothing changes. When the service plays this playlist the
     * bar is enabled, sized to the duration, moved to the position and the progress loop started
     * if playing; otherwise the bar is disabled, both times read 0:00, the title shows no_track,
     * blinking stops and rows redraw.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title is copied only when there is no title yet or it reads
                    // no_track, so a title set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int seekPos = this.audioService.getPosition();
                    if (seekPos != -1) {
                        this.seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    String totalTime = "0:00";
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service while it plays this playlist and
                // always update the time label. setProgress calls from code pass fromUser false
                // and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * As in expandPlaylist, the list goes through the static setCurrentPlaylist, and the intent only
     * names the file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.action.SAVE", null, this, Audio370021_PlaylistManager.class);
        intent.putExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.FILENAME", "Audio370021_playlist.json");
        Audio370021_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlink() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Stops the blink and forces the label visible so it is never left hidden mid-blink; it does
     * nothing until the label has been looked up.
     */
    private void resetBlink() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap from the adapter; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected reads back. Track info needs a non-null item and the
     * ringtone entry a phone-capable device; an invalid position gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtone && isPhoneCapable()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotification) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarm) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShare) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370021_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the WRITE_SETTINGS screen opened with request code 50. If the permission is now
     * held and a request is pending, applyRingtoneType resumes it and may still ask for storage
     * permission; if it is not held the pending pair is dropped. The base class always sees the
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingType == -1 || this.pendingPosition == -1)) {
                        applyRingtoneType(this.pendingType, this.pendingPosition);
                        break;
                    }
                } else {
                    this.pendingType = -1;
                    this.pendingPosition = -1;
                    break;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist. Pause and stop go to the service whichever list it
     * holds. Previous and next move the service when it plays this list; otherwise they only move
     * the local cursor and redraw rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Dispatches context-menu actions by group id, with the item id as the playlist row. An id of
     * -1 or an unknown group goes to the base class; every known group returns true, even when its
     * checks stop it early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. Without
                // WRITE_SETTINGS the request goes through the settings screen first and resumes in
                // onActivityResult.
                case 1:
                    if (this.showRingtone) {
                        if (canWriteSettings()) {
                            applyRingtoneType(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotification) {
                        if (canWriteSettings()) {
                            applyRingtoneType(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarm) {
                        if (canWriteSettings()) {
                            applyRingtoneType(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share sends the item's listening text as plain text; an empty text falls
                    // back to the app name.
                    if (this.showShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                String listeningText = getListeningText(shareItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info stores the item and shows dialog 3, whose onPrepareDialog starts the
                // fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                            infoItem.source.isLive();
                            this.pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play. A PendingIntent for the service's play action carries the
                // row, playlist id, manager prefix, optional title and a nested PendingIntent that
                // reloads the playlist file, and the cache service receives it for use after the
                // download. Each PendingIntent gets a fresh request code from IdGenerator, since
                // intents differing only in extras would otherwise match one PendingIntent. Live
                // or unplayable items are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(itemId);
                        if (playItem != null && playItem.isPlayable() && !playItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            String title = playItem.title;
                            Intent playIntent = new Intent("com.albetro.QosidahLengkap.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null) {
                                playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_ID", this.playlist.id);
                            }
                            playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio370021_PlaylistManager.getActionPrefix());
                            if (!(title == null || title.isEmpty())) {
                                playIntent.putExtra("com.albetro.QosidahLengkap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio370021_PlaylistManager.createLoadIntent(this, "Audio370021_playlist.json");
                            playIntent.putExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(playItem.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.albetro.QosidahLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", playItem.uri);
                                    downloadIntent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, for playable non-live items, without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isPlayable() && !downloadItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(downloadItem.uri);
                            } else {
                                Intent downloadIntent2 = new Intent("com.albetro.QosidahLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent2.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", downloadItem.uri);
                                downloadIntent2.putExtra("com.albetro.QosidahLengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent2);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if (!(this.playlist == null || this.cacheService == null)) {
                        AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row the service is actually playing, and are
                    // ignored on other rows. startIndex and auto-resume are cleared first, as
                    // before other user-driven changes here.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isAvailable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isAvailable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restart from the beginning. When the service plays this list and the row is
                // available, the service seeks to 0 and the cache's stored position is reset;
                // otherwise only the stored position is reset, which needs the bound cache
                // service. Rows redraw only if one of these ran.
                case 18:
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean changed = false;
                        if (this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isAvailable(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.albetro.QosidahLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.albetro.QosidahLengkap.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the music controls stub before wiring buttons, since the
     * buttons live in it, then sets up the list, restores track info and menu state, reads the
     * AutoPlayTrack extra and picks how the playlist arrives. While the manager is already loading
     * or expanding, its broadcast brings the list; an expandable list is loaded from its saved
     * file; any other list is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio370021_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout with its own id instead of giving
            // it one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringFetch = false;
        // The app name resource id comes from AppInfo. The share actions pass it to
        // AppInfo.getName for their fallback text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getResource(this);
        }
        if (bundle != null) {
            // Keys read here must match those written in onSaveInstanceState.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringFetch = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.expandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // The manager is busy, so its broadcast will deliver the list. expandable and needRefresh
        // are computed only on a fresh start; after recreation the saved values stay.
        if (Audio370021_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.expandable = Playlist.isExpandable(this, R.array.Audio370021_track_types, R.array.Audio370021_track_files);
                this.needRefresh = this.expandable;
            }
            if (Audio370021_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.expandable = Playlist.isExpandable(this, R.array.Audio370021_track_types, R.array.Audio370021_track_files);
            if (this.expandable) {
                this.needRefresh = true;
                // A maximum age of 0 is passed when the info dialog was showing or a fetch was
                // pending, 86400000 (24 hours) otherwise.
                loadPlaylistFile(this.showingTrackInfo || restoringFetch ? 0 : 86400000);
            } else {
                // Non-expandable: the builder reads the four resource arrays and takes the stored
                // modes, so the list exists before any service connects.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.cacheName = "Audio370021/playlist_837238_633959_370021";
                Playlist.PlaylistExpander loaded = playlistExpander.withResources(this, R.array.Audio370021_track_files, R.array.Audio370021_track_titles, R.array.Audio370021_track_descriptions, R.array.Audio370021_track_types);
                loaded.expandType = Playlist.ExpandType.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerName = getClass().getName();
                this.playlist = loaded.build();
                refreshAdapter();
            }
        }
        // STREAM_MUSIC makes the volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects theme colors until a toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Creates the managed dialogs, which showDialog reuses until removeDialog drops them. Dialog 2
     * shows track info, and OK or cancel clears showingTrackInfo so recreation does not reopen it.
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the running fetch and
     * removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel does nothing when no fetch is running, for example after a result
                        // has already cleared pendingTask.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. Share is shown as an always-visible action with an icon, or
     * removed. The refresh item is kept only when needRefresh holds, and a deferred refresh
     * animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch with interruption and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Unhandled items, and both shuffle items after they apply their
     * mode, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the playing row only when the service plays this list and its index
                // is valid; otherwise a toast.
                if (isPlayingCurrentPlaylist() && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers the service's current title, skipping an empty one or no_track,
            // with a remote item's uri appended after a space. Without a service track it uses the
            // local current item, and an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Repeat entries need a playlist; without one they stay unhandled and go to the base
            // class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position on every pause so refreshAdapter can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * Prepares a managed dialog each time it is shown. For id 2 the views are filled from the
     * track info fields while showingTrackInfo is set. For id 3 the fetch for pendingItem starts:
     * live streams through AudioCallbacks, assets through an asset file descriptor, other items by
     * uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                TextView titleText = (TextView) this.infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
                // Each info section (heading, divider line and text) is GONE when its text is null
                // or empty and VISIBLE otherwise. The same pattern repeats for album, year,
                // shoutcast and description.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.infoView.findViewById(R.id.album_heading);
                View albumLine = this.infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.infoView.findViewById(R.id.year_heading);
                View yearLine = this.infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the text is laid out; it
                        // is only set up when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio370021.this.infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A live stream is fetched only when its uri differs from lastBadHtml, and a null
                    // uri never fetches. Otherwise the dialog opens at once with empty track data.
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        AudioCallbacks audioCallbacks = new AudioCallbacks(new Audio370021LoadListener(this, audioItem));
                        this.pendingTask = audioCallbacks;
                        audioCallbacks.execute(audioItem.uri);
                        return;
                    }
                    onTrackInfoFetched(audioItem, TrackData.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoListener callbacks = new Audio370021TrackInfoListener(this, audioItem);
                // Assets are opened relative to the playlist folder when one is set. For example,
                // folder "f" and uri "a.mp3" open "f/a.mp3". If opening fails, the info dialog
                // shows only the item's title and description.
                if (audioItem.isAsset()) {
                    AssetMetadataLoadTask assetTask = new AssetMetadataLoadTask(callbacks);
                    this.pendingTask = assetTask;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = this.playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // openFd throws an IOException for a missing asset and for one stored
                        // compressed.
                        assetTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio370021PlayRunnable(this, audioItem));
                        }
                    }
                    return;
                }
                // Any other item is read by its uri.
                MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callbacks);
                this.pendingTask = metadataLoadTask;
                metadataLoadTask.execute(audioItem.uri);
                return;
            }
            // With nothing pending, the progress dialog is removed and a toast says no track info
            // was obtained.
            if (this.handler != null) {
                this.handler.post(new Audio370021ToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows; repeat falls back to off for any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int shuffleId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem checkedShuffle = subMenu.findItem(shuffleId);
                if (checkedShuffle != null) {
                    checkedShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedRepeat = repeatSubMenu.findItem(repeatId);
                if (checkedRepeat != null) {
                    checkedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request from applyRingtoneType, whose request code is the
     * menu type. Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and the
     * sound is set only when the first result is a grant. The pending pair is cleared after every
     * result, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Coming back from stopped, an expandable list is refreshed from the manager's last status:
     * EXPANDED rebuilds it, SAVED reloads the file accepting a copy up to 86400000 ms (a day) old,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.expandable) {
            AdManager.reset();
            PlaylistStatus readStatus = Audio370021_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state that onCreate restores. The scroll offset is read from the
     * dialog only while it is shown; otherwise no value is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.expandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action and PLAYER_TYPE 0 unless a binding is live or
     * pending, binds the cache service, and registers the three local receivers, each only when
     * its field is null. refreshPlaybackUi then draws from whatever service reference is held, and
     * onServiceConnected redraws once the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.albetro.QosidahLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.albetro.QosidahLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.albetro.QosidahLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.albetro.QosidahLengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views. Unbinding also covers a bind that was requested but not yet connected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.expandable && !Audio370021_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.statusTask != null) {
            this.statusTask.cancel(true);
            this.statusTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
        // The time label stops blinking; onServiceConnected starts it again while paused.
        resetBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.albetro.QosidahLengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the
     * manager's current playlist, apply the stored modes, offer it to the service and redraw;
     * NOT_LOADED falls back to expanding; SAVED needs nothing; ERROR stops the refresh animation
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service follows the new list only if
                // it had none or held the old local one.
                boolean serviceFollows = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio370021_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through savePlaylistToFile.
                    savePlaylistToFile();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            } else if ("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollows = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio370021_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The expand request set SAVE_AFTER_EXPANDING, so this branch does not call
                    // savePlaylistToFile.
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if ("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.albetro.QosidahLengkap.Audio370021.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.albetro.QosidahLengkap.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // PlaylistStatus.valueOf throws for a name that is not one of its
                        // constants.
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring every one of them while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.albetro.QosidahLengkap.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name. Enum.valueOf throws for a null
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.albetro.QosidahLengkap.extra.STATE"));
                intent.getIntExtra("com.albetro.QosidahLengkap.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Playing refreshes the whole UI, which also restarts the progress loop, and
                    // stops blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        Audio370021.this.resetBlink();
                        break;
                    // Preparing shows the new title and the pause button, with the position reset
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        Audio370021.this.resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused keeps the position and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Stopped resets the position and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        Audio370021.this.resetBlink();
                        if (Audio370021.this.statusText != null && !Audio370021.this.statusText.equals(Audio370021.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so each row shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The extra goes to the seek bar directly, so it must use the same units as the
            // service's position.
            if ("com.albetro.QosidahLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.albetro.QosidahLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text shows no_track. Otherwise the text is shown unless the service is
            // stopped while a real title is displayed, in which case the title is cleared; a
            // stopped service with "Song A" showing turns the title empty.
            if ("com.albetro.QosidahLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = "";
                String nowPlaying = intent.getStringExtra("com.albetro.QosidahLengkap.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || Audio370021.this.statusText == null || Audio370021.this.statusText.equals(getString(R.string.no_track))) {
                    title = nowPlaying;
                }
                setTrackTitle(title);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message, when present, as the
            // title.
            if (!"com.albetro.QosidahLengkap.broadcast.TRACK_CHANGED".equals(action) && "com.albetro.QosidahLengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.albetro.QosidahLengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's item records with files on disk and with current playback,
     * off the main thread. It reads the activity's fields directly and stops between rows once
     * cancelled. Its result tells onPostExecute whether any record changed and rows must redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio370021 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // The two NetworkUtil flags drive the rules below: the first, together with a
                // present cached file, decides pinning; the second lets queued downloads start.
                boolean storageAvailable = NetworkUtil.isWifiOnly();
                boolean networkAvailable = NetworkUtil.isCacheEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.sameAs(this.activity.audioService.getPlaylist());
                    // With another list on the service, AudioItem.empty() is compared, so no row
                    // counts as playing.
                    AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A pinned record is unpinned when the first flag is false or its
                                // file is gone. An unpinned DOWNLOADED record becomes pinned when
                                // the flag holds and the file exists, and drops to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A QUEUED record starts its download when the second flag holds
                                // and the item is playable and not live. A PLAYING or STREAMING
                                // record on a row that is not the one being played becomes
                                // STOPPED.
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isPlayable() && !audioItem.source.isLive()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row being played gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused, whether or not it was downloaded.
                            if (samePlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinning rules run; playback states are left as
                    // they are.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
