package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Fills the activity's track-info fields for one item, then shows the info dialog.
 */
final class TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio365957 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio365957 audio365957, AudioItem audioitem)
    {
        activity = audio365957;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.unbindDrawables();
        activity.trackInfoTitle = item.title;
        // Missing track info gives empty strings rather than nulls for artist, album and year.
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
        activity.updateKeepScreenOnFlag();
        activity.showingTrackInfo = true;
        // Fields are set and views refreshed before showDialog, so the dialog shows the new
        // values.
        activity.refreshViews();
        activity.showDialog(2);
    }
}
