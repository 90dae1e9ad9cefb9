/*
 * Posted to the UI thread by MetadataDownloadListener on error; it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

final class UnableToGetInfoRunnable
	implements Runnable {
	
	private final Audio375787 owner;

    UnableToGetInfoRunnable(final Audio375787 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        
        Toast.makeText(
            owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
