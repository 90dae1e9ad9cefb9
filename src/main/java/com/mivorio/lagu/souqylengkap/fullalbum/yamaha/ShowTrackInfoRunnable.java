/*
 * Fills the owner's info fields from the item alone and leaves artist, album, year and shoutcast
 * empty. It then clears the pending request and replaces dialog 3 with dialog 2.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class ShowTrackInfoRunnable
	implements Runnable {

	private final AudioItem item;

	private final Audio375787 owner;

	ShowTrackInfoRunnable(final Audio375787 owner, final AudioItem fileInfo) {
		this.owner = owner;
		item = fileInfo;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
