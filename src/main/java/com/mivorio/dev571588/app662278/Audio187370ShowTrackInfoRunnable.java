/*
 * Copies one item's title and description into the outer screen's track-info fields, clearing the
 * others, then closes dialog 3, stops the blinking and opens dialog 2.
 */
package com.mivorio.dev571588.app662278;

// Inner class Audio187370ShowTrackInfoRunnable

final class Audio187370ShowTrackInfoRunnable implements Runnable {
    
	final Audio187370 outer;
	final AudioItem item;
	
	Audio187370ShowTrackInfoRunnable (Audio187370 outer0, AudioItem item0) {
		outer = outer0;
		item = item0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); 
		outer.stopBlinking(); 
		// Unlike the track-info callback, this leaves artist, album and year empty.
        outer.infoTitle = item.title;
	    outer.infoArtist = ""; 
		outer.infoAlbum = ""; 
		outer.infoYear = ""; 
		outer.infoShoutcast = "";
	    outer.infoDescription = item.description; 
	    // Runs only after every field is set, so the refresh shows this item rather than the
	    // previous track.
	    outer.updateTrackInfo(); 
	    outer.showingTrackInfo = true; 
	    outer.showDialog(2); 
	}
}
