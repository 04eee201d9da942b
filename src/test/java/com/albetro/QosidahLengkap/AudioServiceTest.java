/*
 * Drives AudioService only through start intents and logs each local broadcast as one string: the
 * state extra, otherwise the now-playing text, otherwise the action without the package prefix.
 * Launching Audio370017 gives the service that screen's three-track list. Every medium lasts 1 s,
 * so idling the main looper for 1000 ms completes a track.
 */
package com.albetro.QosidahLengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** AudioService driven by the intents the screens send, on the playlist Audio370017 hands it when it binds. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String X = "com.albetro.QosidahLengkap.";
    /**
     * The whole log when a step only stops playback.
     */
    private static final List<String> STOPPED = Arrays.asList("Stopped");

    private final List<String> log = new ArrayList<>();
    private Host host;
    private Context screen;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: every track the service opens is a playable 1 s medium.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new Host();
        screen = host.launch(Audio370017.class);
        service = host.service(AudioService.class).get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(X + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(X + "extra.STATE");
                String text = intent.getStringExtra(X + "extra.NOW_PLAYING_TEXT");
                log.add(state != null ? state : text != null ? text : intent.getAction().substring(X.length()));
            }
        }, filter);
    }

    @Test
    public void playPauseResumeAndStop() {
        // Index 1 plays the second row, Qosidah 2; -1 sends no index.
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        // A first play broadcasts Preparing, the title, TRACK_CHANGED and Playing, while pause and
        // resume only change the state.
        assertEquals(Arrays.asList("Preparing", "Qosidah 2", "broadcast.TRACK_CHANGED", "Playing", "Paused", "Playing", "Stopped"), log);
    }

    @Test
    public void nextAndPreviousAtTheEndsOfTheList() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean off = mode == Playlist.RepeatMode.OFF;
            // Past the last row every mode except OFF wraps to the first, and OFF stops.
            assertEquals(mode.name(), off ? STOPPED : playing("Qosidah 1"), after(mode, 2, () -> send(service.getNextAction(), -1)));
            assertEquals(mode.name(), off ? STOPPED : playing("Qosidah 3"), after(mode, 0, () -> send(service.getPrevAction(), -1)));
        }
    }

    @Test
    public void aCompletedTrackAdvancesRepeatsWrapsOrStops() {
        Runnable complete = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With OFF, completion advances through the list and stops after the last track.
        assertEquals(playing("Qosidah 2"), after(Playlist.RepeatMode.OFF, 0, complete));
        assertEquals(STOPPED, after(Playlist.RepeatMode.OFF, 2, complete));
        // ONE_TRACK replays the same track.
        assertEquals(playing("Qosidah 3"), after(Playlist.RepeatMode.ONE_TRACK, 2, complete));
        assertEquals(playing("Qosidah 1"), after(Playlist.RepeatMode.ALL_TRACKS, 2, complete));
    }

    /** The broadcasts of a step taken while the given track plays under the given repeat mode. */
    private List<String> after(Playlist.RepeatMode mode, int index, Runnable step) {
        service.setRepeatMode(mode);
        send(service.getPlayAction(), index);
        // Clears the start-up broadcasts so that only the step's broadcasts are returned.
        log.clear();
        step.run();
        return new ArrayList<>(log);
    }

    private static List<String> playing(String title) {
        return Arrays.asList("Preparing", title, "broadcast.TRACK_CHANGED", "Playing");
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, screen, AudioService.class);
        // A negative index leaves the extra out, so the service chooses the track itself.
        if (trackIndex >= 0)
            intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
        screen.startService(intent);
        host.deliverStartedServices();
    }
}
