/*
 * Receives the outcome of a track info download for one item on behalf of Audio451718. On an
 * error, the message is kept for two of the codes. The activity's track info is then cleared and
 * prepared, and the failure runnable is queued on the UI thread.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Download listener for one track. When the result arrives, it shows track info for item.
 */
final class Audio451718_TrackInfoDownloadListener implements DataSourceCallbacks.DownloadListener {
    final Audio451718 activity;
    final AudioItem item;

    Audio451718_TrackInfoDownloadListener(Audio451718 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.activity.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(String message, int resultCode) {
        // Only those two result codes keep the message in lastBadHtml. Every error closes
        // dialog 3 with the failure toast.
        if (resultCode == DataSourceCallbacks.ERROR_NOT_STATUS_PAGE || resultCode == DataSourceCallbacks.ERROR_BAD_URL) {
            this.activity.lastBadHtml = message;
        }
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfo();
        // runOnUiThread runs the runnable at once when called on the UI thread and posts it
        // otherwise, so lastBadHtml and the cleared fields are already in place by then.
        this.activity.runOnUiThread(new Audio451718_TrackInfoErrorRunnable(this.activity));
    }
}
