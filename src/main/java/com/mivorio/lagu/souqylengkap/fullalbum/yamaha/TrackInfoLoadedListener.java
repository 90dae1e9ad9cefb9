/*
 * Receives a track-info lookup result for one item, fills the track-info fields of the host it was
 * built with, removes dialog 3 and shows dialog 2. Exactly one of activity and owner is non-null,
 * fixed by the constructor used, and onTrackInfo branches on owner. Title and description always
 * come from the item; artist, album and year come from the TrackInfo, or become empty strings when
 * it is null.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio365957 activity;
    final Audio451704 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio365957 audio365957, AudioItem audioitem)
    {
        activity = audio365957;
        owner = null;
        item = audioitem;
    }

    TrackInfoLoadedListener(Audio451704 owner, AudioItem item) {
        this.activity = null;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The owner path clears pendingTask and pendingItem and zeroes the scroll itself, where
        // the activity path calls resetTrackInfo and resetTrackInfoScroll.
        if (owner != null) {
            this.owner.removeDialog(3);
            this.owner.pendingTask = null;
            this.owner.trackInfoTitle = this.item.title;
            if (trackinfo != null) {
                this.owner.trackInfoArtist = trackinfo.artist;
                this.owner.trackInfoAlbum = trackinfo.album;
                this.owner.trackInfoYear = trackinfo.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            // New info opens scrolled to the top; the fetch is done once the fields are set.
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.pendingItem = null;
            this.owner.showDialog(2);
            return;
        }
        // Here prepareTrackInfoDialog runs after the fields are set, just before the dialog is
        // shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
