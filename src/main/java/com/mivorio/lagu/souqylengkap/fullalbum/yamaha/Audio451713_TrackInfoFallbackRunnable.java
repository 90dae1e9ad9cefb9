/*
 * Opens the Audio451713 track info dialog, id 2, in place of dialog 3 without any fetched details.
 * The activity's track info is reset and prepared, the fields are set from the item alone, the
 * scroll is reset, showingTrackInfo is raised, and then dialog 2 is shown.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio451713_TrackInfoFallbackRunnable implements Runnable {
    final Audio451713 activity;
    final AudioItem item;

    Audio451713_TrackInfoFallbackRunnable(Audio451713 audio451713, AudioItem audioitem) {
        activity = audio451713;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, whereas the loaded listener
        // calls it only after they are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Every other field is blanked so nothing from an earlier track remains.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
