/*
 * Runs the same UI checks over each of the four audio screens. Each parameter row gives the screen
 * class, its title resource, the cache file it asks to load and its row titles. Screens are
 * launched through Host, which also delivers their service intents, and every medium is a 61 s
 * ShadowMediaPlayer track. The tests cover listing, playback controls and seeking, jumping to the
 * playing row, the blink of the paused time and the notification intent. They also cover shuffle
 * and repeat preferences, isolation between playlists, playback errors and the cache service.
 */
package com.albetro.QosidahLengkap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10 jobs 1-3 and issue 8, run over each audio screen as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenJobsTest {
    /**
     * Each run is labelled with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio370017.class, R.string.Audio370017_activity_title, "Audio370017_cache.dat", new String[] {"Qosidah 1", "Qosidah 2", "Qosidah 3"}},
            {Audio370018.class, R.string.Audio370018_activity_title, "Audio370018_cache.dat", new String[] {"Qosidah 10", "Qosidah 11"}},
            {Audio370020.class, R.string.Audio370020_activity_title, "Audio370020_cache.dat", new String[] {"Qosidah 4", "Qosidah 5", "Qosidah 6", "Qosidah Radio"}},
            {Audio370021.class, R.string.Audio370021_activity_title, "Audio370021_cache.dat", new String[] {"Qosidah 7", "Qosidah 8", "Qosidah 9"}}});
    }

    private final Class<? extends AppCompatActivity> screen;
    private final int titleRes;
    private final String cacheFile;
    private final String[] rows;
    private final Host host = new Host();
    private AppCompatActivity activity;
    /**
     * The media provider reads this each time a source is opened, so a test can make later tracks
     * fail.
     */
    private boolean unplayable;

    public AudioScreenJobsTest(Class<? extends AppCompatActivity> screen, int titleRes, String cacheFile, String[] rows) {
        this.screen = screen;
        this.titleRes = titleRes;
        this.cacheFile = cacheFile;
        this.rows = rows;
    }

    @Before
    public void registerMedia() {
        // The host's part: every track the service opens is a 61 s medium that prepares at once,
        // or, while unplayable is set, one that fails after a second.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(61000, 0);
        // The error fires one second into playback with an I/O extra.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> unplayable ? failing : new ShadowMediaPlayer.MediaInfo(61000, 0));
    }

    /** Launches the screen and waits until its rows are listed (Audio370018's through its manager). */
    private AppCompatActivity open() throws Exception {
        return listed(host.launch(screen));
    }

    private AppCompatActivity listed(AppCompatActivity a) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The list counts as ready once the adapter holds every row and the first row is bound.
        host.serveUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows.length
                && list.findViewHolderForAdapterPosition(0) != null);
        return a;
    }

    private View row(int i) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolls first so a holder for row i exists, then idles so the layout runs.
        list.scrollToPosition(i);
        Host.idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A click may start the service, so its intents are delivered afterwards.
        host.deliverStartedServices();
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        activity = open();
        assertEquals(activity.getString(titleRes), activity.getSupportActionBar().getTitle());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void playsFromRowsAndControls() throws Exception {
        activity = open();
        row(0).performClick();
        host.deliverStartedServices();
        assertEquals(rows[0], text(R.id.track_title));
        // The 61000 ms from the media provider shows as 1:01.
        assertEquals("1:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(rows[0], text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true makes this count as a drag by the user to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.idle();
        assertEquals(30000, host.service(AudioService.class).get().getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.next);
        assertEquals(rows[1], text(R.id.track_title));
        // A new track starts from zero.
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.prev);
        assertEquals(rows[0], text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliverStartedServices();
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // After stop the title is empty, not the no_track text shown at start.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    @Config(qualifiers = "h300dp") // a screen that shows only the first row whole
    public void gotoCurrentTrackShowsThePlayingRow() throws Exception {
        activity = open();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing plays yet, so only a toast appears.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        int last = rows.length - 1;
        row(last).performClick();
        host.deliverStartedServices();
        // Scrolls back to the top so the playing last row is off screen before the jump.
        row(0);
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < last);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Host.idle();
        assertEquals(last, layout.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void pausedTimeBlinksOnlyWhileTheScreenIsShown() throws Exception {
        // A controller rather than launch, so the test can drive the lifecycle.
        ActivityController<? extends AppCompatActivity> controller = host.start(screen);
        activity = listed(controller.get());
        row(0).performClick();
        host.deliverStartedServices();
        click(R.id.pause);
        assertTrue(blinking());
        controller.pause().stop();
        assertFalse(blinking());
        // When the screen is stopped, blinking ends with the time left visible.
        assertTrue(shown(R.id.time_current));
        controller.restart().start().resume();
        Host.idle();
        assertTrue(blinking());
    }

    /** Whether the elapsed time hides and shows within the next second. */
    private boolean blinking() {
        View time = activity.findViewById(R.id.time_current);
        boolean hidden = false, visible = false;
        // Samples at 0, 500 and 1000 ms.
        for (int tick = 0; tick < 3; tick++, shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))) {
            hidden |= time.getVisibility() == View.INVISIBLE;
            visible |= time.getVisibility() == View.VISIBLE;
        }
        return hidden && visible;
    }

    @Test
    public void notificationReopensThePlayingScreen() throws Exception {
        activity = open();
        row(1).performClick();
        host.deliverStartedServices();
        // Fires the notification's content intent as a tap would.
        shadowOf(host.service(AudioService.class).get()).getLastForegroundNotification().contentIntent.send();
        assertEquals(screen.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndShown() throws Exception {
        activity = open();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The default filter, kept to compare against later.
        ColorFilter inactive = shuffle.getColorFilter();
        SharedPreferences prefs = activity.getSharedPreferences("com.albetro.QosidahLengkap.AudioActivity", Context.MODE_PRIVATE);

        // One tap each turns shuffle on and sets repeat to one track.
        shuffle.performClick();
        repeat.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        host.leaveAndReturn(activity); // the indicators are shown again from the preferences
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(inactive, shuffle.getColorFilter());
        assertNotEquals(inactive, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void controlsFollowOnlyThisPlaylistAndShowItsErrors() throws Exception {
        activity = open();
        // Picks a screen other than this one, with Audio370017 falling back to Audio370020.
        Class<? extends AppCompatActivity> otherScreen = screen == Audio370017.class ? Audio370020.class : Audio370017.class;
        AppCompatActivity other = host.launch(otherScreen);
        host.deliverStartedServices();
        other.findViewById(R.id.play).performClick();
        host.deliverStartedServices();
        AudioService service = host.service(AudioService.class).get();
        AudioItem playing = service.getCurrentItem();
        SeekBar otherSeekBar = other.findViewById(R.id.seekbar);
        // Seeks the other screen's track to 30000 ms; this screen's time must stay at 0:00.
        shadowOf(otherSeekBar).getOnSeekBarChangeListener().onProgressChanged(otherSeekBar, 30000, true);
        Host.idle();
        assertTrue(service.isPlaying());
        // This screen ignores the other playlist's track: no time, no title, play shown and the
        // seek bar disabled.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());

        // Here next only moves this list's current row; the other track plays on.
        click(R.id.next);
        assertTrue(playing == service.getCurrentItem() && service.isPlaying());
        // row_state marks row 0 as this list's current row after next.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());

        // From here every opened source fails one second in.
        unplayable = true;
        row(1).performClick();
        host.deliverStartedServices();
        // Two seconds cover the error scheduled at one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The error replaces the title with this message, and the service ends stopped.
        assertEquals("Unable to play " + rows[1], text(R.id.track_title));
        assertTrue(shown(R.id.play) && service.isStopped());
    }

    @Test
    public void cacheServiceIsBoundAndRowStatusFollowsPlayback() throws Exception {
        activity = host.launch(screen);
        boolean requested = false;
        // Scans every recorded start request for the loader carrying this screen's cache file
        // name.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            requested |= AudioCacheLoader.class.getName().equals(intent.getComponent().getClassName())
                    && cacheFile.equals(intent.getStringExtra("com.albetro.QosidahLengkap.extra.FILENAME"));
        }
        assertTrue(requested);

        listed(activity);
        row(0).performClick();
        host.deliverStartedServices();
        String uri = host.service(AudioService.class).get().getCurrentItem().uri;
        AudioCacheService cache = host.service(AudioCacheService.class).get();
        host.leaveAndReturn(activity);
        // The status is checked once the screen has been left and shown again.
        Host.waitFor(() -> cache.getItem(uri).status == CacheItem.Status.PLAYING);
        click(R.id.pause);
        host.leaveAndReturn(activity);
        Host.waitFor(() -> cache.getItem(uri).status == CacheItem.Status.PAUSED);
    }
}
