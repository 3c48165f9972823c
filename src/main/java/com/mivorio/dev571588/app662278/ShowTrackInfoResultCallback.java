/*
 * Passes a lookup result for its item to the activity's showTrackInfo; on error only codes -3 and
 * -1 keep the returned content in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev571588.app662278;

final class ShowTrackInfoResultCallback implements LoadListener.ResultCallback 
{
	final Audio187371 activity;
	final AudioItem item;
	
	ShowTrackInfoResultCallback(Audio187371 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) 
	{
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String content, int code) 
	{
		if (code == -3 || code == -1) {
			activity.lastBadHtml = content;
		}
	}
}
