/*
 * Opens the Audio451700 track-info dialog from the item alone, with no downloaded data. It drops
 * dialog 3, blanks artist, album, year and shoutcast, resets the scroll offset to 0, sets
 * showingTrackInfo and then calls showDialog(2).
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio451700_TrackInfoFallbackRunnable implements Runnable {
	
	final AudioItem item;
	final Audio451700 audio;
	
	Audio451700_TrackInfoFallbackRunnable(final Audio451700 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The request is done before the item's title and description are set.
		audio.pendingTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
