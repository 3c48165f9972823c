/*
 * Runnable that dismisses dialog 3 on the owner and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio187365 owner;

    TrackInfoErrorTask(Audio187365 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
