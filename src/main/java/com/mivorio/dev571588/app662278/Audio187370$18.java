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
		outer.resetPlayer(); 
		// Unlike the track-info callback, this prepares the player before setting the track
		// fields, and leaves artist, album and genre empty.
		outer.preparePlayer();
        outer.trackTitle = item.title;
	    outer.trackArtist = ""; 
		outer.trackAlbum = ""; 
		outer.trackGenre = ""; 
		outer.trackComment = "";
	    outer.trackDescription = item.description; 
	    outer.updateTrackInfo(); 
	    outer.playerDialogRequested = true; 
	    outer.showDialog(2); 
	}
}
