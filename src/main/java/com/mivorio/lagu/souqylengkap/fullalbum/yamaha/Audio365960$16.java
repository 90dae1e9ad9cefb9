package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio365960$16 implements DataSourceCallbacks.DownloadListener {
	final Audio365960 outer;
	final AudioItem item;

	Audio365960$16(Audio365960 base, AudioItem audioItem) {
		outer = base;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult lr) {
		// Passes the result on together with the item this listener was created for.
		Audio365960.access$3300(outer, item, lr);
	}

	@Override
	public final void onStatus(String html, int action) {
		// Only action codes -3 and -1 keep the html. Every other code is ignored.
		if (action == -3 || action == -1) {
			outer.lastBadHtml = html;
		}
	}
}
