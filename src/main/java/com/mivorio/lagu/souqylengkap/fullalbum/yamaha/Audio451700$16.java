package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio451700$16 implements MetadataFetchTask.DownloadListener {
	
	final AudioItem item;
	final Audio451700 audio;
	
	Audio451700$16(final Audio451700 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final StreamMetadata metaData) {
		Audio451700.showTrackInfo(audio, item, metaData);
	}

	@Override
	public final void onFailure(final String streamUrl, final int errorCode) {
		// Only codes -3 and -1 record the stream URL in lastBadHtml; any other failure code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = streamUrl;
		}
	}
}
