/*
 * Runs the context-menu and share tests against each of the four screens, given the screen's name
 * and the asset of its first row. Tests open a screen through a Host until the wanted row is
 * bound, then long-press the row and pick a menu item by group id. They check the share intent,
 * the fields of the info dialog, or the default sound written through RingtoneManager. The static
 * helpers are shared with LiveStreamAndRefreshTest. setUp gives assets keys by their offset and
 * gives every media source a fixed duration, so metadata and playback resolve without real media.
 */
package com.albetro.QosidahLengkap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.google.common.io.ByteStreams;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4–6 of issue 10 on each screen: share, track info and default sounds, from the rows' context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackMenuJobsTest {
    /**
     * The {0} pattern puts the screen name in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio370017", "qosidah_1.wav"}, {"Audio370018", "qosidah_10.wav"},
                {"Audio370020", "qosidah_4.wav"}, {"Audio370021", "qosidah_7.wav"}});
    }

    private final String screen;
    private final String firstAsset; // the asset of the first row
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    public TrackMenuJobsTest(String screen, String firstAsset) {
        this.screen = screen;
        // Kept as a path within the assets, such as Audio370017/qosidah_1.wav.
        this.firstAsset = screen + "/" + firstAsset;
    }

    @Before
    public void setUp() {
        // The host's media: an asset is opened by file descriptor, known here by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports a 61000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        host = new Host();
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        Activity activity = open();
        // Playing row 1 and delivering the start makes it the current track, which the share menu
        // item shares.
        row(activity, 1).performClick();
        host.deliverStartedServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + title(activity, 1), sentText());

        // Group 4 of the row menu shares that row itself, not the one playing.
        choose(row(activity, 0), 4);
        assertEquals("Listening to " + title(activity, 0), sentText());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAsset() throws Exception {
        DataSource file = asset(firstAsset);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Habib Syech");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        Activity activity = open();
        // Group 6 opens the track info dialog.
        choose(row(activity, 0), 6);
        Dialog info = infoDialog();
        assertEquals(title(activity, 0), text(info, R.id.title_text));
        assertEquals("Habib Syech", text(info, R.id.artist_text));
        assertEquals("Sholawat", text(info, R.id.album_text));
        assertEquals("2009", text(info, R.id.year_text));
    }

    @Test
    public void contextMenuMakesTheTrackTheDefaultSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = open();
        // Menu group paired with sound type: 1 ringtone, 2 notification, 3 alarm.
        int[][] kinds = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] kind : kinds) {
            choose(row(activity, 0), kind[0]);
            host.deliverStartedServices();
            // The sound is written from the service, so the test polls until the default is set.
            Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, kind[1]) != null);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, kind[1]);
            // The default sound must hold exactly the asset's bytes.
            assertArrayEquals(bytes(app.getAssets().open(firstAsset)), bytes(app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void theSoundIsSetOnceTheUserGrantsSettingsAndStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_DEFAULT); // not granted, as on a new install
        Activity activity = open();
        choose(row(activity, 0), 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming the dialog must have opened the system screen for writing settings.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED); // the user allows it there
        // The mode is allowed before the result comes back, so the app's check on return sees it
        // granted.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission is granted to the app first, so the callback's result matches
        // what a check finds.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliverStartedServices();
        // Group 2 above is the notification sound, so that is the default that must appear.
        Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    // --- the user's path

    private Activity open() throws Exception {
        // Loads the screen class by name from this package and waits for row 1.
        return open(host, Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class), 1);
    }

    /** Launches a screen and waits until its list shows the row (Audio370018's list comes from its playlist manager). */
    static <T extends Activity> T open(Host host, Class<T> screen, int position) throws InterruptedException {
        T activity = host.launch(screen);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Each poll delivers started services and scrolls to the row, so it gets laid out; the
        // wait ends once a view holder exists for it.
        host.serveUntil(() -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return activity;
    }

    static View row(Activity activity, int position) {
        // Returns the item view only for a bound row; an unbound position gives a null holder and
        // a NullPointerException.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    static String title(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses a row and taps the item of the group in the context menu that shows. */
    static void choose(View row, int group) {
        row.performLongClick();
        // The context menu shows as an AlertDialog whose list items are MenuItems, so a group id
        // picks the action.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Clicks the first item of the group and fails if no item has it.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                // Runs the work the click posted before the caller checks its effects.
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no context-menu item of group " + group);
    }

    static Dialog infoDialog() throws InterruptedException {
        // The info dialog fills in from a worker thread, so this waits until the latest dialog is
        // showing and holds a title view.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String sentText() {
        // Takes the next activity the app started; each call consumes one.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void writeSettings(int mode) {
        // Sets the app-op for this process's uid and the app's package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // The try closes the stream after reading it.
        try (InputStream stream = in) {
            return ByteStreams.toByteArray(stream);
        }
    }

    private DataSource asset(String path) throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            // The key built from this offset is the one the transform in setUp gives for the app's
            // open.
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }
}
