/*
 * Runs when a track info lookup fails on an Audio187368 screen. Dialog 3 is removed, then a long
 * toast says track info could not be got.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class Audio187368TrackInfoErrorRunnable
    implements Runnable
{

    final Audio187368 activity;

    Audio187368TrackInfoErrorRunnable(Audio187368 audio187368)
    {
        activity = audio187368;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
