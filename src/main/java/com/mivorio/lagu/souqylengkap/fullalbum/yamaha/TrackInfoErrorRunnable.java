/*
 * Posted after a track-info fetch fails: it removes dialog 3 from the activity it was built with
 * and shows a long toast that track info could not be got.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final MivorioActivity activity;

    TrackInfoErrorRunnable(Audio365957 audio365957)
    {
        activity = audio365957;
    }

    TrackInfoErrorRunnable(Audio451719 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
