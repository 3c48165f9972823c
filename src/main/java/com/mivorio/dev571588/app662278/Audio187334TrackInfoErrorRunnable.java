/*
 * Runs when a track info lookup fails: shows a long unable_to_get_track_info toast and opens no
 * other dialog.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class Audio187334TrackInfoErrorRunnable implements Runnable {
    final Audio187334 outer;
    Audio187334TrackInfoErrorRunnable(Audio187334 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        // Dialog 3 is dismissed before the error toast appears.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
