package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio451719 outer;

	TrackInfoErrorRunnable(Audio451719 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, as on the success paths.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
