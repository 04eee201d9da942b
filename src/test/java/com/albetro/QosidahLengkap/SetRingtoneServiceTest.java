package com.albetro.QosidahLengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService given the extras the screens send (Audio370017.setRingtone). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String X = "com.albetro.QosidahLengkap.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private String result;

    @Test
    public void anAssetTrackBecomesTheDefaultNotificationSound() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav"); // the device's MIME table
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context); // as Audio370017 builds its playlist
        builder.cacheName = "Audio370017/playlist_837238_633959_370017";
        Playlist playlist = builder.withResources(context, R.array.Audio370017_track_files, R.array.Audio370017_track_titles,
                R.array.Audio370017_track_descriptions, R.array.Audio370017_track_types).build();
        setRingtone(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(X + "RINGTONE_SET", result);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        Cursor row = context.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Qosidah 2 1 0", row.getString(0) + " " + row.getInt(1) + " " + row.getInt(2));
        assertEquals(context.getAssets().openFd("Audio370017/qosidah_2.wav").getLength(),
                context.getContentResolver().openFileDescriptor(sound, "r").getStatSize());
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() throws Exception {
        setRingtone(new AudioItem("qosidah_0.wav", "Missing", null, null, null, null, AudioItem.Source.ASSET),
                "Audio370017", RingtoneManager.TYPE_ALARM);

        assertEquals(X + "ERROR", result);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    private void setRingtone(AudioItem item, String folder, int type) throws InterruptedException {
        Host host = new Host();
        IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
        filter.addAction(X + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result = intent.getAction();
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(X + "AUDIO_ITEM", item);
        intent.putExtra(X + "AUDIO_FOLDER", folder);
        intent.putExtra(X + "RINGTONE_TYPE", type);
        context.startService(intent);
        host.deliverStartedServices();
        Host.waitFor(() -> result != null);
    }
}
