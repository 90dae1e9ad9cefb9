package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio451704 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio451704 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.hideProgress();
        this.owner.trackInfoTitle = this.item.title;
        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Views are reset before the update so the newly set fields are shown.
        this.owner.resetTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoViews();
        this.owner.showDialog(2);
    }
}
