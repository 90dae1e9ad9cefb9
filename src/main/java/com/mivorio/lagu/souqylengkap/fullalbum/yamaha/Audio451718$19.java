package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of opening the track info dialog.
 */
final class Audio451718$19 implements Runnable {
    final /* synthetic */ Audio451718 this$0;

    Audio451718$19(Audio451718 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
