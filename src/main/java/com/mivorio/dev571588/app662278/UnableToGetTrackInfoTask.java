/*
 * Closes dialog 3 and shows a long toast with the "unable to get track info" string, using the
 * owner as the context.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Audio187355 owner;

    UnableToGetTrackInfoTask(Audio187355 audio187355) {
        owner = audio187355;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
