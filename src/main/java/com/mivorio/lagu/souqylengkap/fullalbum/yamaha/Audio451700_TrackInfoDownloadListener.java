/*
 * Handles the outcome of a track-info download for one AudioItem on an Audio451700 screen. A
 * result is handed to showTrackInfo together with that item; an error clears pendingTask and
 * pendingTrack and then queues Audio451700_TrackInfoErrorRunnable with runOnUiThread.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio451700_TrackInfoDownloadListener implements DataSourceCallbacks.DownloadListener {
	
	final AudioItem item;
	final Audio451700 audio;
	
	Audio451700_TrackInfoDownloadListener(final Audio451700 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult metaData) {
		audio.showTrackInfo(item, metaData);
	}

	@Override
	public final void onError(final String streamUrl, final int errorCode) {
		// Only those two codes record the stream URL in lastBadHtml; every failure ends the
		// request with the failure toast.
		if (errorCode == DataSourceCallbacks.ERROR_NOT_STATUS_PAGE || errorCode == DataSourceCallbacks.ERROR_BAD_URL) {
			audio.lastBadHtml = streamUrl;
		}
		audio.pendingTask = null;
		audio.pendingTrack = null;
		audio.runOnUiThread(new Audio451700_TrackInfoErrorRunnable(audio));
	}
}
