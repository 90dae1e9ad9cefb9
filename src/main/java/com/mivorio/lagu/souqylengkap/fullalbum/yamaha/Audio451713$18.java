package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio451713$18 implements Runnable {
    final Audio451713 this$0;
    final AudioItem val$a;

    Audio451713$18(Audio451713 audio451713, AudioItem audioitem) {
        this$0 = audio451713;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$a.title;
        // Every other field is blanked so nothing from an earlier track remains.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.fillTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
