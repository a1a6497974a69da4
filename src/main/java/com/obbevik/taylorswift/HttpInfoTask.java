/*
 * Tag lookup for a remote file: doInBackground passes the URL to the shared readTrackInfo, which
 * calls setDataSource here, and onPostExecute hands the TrackInfo to the callback on the main
 * thread.
 */
package com.obbevik.taylorswift;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. Executed with the file's http URL.
 */
public class HttpInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public HttpInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        return readTrackInfo(params[0]);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The overload with a headers map accepts a network URL; the empty map adds no headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }

    /**
     * A null result (the tags could not be read) is passed on as it is.
     */
    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
