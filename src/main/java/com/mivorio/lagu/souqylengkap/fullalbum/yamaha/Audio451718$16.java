package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Download listener for one track. When the result arrives, it shows track info for valItem.
 */
final class Audio451718$16 implements DataSourceCallbacks.DownloadListener {
    final /* synthetic */ Audio451718 this$0;
    final /* synthetic */ AudioItem valItem;

    Audio451718$16(Audio451718 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.valItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.this$0.showTrackInfoDialog(this.valItem, result);
    }

    @Override
    public final void onError(String message, int resultCode) {
        // Only result codes -3 and -1 keep the message in lastBadHtml. Every error closes
        // dialog 3 with the failure toast.
        if (resultCode == -3 || resultCode == -1) {
            this.this$0.lastBadHtml = message;
        }
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfo();
        this.this$0.runOnUiThread(new Audio451718$19(this.this$0));
    }
}
