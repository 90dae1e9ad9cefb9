/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast for Audio451718.
 * The download listener queues it with runOnUiThread.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of opening the track info dialog.
 */
final class Audio451718_TrackInfoErrorRunnable implements Runnable {
    final Audio451718 activity;

    Audio451718_TrackInfoErrorRunnable(Audio451718 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
