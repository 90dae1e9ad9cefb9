package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/** Download callbacks for a track's info. */
final class Audio451713_TrackInfoDownloadListener implements DataSourceCallbacks.DownloadListener {
    final Audio451713 activity;
    final AudioItem item;

    Audio451713_TrackInfoDownloadListener(Audio451713 audio451713, AudioItem audioitem) {
        activity = audio451713;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only codes -3 and -1 keep the response text in lastBadHtml; -4 and -2 may pass on a
        // retry. Every code ends the load with the failure toast.
        activity.resetTrackInfo();
        activity.handler.post(new Audio451713_TrackInfoErrorRunnable(activity));
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = response;
                break;
            case -4:
            case -2:
            default:
                break;
        }
    }
}
