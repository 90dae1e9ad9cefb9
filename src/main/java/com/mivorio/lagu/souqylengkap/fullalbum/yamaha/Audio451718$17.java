package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio451718$17 implements TrackInfoListener {
    final /* synthetic */ Audio451718 this$0;
    final /* synthetic */ AudioItem valItem;

    Audio451718$17(Audio451718 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.valItem = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing the track info. Title and description always come
     * from valItem.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.valItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a plain track.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.valItem.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
