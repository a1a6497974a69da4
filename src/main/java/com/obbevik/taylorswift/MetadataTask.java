/*
 * Base for background tag lookups: a subclass's doInBackground calls readTrackInfo, which opens a
 * MediaMetadataRetriever, has the subclass's setDataSource point it at the source, reads four tags
 * into a TrackInfo, and releases the retriever on every path.
 */
package com.obbevik.taylorswift;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info lookups (StreamInfoTask, AssetInfoTask, HttpInfoTask). The
 * screens keep the running one so that cancelling the progress dialog cancels it; a cancelled
 * task never reports back.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gives the retriever the file's data; the tag lookups (AssetInfoTask, HttpInfoTask) say how.
     */
    void setDataSource(MediaMetadataRetriever retriever, Params source) {
        // The default throws a RuntimeException; readTrackInfo catches it and returns null.
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the tags the info dialog shows from the source. A missing tag is null; the result is
     * null when the file could not be read.
     */
    TrackInfo readTrackInfo(Params source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // setDataSource and extractMetadata signal unreadable sources with runtime exceptions,
            // and those end here.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs after the return value is decided; a failed release is only printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
