/*
 * Closes dialog 3 and shows a long unable_to_get_track_info toast, without opening the track info
 * dialog.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class Audio187329TrackInfoErrorRunnable implements Runnable
{
	final Audio187329 activity;
	
	Audio187329TrackInfoErrorRunnable(Audio187329 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
