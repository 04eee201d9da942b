/*
 * Ends a failed track-info lookup: it closes the progress dialog, then shows a long toast saying
 * the track info could not be obtained.
 */
package com.albetro.QosidahLengkap;

import android.widget.Toast;

final class Audio370020ToastRunnable implements Runnable {

    final Audio370020 outer;

    Audio370020ToastRunnable(final Audio370020 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio370020.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
