/*
 * Receives the outcome of a track info download for one item on behalf of Audio451713. A result is
 * passed, together with the item, to showTrackInfo. An error resets the activity's track info,
 * posts the failure runnable to the activity's handler and, for two of the error codes, stores the
 * response text.
 */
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
        // Only a page that is no status page and a bad URL keep the response text in lastBadHtml;
        // the others may pass on a retry. Every code ends the load with the failure toast.
        activity.resetTrackInfo();
        // The posted runnable only removes dialog 3 and shows a toast, so storing lastBadHtml
        // after posting does not change what it does.
        activity.handler.post(new Audio451713_TrackInfoErrorRunnable(activity));
        switch (errorCode) {
            case DataSourceCallbacks.ERROR_NOT_STATUS_PAGE:
            case DataSourceCallbacks.ERROR_BAD_URL:
                activity.lastBadHtml = response;
                break;
            case DataSourceCallbacks.ERROR_HTTP_STATUS:
            case DataSourceCallbacks.ERROR_NO_ANSWER:
            default:
                break;
        }
    }
}
