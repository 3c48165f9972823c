/*
 * Reads the tags of one asset through TrackInfo.read and hands the TrackInfo to the callback.
 * doInBackground closes the descriptor after reading, and onPostExecute passes the result on.
 */
package com.mivorio.dev571588.app662278;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset: execute(getAssets().openFd(path)). The descriptor is closed
 * when read.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; an empty array throws.
        AssetFileDescriptor file = files[0];
        try {
            // Start offset and length keep the read to the asset's own bytes within the file the
            // descriptor opens.
            return TrackInfo.read(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } finally {
            try {
                // Runs even if the read throws. A failed close is only printed and does not change
                // the result.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
