package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio365960$18 implements Runnable {

	final Audio365960 outer;
	final AudioItem item;

	Audio365960$18(Audio365960 base, AudioItem audioItem) {
		outer = base;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows only the title and description. Unlike the listener path, access$5500 runs before
		// the fields are set.
		outer.removeDialog(3);
		Audio365960.access$5300(outer);
		Audio365960.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio365960.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
