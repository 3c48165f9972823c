package com.mivorio.dev571588.app662278;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags. A tag the file does not have is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
