/*
 * Starts SetRingtoneService with an asset track that does not exist and checks that it broadcasts
 * its error action and leaves the alarm sound unset. setRingtone creates a Host first, because it
 * resets the broadcast manager, and then registers for both outcome actions. It starts the service
 * with the extras under the service's prefix, delivers the intent and waits for the first
 * broadcast.
 */
package com.albetro.QosidahLengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** SetRingtoneService given the extras the screens send (Audio370017.setRingtone); the success path is the screens' job test. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extras and of the actions it broadcasts.
     */
    private static final String X = "com.albetro.QosidahLengkap.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action of the first outcome broadcast, or null until one arrives; waitFor polls it.
     */
    private String result;

    @Test
    public void aTrackThatCannotBeReadIsAnError() throws Exception {
        setRingtone(new AudioItem("qosidah_0.wav", "Missing", null, null, null, null, AudioItem.Source.ASSET),
                "Audio370017", RingtoneManager.TYPE_ALARM);

        assertEquals(X + "ERROR", result);
        // After the error, no default alarm sound has been written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    private void setRingtone(AudioItem item, String folder, int type) throws InterruptedException {
        // Created before the receiver registers, since the Host resets LocalBroadcastManager.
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
