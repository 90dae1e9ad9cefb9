/*
 * Opens the Audio451718 track info dialog from the item alone, replacing dialog 3. The activity's
 * track info is cleared and prepared, the six fields are set, refreshTrackInfo runs,
 * showingTrackInfo is raised, and then dialog 2 is shown.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Shows dialog 2 with only item's title and description; artist, album, year and shoutcast stay
 * empty.
 */
final class Audio451718_TrackInfoFallbackRunnable implements Runnable {
    final Audio451718 activity;
    final AudioItem item;

    Audio451718_TrackInfoFallbackRunnable(Audio451718 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike the TrackInfoListener path, prepareTrackInfo runs here before the fields are
        // filled.
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // refreshTrackInfo is called only once all six fields hold their new values.
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
