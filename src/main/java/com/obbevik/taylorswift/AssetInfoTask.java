/*
 * Background task that reads track tags from a file inside the app's assets and hands the
 * resulting TrackInfo to a callback. The parent MetadataTask drives reading through setDataSource
 * and readTrackInfo, and this class only supplies how the retriever is pointed at the asset.
 */
package com.obbevik.taylorswift;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file. Executed with the file's AssetFileDescriptor, which the task
 * closes when done.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        try {
            return readTrackInfo(params[0]);
        } finally {
            try {
                params[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // An asset's offset and length must both be passed, because the descriptor points into a
        // larger file that also contains other data.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /**
     * A null result (the tags could not be read) is passed on as it is.
     */
    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
