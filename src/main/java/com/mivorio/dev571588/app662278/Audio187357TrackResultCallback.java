/*
 * Passes a track lookup's outcome for one item back to its Audio187357 screen.
 */
package com.mivorio.dev571588.app662278;

final class Audio187357TrackResultCallback implements LoadListener.ResultCallback
{
	final Audio187357 outer;
	final AudioItem item;

	Audio187357TrackResultCallback(Audio187357 audio187357, AudioItem audioitem)
	{
		this.outer = audio187357;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult info)
	{
		this.outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorType)
	{
		// Only codes -3 and -1 keep the HTML in lastBadHtml, and other errors change nothing.
		if (errorType == -3 || errorType == -1)
		{
			this.outer.lastBadHtml = html;
		}
	}

}
