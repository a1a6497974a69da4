package com.obbevik.taylorswift;

/**
 * Receives the result of AssetInfoTask or HttpInfoTask on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param trackInfo the file's tags, or null when they could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
