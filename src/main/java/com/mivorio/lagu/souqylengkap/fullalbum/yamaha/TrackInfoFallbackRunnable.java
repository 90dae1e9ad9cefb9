/*
 * Shows the track-info dialog filled only from the item itself: it removes dialog 3, resets and
 * prepares the activity's track-info state, takes title and description from the item with empty
 * artist, album, year and shoutcast fields, then shows dialog 2.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio365957 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio365957 audio365957, AudioItem audioitem)
    {
        activity = audio365957;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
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
