/*
 * Fills and opens the Audio451718 track info dialog once the track info for one item has arrived.
 * Artist, album and year come from the TrackInfo when there is one, while title and description
 * always come from the item. refreshTrackInfo and prepareTrackInfo then run, and dialog 2 replaces
 * dialog 3.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class Audio451718_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio451718 activity;
    final AudioItem item;

    Audio451718_TrackInfoLoadedListener(Audio451718 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing the track info. Title and description always come
     * from item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves the three fields blank. A non-null one is copied field by field,
        // so any null among its fields stays null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a plain track.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        // prepareTrackInfo runs only after refreshTrackInfo and the showingTrackInfo flag, just
        // before the dialog is shown.
        this.activity.prepareTrackInfo();
        this.activity.showDialog(2);
    }
}
