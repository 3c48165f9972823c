/*
 * Fills an Audio187357 screen's track fields from a lookup's TrackInfo and shows dialog 2. Title
 * and description always come from the item.
 */
package com.mivorio.dev571588.app662278;

final class Audio187357TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio187357 outer;
	final AudioItem item;

	Audio187357TrackInfoLoadedCallback(Audio187357 audio187357, AudioItem audioitem)
	{
		outer = audio187357;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.stopStatusBlink();
		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			// A null TrackInfo blanks artist, album and year rather than keep the previous values.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// prepareTrackInfo ends the lookup once every field is set.
		outer.prepareTrackInfo();
		// showingTrackInfo is set only after prepareTrackInfo, right before the dialog.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
