/*
 * Runnable that removes dialog 3 of the given Audio187350 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio187350 activity;

    TrackInfoErrorTask(Audio187350 audio187350)
    {
		super();
        this.activity = audio187350;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
