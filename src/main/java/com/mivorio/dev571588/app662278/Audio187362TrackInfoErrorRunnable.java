/*
 * On a failed lookup, removes dialog 3 and shows a long unable_to_get_track_info toast; dialog 2
 * is not opened.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class Audio187362TrackInfoErrorRunnable implements Runnable {
	final Audio187362 outer;

	Audio187362TrackInfoErrorRunnable(Audio187362 paramAudiosplash) {
		this.outer = paramAudiosplash;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
