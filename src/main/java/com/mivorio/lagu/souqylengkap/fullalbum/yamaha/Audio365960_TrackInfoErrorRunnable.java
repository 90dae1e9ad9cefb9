/*
 * Ends a failed track-info request on an Audio365960 screen with a long unable_to_get_track_info
 * toast; the download listener's error path queues it with runOnUiThread.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

final class Audio365960_TrackInfoErrorRunnable implements Runnable {
	final Audio365960 outer;

	Audio365960_TrackInfoErrorRunnable(Audio365960 base) {
		outer = base;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before showing the failure message.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
