/*
 * Fills and opens the Audio451713 track info dialog once the track info for one item has arrived.
 * Title and description come from the item, and artist, album and year come from the TrackInfo.
 * The scroll is reset, showingTrackInfo is set and prepareTrackInfoDialog runs before dialog 2
 * replaces dialog 3.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/** Fills in and shows the track info dialog from the received track info. */
final class Audio451713_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio451713 activity;
    final AudioItem item;

    Audio451713_TrackInfoLoadedListener(Audio451713 audio451713, AudioItem audioitem) {
        activity = audio451713;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with those three fields blank. A non-null one
        // is copied as it is, so a null artist inside it stays null rather than becoming "".
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a track.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after every field is set, which is the reverse of the
        // fallback runnable's order.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
