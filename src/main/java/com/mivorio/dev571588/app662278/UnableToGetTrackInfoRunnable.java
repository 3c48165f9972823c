/*
 * Removes dialog 3 on the activity, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable 
{
	final Audio187371 activity;
	
	UnableToGetTrackInfoRunnable(Audio187371 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
