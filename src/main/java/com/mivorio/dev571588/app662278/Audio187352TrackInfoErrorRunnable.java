/*
 * Removes dialog 3 on an Audio187352 screen and shows a long toast that track info could not be
 * got.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class Audio187352TrackInfoErrorRunnable implements Runnable {
	final Audio187352 audio;

	Audio187352TrackInfoErrorRunnable(Audio187352 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
