/*
 * Handles a failed track info lookup on an Audio187338 screen. Dialog 3 is removed, then a long
 * toast reports that track info could not be got.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class Audio187338TrackInfoErrorRunnable implements Runnable {

    final Audio187338 activity;

    Audio187338TrackInfoErrorRunnable(Audio187338 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
