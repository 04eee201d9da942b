/*
 * A bound and started service that owns one MediaPlayer for the playlist it holds. Intents sent
 * with startService choose a track, and startTrack opens it from the assets, the download cache or
 * the network before preparing it asynchronously. onPrepared, onCompletion and onError then take
 * the next step through the playlist's own advance and previous. Every state change goes through
 * setState, which copies it onto the playlist, broadcasts it locally and moves the foreground
 * notification. Worker threads reach the service only through the static onPlaylistLoaded and
 * onPlaylistExpanded, which post their work to the main-thread handler, so all fields are touched
 * on one thread.
 */
package com.albetro.QosidahLengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of the playlist a screen hands over. Screens bind it, send it the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions by startService, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.albetro.QosidahLengkap.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.albetro.QosidahLengkap.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.albetro.QosidahLengkap.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.albetro.QosidahLengkap.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.albetro.QosidahLengkap.audio.action.NEXT";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the calls that come from the playlist managers' worker threads.
    private static volatile WeakReference<AudioService> instance;

    // The track a PLAY intent without TRACK_INDEX plays.
    public int startIndex;

    // A download-and-play request for a playlist the service does not hold waits here until the
    // playlist manager loads that playlist. setAutoPlay(false) drops it.
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private PendingIntent pendingLoadIntent;

    private Playlist playlist;
    private AudioItem currentItem;
    private String trackTitle = "";
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static callbacks use this handler to run their work on the main thread, where every
        // other method here runs.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Android 8 and later show a foreground notification only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The reference is set last, once the handler exists, because the static callbacks read
        // the handler through it.
        instance = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so callbacks arriving from now on find no service.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The bind intents (START, or PLAY before the first bind) start nothing; only the intents
        // sent with startService are acted on.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the index falls back to startIndex. play then turns an index the
            // playlist rejects into 0.
            int index = intent.getIntExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", startIndex);
            String playlistId = intent.getStringExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.albetro.QosidahLengkap.extra.PLAYLIST_LOAD_INTENT");
            // Playback is deferred only when the intent carries both a playlist id and a load
            // intent and the id differs from the held playlist's. Any other PLAY plays at once
            // from the held playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The download-and-play intent of a playlist not held here: the title shows at
                // once, and the track plays when the load intent brings the playlist to
                // onPlaylistLoaded.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingLoadIntent = loadIntent;
                String title = intent.getStringExtra("com.albetro.QosidahLengkap.extra.TITLE");
                if (title != null) {
                    trackTitle = title;
                    sendNowPlayingText();
                }
                sendLoadIntent();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Acts only on a Playing track, so a PAUSE that arrives while the track is still
            // Preparing is ignored.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The index is read before stepping so playStep can tell whether the playlist
                // moved. For example, if NEXT leaves index 3 at 3 with repeat off, playback stops.
                int index = playlist.getCurrentIndex();
                playlist.previous();
                playStep(index);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playStep(index);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called from a manager's worker thread. It reads the weak reference once into a local and
     * does its work on the main thread. When no service is alive, the playlist is simply dropped.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        WeakReference<AudioService> reference = instance;
        final AudioService service = reference != null ? reference.get() : null;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check happens when the runnable runs, not when it is posted. A
                    // setAutoPlay(false) or a newer deferred PLAY that arrives in between is
                    // therefore respected.
                    if (service.isAwaited(loadedPlaylist)) {
                        // autoPlay is cleared before playing, so a second load of the same
                        // playlist does not restart the track.
                        service.autoPlay = false;
                        service.setPlaylist(loadedPlaylist);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * The manager hands over the collapsed playlist. When a track of it waits to play, the load is
     * asked again: the manager serves it after saving the expanded list.
     */
    public static void onPlaylistExpanded(final Playlist collapsedPlaylist) {
        WeakReference<AudioService> reference = instance;
        final AudioService service = reference != null ? reference.get() : null;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.isAwaited(collapsedPlaylist))
                        service.sendLoadIntent();
                }
            });
        }
    }

    /**
     * For example, with "a" pending and autoPlay set, a playlist whose id is "a" matches; once
     * autoPlay is cleared, nothing matches.
     */
    private boolean isAwaited(Playlist p) {
        return autoPlay && p != null && pendingPlaylistId != null && pendingPlaylistId.equals(p.id);
    }

    private void sendLoadIntent() {
        try {
            // If the load intent has been cancelled, the wait is given up and an error naming the
            // title shown so far is broadcast.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
            sendError(getString(R.string.unable_to_play, trackTitle));
        }
    }

    /**
     * An index outside the playlist plays its first track. A paused track is resumed, and the
     * track already playing goes on.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        // The match is by uri, so the same track at another index, such as a duplicate entry,
        // counts as already loaded. Only the current index moves, and the player is not rebuilt.
        if (state != PlaybackState.Stopped && item.isSameTrack(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    /**
     * After the playlist stepped from the given index: its new current track plays, and playback
     * stops when there is none, or when it stayed on the same track with repeat off.
     */
    private void playStep(int previousIndex) {
        int index = playlist.getCurrentIndex();
        // Example: previousIndex is 2 and the index is still 2 after advance. With repeat OFF
        // playback stops; with any other mode the same track restarts from its beginning.
        if (!playlist.isValidIndex(index) || (index == previousIndex && playlist.repeatMode == Playlist.RepeatMode.OFF))
            stop();
        else
            startTrack(index);
    }

    private void startTrack(int index) {
        // The old player is released before a new one is built, so only one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        String title = currentItem.title;
        // The shown title falls back to the uri when the track's title is null or empty.
        trackTitle = (title != null && title.length() > 0) ? title : currentItem.uri;
        streaming = false;

        mediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running while the track plays with the screen off.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The descriptor covers a region of the package file, so the player gets the
                // asset's offset and length rather than the whole file.
                AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, currentItem.uri));
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A downloaded file plays from the cache; anything else streams from its URL.
                String path = currentItem.source.isLive() ? null : getCachedFile(currentItem.uri);
                if (path == null) {
                    path = currentItem.uri;
                    streaming = true;
                }
                mediaPlayer.setDataSource(path);
            }
        } catch (IOException e) {
            // An unreadable source ends in a stop and an error broadcast. No attempt is made to
            // play the next track.
            failTrack();
            return;
        }

        // Preparing is set before prepareAsync, so the foreground notification is up before any
        // wait on the network. TRACK_CHANGED tells screens to read the current item again.
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        send(new Intent("com.albetro.QosidahLengkap.broadcast.TRACK_CHANGED"));
        mediaPlayer.prepareAsync();
    }

    // The file of a downloaded track, or null; SetRingtoneService copies it too.
    static String getCachedFile(String uri) {
        // When the cache map is not loaded, or the entry's file is gone from disk, the track
        // counts as not downloaded and streams instead.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getLocalPath(uri);
            if (new File(path).exists())
                return path;
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist there is nothing to step to, so completion ends playback.
        if (playlist == null) {
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        playStep(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack();
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void failTrack() {
        String message = getString(R.string.unable_to_play, trackTitle);
        stop();
        sendError(message);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // The check avoids sending another STATE_CHANGED broadcast when playback is already
        // stopped.
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
        // Bound screens keep the service alive; it ends once they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Every change is broadcast and shown on the playlist's rows. The notification is in the
     * foreground while a track prepares or plays, stays without it while paused, and goes when
     * stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent("com.albetro.QosidahLengkap.broadcast.STATE_CHANGED");
        intent.putExtra("com.albetro.QosidahLengkap.extra.STATE", newState.name());
        send(intent);

        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(newState == PlaybackState.Stopped);
    }

    // The notification reopens the screen that owns the playlist.
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(trackTitle);
        if (playlist != null && playlist.ownerName != null) {
            Intent intent = new Intent();
            // The owner class is resolved within this package. Request code 0 with
            // FLAG_UPDATE_CURRENT means every notification reuses one PendingIntent, whose extras
            // are replaced each time.
            intent.setClassName(this, playlist.ownerName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent("com.albetro.QosidahLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.albetro.QosidahLengkap.extra.NOW_PLAYING_TEXT", trackTitle);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent("com.albetro.QosidahLengkap.broadcast.ERROR");
        intent.putExtra("com.albetro.QosidahLengkap.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Handing over a playlist never starts playback.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    // In ms; -1 before the track is prepared and for live streams.
    public int getDuration() {
        // Only in Playing or Paused has the player been prepared; MediaPlayer does not allow
        // getDuration before that.
        if ((state == PlaybackState.Playing || state == PlaybackState.Paused) && !currentItem.source.isLive())
            return mediaPlayer.getDuration();
        return -1;
    }

    // In ms; -1 when no prepared track.
    public int getPosition() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
            return mediaPlayer.getCurrentPosition();
        return -1;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True while the track comes from the network rather than an asset or a downloaded file.
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so the state check makes this false once
        // stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    public void seekTo(int position) {
        // A seek sent while preparing or stopped is dropped, and no broadcast is sent.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            mediaPlayer.seekTo(position);
            Intent intent = new Intent("com.albetro.QosidahLengkap.broadcast.POSITION_CHANGED");
            intent.putExtra("com.albetro.QosidahLengkap.extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    // The modes are the held playlist's, which steps by them.
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
