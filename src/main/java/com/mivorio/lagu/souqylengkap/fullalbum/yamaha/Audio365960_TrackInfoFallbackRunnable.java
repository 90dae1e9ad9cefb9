/*
 * Opens the Audio365960 track-info dialog from the item alone, with no downloaded data: after
 * dropping dialog 3 it ends the pending request, blanks artist, album, year and shoutcast, and
 * resets the scroll to the top before calling showDialog(2).
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio365960_TrackInfoFallbackRunnable implements Runnable {

	final Audio365960 outer;
	final AudioItem item;

	Audio365960_TrackInfoFallbackRunnable(Audio365960 base, AudioItem audioItem) {
		outer = base;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows only the title and description. Unlike the listener path, the pending item is cleared before
		// the fields are set.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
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
