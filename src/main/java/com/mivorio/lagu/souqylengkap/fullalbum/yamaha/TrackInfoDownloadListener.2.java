package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class TrackInfoDownloadListener implements DownloadListener {
    final Audio451704 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio451704 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html on the owner. Other errors are ignored
        // here.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
