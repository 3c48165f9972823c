package com.mivorio.dev571588.app662278;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be
 * loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {

	private final Audio187346 audio;

	TrackInfoErrorRunnable(Audio187346 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed first so it does not stay open behind the toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
