package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Routes the download outcome for one item back to the activity.
 */
final class TrackInfoDownloadListener implements DataSourceCallbacks.DownloadListener
{
    final Audio365957 activity;
    final Audio451704 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio365957 audio365957, AudioItem audioitem)
    {
        activity = audio365957;
        owner = null;
        item = audioitem;
    }

    TrackInfoDownloadListener(Audio451704 owner, AudioItem item) {
        this.activity = null;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        if (owner != null) {
            this.owner.showTrackInfo(this.item, loadresult);
            return;
        }
        activity.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String content, int code)
    {
        if (owner != null) {
            // Only those two error codes keep the returned url on the owner. Every error ends the
            // load with the failure toast.
            if (code == DataSourceCallbacks.ERROR_NOT_STATUS_PAGE || code == DataSourceCallbacks.ERROR_BAD_URL) {
                this.owner.lastBadHtml = content;
            }
            this.owner.pendingTask = null;
            this.owner.pendingItem = null;
            this.owner.runOnUiThread(new TrackInfoErrorTask(this.owner));
            return;
        }
        // Only these two codes keep the content. Every error ends the load with the failure toast.
        if (code == DataSourceCallbacks.ERROR_NOT_STATUS_PAGE || code == DataSourceCallbacks.ERROR_BAD_URL)
            activity.lastLoadedHtml = content;
        activity.resetTrackInfo();
        activity.handler.post(new TrackInfoErrorRunnable(activity));
    }

}
