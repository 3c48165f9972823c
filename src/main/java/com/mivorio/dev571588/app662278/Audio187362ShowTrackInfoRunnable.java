/*
 * Shows track info for one item on an Audio187362 screen without lookup data, using the item's
 * title and description with the other fields empty.
 */
package com.mivorio.dev571588.app662278;

final class Audio187362ShowTrackInfoRunnable implements Runnable {
	final Audio187362 outer;
	final AudioItem item;

	Audio187362ShowTrackInfoRunnable(Audio187362 paramAudiosplash, AudioItem paramPlayList) {
		this.outer = paramAudiosplash;
		this.item = paramPlayList;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Both accessors run before the fields change, while access$5100 runs after they are all
		// set.
		Audio187362.access$5300(outer);
		Audio187362.access$5500(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio187362.access$5100(outer);

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
