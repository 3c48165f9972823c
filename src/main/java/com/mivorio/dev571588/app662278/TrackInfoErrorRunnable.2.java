/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio187351 outer;

    TrackInfoErrorRunnable(Audio187351 activity)
    {
        this.outer = activity;
    }

    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
