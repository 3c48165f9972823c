/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast. The activity's
 * track info fields are left unchanged.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class Audio187360TrackInfoErrorRunnable implements Runnable
{
	final /* synthetic */ Audio187360 activity;
	
	Audio187360TrackInfoErrorRunnable(final Audio187360 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dismisses dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
