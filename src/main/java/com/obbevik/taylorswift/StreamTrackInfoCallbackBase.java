/*
 * Adapts StreamInfoTask.ItemCallback so subclasses need only implement onComplete. The error code
 * is dropped, and by default a failed lookup still completes with an empty result.
 */
package com.obbevik.taylorswift;

/**
 * The screens' callback for live stream lookups (StreamInfoTask).
 */
public abstract class StreamTrackInfoCallbackBase implements StreamInfoTask.ItemCallback {

    @Override
    public void onResult(ItemResult result) {
        onComplete(result);
    }

    @Override
    public void onError(String uri, int code) {
        // The code is discarded, so every failure goes to the one-argument onError, which
        // subclasses may override.
        onError(uri);
    }

    /**
     * Called on the main thread with the stream's statistics.
     */
    public abstract void onComplete(ItemResult result);

    /**
     * Called on the main thread when the statistics of the stream at uri could not be read. By
     * default this reports ItemResult.empty() to onComplete.
     */
    public void onError(String uri) {
        onComplete(ItemResult.empty());
    }
}
