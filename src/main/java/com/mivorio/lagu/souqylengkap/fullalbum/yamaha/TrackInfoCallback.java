/*
 * Shows a track lookup result: artist, album and year come from trackInfo, title and description
 * from the item, and dialog 3 is replaced by dialog 2.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class TrackInfoCallback 
	implements TrackInfoListener {

	private final AudioItem item;
	private final Audio375787 owner;

	TrackInfoCallback(final Audio375787 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.lagu.souqylengkap.fullalbum.yamaha.TrackInfoListener#onTrackInfo(com.mivorio.lagu.souqylengkap.fullalbum.yamaha.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		         
		                   // trackInfoTask is cleared first, while trackInfoItem is cleared only
		                   // after the fields are set.
		                   owner.trackInfoTask = null;
		                   owner.infoTitle = item.title;
		                   // A null result still opens the dialog, with empty strings instead of
		                   // artist, album and year.
		                   if (trackInfo != null) {
		                       owner.infoArtist = trackInfo.artist;
		                       owner.infoAlbum = trackInfo.album;
		                       owner.infoYear = trackInfo.year;
		                   } else {
		                       owner.infoArtist = "";
		                       owner.infoAlbum = "";
		                       owner.infoYear = "";
		                   }
		                   owner.infoShoutcast = "";
		                   owner.infoDescription = item.description;
		                   // The request is done once every field is set.
		                   owner.infoScrollY = 0;
		                   owner.showingTrackInfo = true;
		                   owner.trackInfoItem = null;
		                   owner.showDialog(2);					
	}

}
