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
        outer.stopBlinking();
        outer.infoTitle = item.title;
		// Missing track info sets artist, album and year to empty strings instead of leaving the
		// previous track's values.
		if (trackInfo == null) {
			// No track info available
			outer.infoArtist = ""; 
			outer.infoAlbum = ""; 
			outer.infoYear = "";
		} else {
			outer.infoArtist = trackInfo.artist; 
			outer.infoAlbum = trackInfo.album; 
			outer.infoYear = trackInfo.year;
		}
		outer.infoShoutcast = ""; 
		outer.infoDescription = item.description; 
		outer.updateTrackInfo();
        // Set before startRefreshing and showDialog(2) run.
        outer.showingTrackInfo = true;  
        outer.startRefreshing();
        outer.showDialog(2); 
	}
}
