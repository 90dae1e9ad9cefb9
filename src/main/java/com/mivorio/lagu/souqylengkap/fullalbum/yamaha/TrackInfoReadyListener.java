/*
 * Fills the Audio451719 track-info fields the same way as the fallback runnable, but takes artist,
 * album and year from the TrackInfo, or blanks them when it is null.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio451719 outer;
	final AudioItem item;

	TrackInfoReadyListener(Audio451719 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo gives blank strings, not null, for artist, album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
