/*
 * Runnable that removes dialog 3 and shows dialog 2 on Audio451719, taking only the AudioItem's
 * title and description and blanking artist, album, year and shoutcast.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class ShowFallbackTrackInfoRunnable implements Runnable {
	final Audio451719 outer;
	final AudioItem item;

	ShowFallbackTrackInfoRunnable(Audio451719 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
