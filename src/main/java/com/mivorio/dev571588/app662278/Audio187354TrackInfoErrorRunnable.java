/*
 * Runs when a track info lookup fails on an Audio187354 screen. It removes dialog 3 and shows a
 * long toast saying track info is unavailable.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class Audio187354TrackInfoErrorRunnable implements Runnable {
    final Audio187354 activity;

    Audio187354TrackInfoErrorRunnable(Audio187354 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
