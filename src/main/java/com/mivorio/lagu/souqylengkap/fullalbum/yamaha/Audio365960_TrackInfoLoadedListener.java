/*
 * Fills an Audio365960 screen's track-info fields from a tag lookup for one AudioItem and opens
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * TrackInfo when there is one.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio365960_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio365960 outer;
	final AudioItem item;

	Audio365960_TrackInfoLoadedListener(Audio365960 base, AudioItem audioItem) {
		outer = base;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before filling the fields and showing dialog 2.
		outer.removeDialog(3);
		outer.trackInfoTask = null;		
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;			
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared for track info.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
