package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Routes the download outcome for one item back to the activity.
 */
final class TrackInfoDownloadListener implements DataSourceCallbacks.DownloadListener
{
    final Audio365957 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio365957 audio365957, AudioItem audioitem)
    {
        activity = audio365957;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        activity.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String content, int code)
    {
        // Only these two codes keep the content. Any other error is dropped silently.
        if (code == -3 || code == -1)
            activity.lastLoadedHtml = content;
    }

}
