package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

/** Reports that the track info could not be fetched. */
final class Audio451713$19 implements Runnable {
    final Audio451713 this$0;

    Audio451713$19(Audio451713 audio451713) {
        this$0 = audio451713;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure is reported.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
    }
}
