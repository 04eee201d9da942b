package com.albetro.QosidahLengkap;

import android.widget.Toast;

final class Audio370020$19 implements Runnable {

    final Audio370020 outer;

    Audio370020$19(final Audio370020 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
