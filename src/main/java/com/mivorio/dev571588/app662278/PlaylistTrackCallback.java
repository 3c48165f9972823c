/*
 * Passes a TrackInfoFetcher result for one AudioItem to Audio187351.showTrackInfo; for error types
 * -3 and -1 it stores the returned html in lastBadHtml and ignores all other errors.
 */
package com.mivorio.dev571588.app662278;

final class PlaylistTrackCallback implements TrackInfoFetcher.ResultCallback
{
    final Audio187351 outer;
    final AudioItem item;

    PlaylistTrackCallback(Audio187351 activity, AudioItem item)
    {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorType)
    {
        switch (errorType)
        {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }
}
