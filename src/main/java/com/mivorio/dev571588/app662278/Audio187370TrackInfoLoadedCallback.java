package com.mivorio.dev571588.app662278;

// Inner class Audio187370TrackInfoLoadedCallback

final class Audio187370TrackInfoLoadedCallback implements TrackInfoCallback {
    
	final Audio187370 outer;
	final AudioItem item;
	
	Audio187370TrackInfoLoadedCallback (Audio187370 outer0, AudioItem item0) {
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
        // Set before showDialog(2) runs.
        outer.showingTrackInfo = true;  
        outer.showDialog(2); 
	}
}
