/*
 * Runnable that closes the owner's dialog 3, clears its pending task and item, and shows dialog 2
 * with only the item's title and description, all other track-info fields blank.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

final class TrackInfoFallbackTask implements Runnable {
    final Audio451704 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio451704 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clearing both pending references first means this fallback is the last result for that
        // request.
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll is reset to the top and showingTrackInfo set before showDialog(2), since the
        // dialog shows these fields.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
