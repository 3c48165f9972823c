/*
 * Runs when a track info lookup fails on an Audio187370 screen. It removes dialog 3 and then shows
 * a long toast that track info could not be got.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

// Inner class Audio187370TrackInfoErrorRunnable

final class Audio187370TrackInfoErrorRunnable implements Runnable {
    
	final Audio187370 outer;
	
	Audio187370TrackInfoErrorRunnable (Audio187370 outer0) {
		outer = outer0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); 
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
