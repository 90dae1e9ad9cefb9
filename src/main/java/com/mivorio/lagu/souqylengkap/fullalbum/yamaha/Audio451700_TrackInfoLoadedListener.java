/*
 * Fills an Audio451700 screen's track-info fields from a tag lookup for one AudioItem and opens
 * dialog 2. Title and description come from the item, artist, album and year from the TrackInfo,
 * and the shoutcast text is always cleared.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio451700_TrackInfoLoadedListener implements TrackInfoListener {
	
	final AudioItem item;
	final Audio451700 audio;
	
	Audio451700_TrackInfoLoadedListener(final Audio451700 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		// pendingTask is cleared at once, while pendingTrack stays set until the fields below are
		// filled.
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// New info opens at the top of the dialog.
		audio.trackInfoScrollY = 0;
		// The request is done once the fields are filled and showingTrackInfo is set.
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}
