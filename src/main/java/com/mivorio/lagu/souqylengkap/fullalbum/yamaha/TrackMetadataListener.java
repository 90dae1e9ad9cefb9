/*
 * Passes a metadata download result and the AudioItem to showTrackInfo on Audio451719. On error it
 * resets the track info and posts a TrackInfoErrorRunnable to the UI thread.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class TrackMetadataListener implements DataSourceCallbacks.DownloadListener {
	final Audio451719 outer;
	final AudioItem item;

	TrackMetadataListener(Audio451719 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String content, int responseCode) {
        // Only those two codes keep the response body in lastBadHtml; other codes leave it
        // unchanged.
        if (responseCode == DataSourceCallbacks.ERROR_NOT_STATUS_PAGE || responseCode == DataSourceCallbacks.ERROR_BAD_URL) {
            outer.lastBadHtml = content;
        }
        outer.resetTrackInfo();
        outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
	}
}
