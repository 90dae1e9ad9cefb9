package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/** Download callbacks for a track's info. */
final class Audio451713$16 implements DataSourceCallbacks.DownloadListener {
    final Audio451713 this$0;
    final AudioItem val$a;

    Audio451713$16(Audio451713 audio451713, AudioItem audioitem) {
        this$0 = audio451713;
        val$a = audioitem;
    }

    @Override
    public final void onResult(LoadResult result) {
        this$0.showTrackInfo(val$a, result);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only codes -3 and -1 keep the response text in lastBadHtml; -4 and -2 may pass on a
        // retry. Every code ends the load with the failure toast.
        this$0.resetTrackInfo();
        this$0.handler.post(new Audio451713$19(this$0));
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadHtml = response;
                break;
            case -4:
            case -2:
            default:
                break;
        }
    }
}
