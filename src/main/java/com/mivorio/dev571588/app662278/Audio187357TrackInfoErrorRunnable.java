/*
 * Removes dialog 3 on an Audio187357 screen and shows a long toast that track info could not be
 * got.
 */
package com.mivorio.dev571588.app662278;

import android.widget.Toast;

final class Audio187357TrackInfoErrorRunnable implements Runnable
{
	final Audio187357 outer;

	Audio187357TrackInfoErrorRunnable(Audio187357 audio187357)
	{
		outer = audio187357;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
