package com.mivorio.dev571588.app662278;

// Inner class Audio187370TrackResultCallback

final class Audio187370TrackResultCallback implements LoadListener.ResultCallback {
    
	final Audio187370 outer;
	final AudioItem item;
	
	Audio187370TrackResultCallback (Audio187370 outer0, AudioItem item0) {
		outer = outer0;
		item = item0;
	}

	@Override
	public final void onResult(TrackResult result) {
    	outer.showTrackInfo(item, result);
    }
    
	@Override
    public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL in outer.lastFailedUrl. Every other code is ignored, and
		// the result callback is not invoked.
		switch (errorCode) {
			case -3:
			case -1: {
				outer.lastFailedUrl = url; 
				break;
			}
			default: {
				break;
			}
		}
	}
}
