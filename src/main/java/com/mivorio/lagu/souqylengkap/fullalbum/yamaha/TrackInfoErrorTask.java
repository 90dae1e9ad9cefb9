/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying the track
 * information could not be obtained.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio451704 owner;

    TrackInfoErrorTask(Audio451704 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
