package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Shows dialog 2 with only valItem's title and description; artist, album, year and shoutcast stay
 * empty.
 */
final class Audio451718$18 implements Runnable {
    final /* synthetic */ Audio451718 this$0;
    final /* synthetic */ AudioItem valItem;

    Audio451718$18(Audio451718 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.valItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Unlike the TrackInfoListener path, prepareTrackInfo runs here before the fields are
        // filled.
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.valItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.valItem.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
