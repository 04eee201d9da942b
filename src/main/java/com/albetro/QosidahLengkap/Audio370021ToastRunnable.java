/*
 * Ends a failed lookup on Audio370021 the same way Audio370020ToastRunnable does for Audio370020,
 * with the dialog given as a bare number.
 */
package com.albetro.QosidahLengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying no track info was obtained.
 */
final class Audio370021ToastRunnable implements Runnable {
    final Audio370021 audio;
    Audio370021ToastRunnable(Audio370021 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The activity itself serves as the toast's context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
