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
        Audio451713.showTrackInfo(this$0, val$a, result);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only codes -3 and -1 keep the response text in lastBadHtml. All other codes, including
        // -4 and -2, are ignored.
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
