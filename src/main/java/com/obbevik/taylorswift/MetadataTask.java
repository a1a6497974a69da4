package com.obbevik.taylorswift;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track info lookups (StreamInfoTask, AssetInfoTask, HtmlInfoTask). The
 * screens keep the running one so that cancelling the progress dialog cancels it; a cancelled
 * task never reports back.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags the info dialog shows from a retriever whose data source is set. A missing
     * tag is null.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
