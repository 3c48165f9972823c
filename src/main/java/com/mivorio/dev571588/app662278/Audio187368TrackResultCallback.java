/*
 * Passes a track lookup's outcome for one item back to its Audio187368 screen, and a result goes
 * to showTrackInfo with the stored item.
 */
package com.mivorio.dev571588.app662278;

final class Audio187368TrackResultCallback
    implements LoadListener.ResultCallback
{
    
    final Audio187368 activity;
    final AudioItem item;
    
    Audio187368TrackResultCallback(Audio187368 audio187368, AudioItem audioitem)
    {
        activity = audio187368;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        activity.showTrackInfo(item, trackresult);
    }
    
    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the HTML, and other codes are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
