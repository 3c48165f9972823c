package com.mivorio.dev571588.app662278;

// Inner class Audio187370$17

final class Audio187370$17 implements TrackInfoCallback {
    
	final Audio187370 outer;
	final AudioItem item;
	
	Audio187370$17 (Audio187370 outer0, AudioItem item0) {
		outer = outer0;
		item = item0;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(3); 
        outer.resetPlayer();
        outer.trackTitle = item.title;
		// Missing track info sets artist, album and genre to empty strings instead of leaving the
		// previous track's values.
		if (trackInfo == null) {
			// No track info available
			outer.trackArtist = ""; 
			outer.trackAlbum = ""; 
			outer.trackGenre = "";
		} else {
			outer.trackArtist = trackInfo.artist; 
			outer.trackAlbum = trackInfo.album; 
			outer.trackGenre = trackInfo.genre;
		}
		outer.trackComment = ""; 
		outer.trackDescription = item.description; 
		outer.updateTrackInfo();
        // Set before preparePlayer and showDialog(2) run.
        outer.playerDialogRequested = true;  
        outer.preparePlayer();
        outer.showDialog(2); 
	}
}
