package com.mivorio.dev571588.app662278;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags. A tag the file does not have is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** The data source a retriever reads, set by the task that reads it. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /** Reads the source's tags, or gives null for a file the platform can't read. */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not a file the platform can read
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
