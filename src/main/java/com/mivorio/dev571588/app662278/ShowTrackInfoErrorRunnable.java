/*
 * Removes dialog 3 from the owning activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

    final Audio187367 owner;

    ShowTrackInfoErrorRunnable(Audio187367 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
