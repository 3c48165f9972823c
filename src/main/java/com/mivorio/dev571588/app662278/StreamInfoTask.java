package com.mivorio.dev571588.app662278;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither a bundled asset nor a live stream, such as a remote
 * file: execute(uri).
 */
final class StreamInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // This form reads http addresses as well as local paths
        return TrackInfo.read(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
