/*
 * Adapts the result callback of a track lookup to the activity: a result is passed with its
 * AudioItem to showInfoFor, and some errors are recorded.
 */
package com.mivorio.dev571588.app662278;

final class TrackLoadCallback implements LoadListener.ResultCallback {
	final Audio187350 activity;
	final AudioItem item;
	
    TrackLoadCallback(Audio187350 audio187350, AudioItem audioitem)
    {
		super();
        this.activity = audio187350;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        activity.showInfoFor(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 are acted on, storing the error text in lastBadHtml; every other
        // code is ignored.
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
            activity.lastBadHtml = s;
            break;
        }
    }
}
