package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.os.AsyncTask;

/**
 * Base of the track-info loads (a live stream's status page, an asset's or a file's tags). The
 * screens keep the running one in a field so that closing the progress dialog or destroying the
 * screen can cancel it; a cancelled load reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
