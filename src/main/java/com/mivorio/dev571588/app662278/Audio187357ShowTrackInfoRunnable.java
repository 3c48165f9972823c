/*
 * Shows track info for one item on an Audio187357 screen when no lookup data exists. Blinking
 * stops, and the fields get the item's title and description with the rest empty.
 */
package com.mivorio.dev571588.app662278;

final class Audio187357ShowTrackInfoRunnable implements Runnable
{
	final Audio187357 outer;
	final AudioItem item;

	Audio187357ShowTrackInfoRunnable(Audio187357 audio187357, AudioItem audioitem)
	{
		this.outer = audio187357;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.stopStatusBlink();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
