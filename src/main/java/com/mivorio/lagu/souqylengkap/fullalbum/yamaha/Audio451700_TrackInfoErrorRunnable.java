/*
 * Ends a failed track-info request on an Audio451700 screen; the download listener's onError
 * queues it with runOnUiThread after clearing the pending task and track.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio451700_TrackInfoErrorRunnable implements Runnable {
	
	final Audio451700 audio;
	
	Audio451700_TrackInfoErrorRunnable(final Audio451700 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
