/*
 * Ends a failed track info load for Audio451713 by closing dialog 3 and showing the
 * unable_to_get_track_info string as a long toast, with the activity as the Context.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

/** Reports that the track info could not be fetched. */
final class Audio451713_TrackInfoErrorRunnable implements Runnable {
    final Audio451713 activity;

    Audio451713_TrackInfoErrorRunnable(Audio451713 audio451713) {
        activity = audio451713;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure is reported.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
    }
}
