package com.mivorio.dev571588.app662278;

// Inner class Audio187370$18

final class Audio187370$18 implements Runnable {
    
	final Audio187370 outer;
	final AudioItem item;
	
	Audio187370$18 (Audio187370 outer0, AudioItem item0) {
		outer = outer0;
		item = item0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); 
		outer.stopBlinking(); 
		// Unlike the track-info callback, this starts the refresh spinner before setting the track
		// fields, and leaves artist, album and year empty.
		outer.startRefreshing();
        outer.infoTitle = item.title;
	    outer.infoArtist = ""; 
		outer.infoAlbum = ""; 
		outer.infoYear = ""; 
		outer.infoShoutcast = "";
	    outer.infoDescription = item.description; 
	    outer.updateTrackInfo(); 
	    outer.showingTrackInfo = true; 
	    outer.showDialog(2); 
	}
}
