/*
 * Handles the outcome of a track-info download for one AudioItem on an Audio365960 screen. A
 * result goes to showTrackInfo with the item this listener was built for; an error clears the
 * screen's trackInfoTask and pendingTrackItem and then queues Audio365960_TrackInfoErrorRunnable
 * on the UI thread.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio365960_TrackInfoDownloadListener implements DataSourceCallbacks.DownloadListener {
	final Audio365960 outer;
	final AudioItem item;

	Audio365960_TrackInfoDownloadListener(Audio365960 base, AudioItem audioItem) {
		outer = base;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult lr) {
		// Passes the result on together with the item this listener was created for.
		outer.showTrackInfo(item, lr);
	}

	@Override
	public final void onError(String html, int action) {
		// Only those two codes keep the html; every failure ends the fetch with the toast.
		if (action == DataSourceCallbacks.ERROR_NOT_STATUS_PAGE || action == DataSourceCallbacks.ERROR_BAD_URL) {
			outer.lastBadHtml = html;
		}
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.runOnUiThread(new Audio365960_TrackInfoErrorRunnable(outer));
	}
}
