/*
 * Turns the single TrackInfo result into four strings. A present result passes its fields through
 * unchanged, nulls included. A null result becomes four empty strings, so subclasses only
 * implement onComplete.
 */
package com.obbevik.taylorswift;

/**
 * The screens' callback for tag lookups. A failed lookup arrives as empty strings, so the screen
 * shows the item's own title and description.
 */
public abstract class TrackInfoCallbackBase implements TrackInfoCallback {

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        if (trackInfo != null) {
            onComplete(trackInfo.title, trackInfo.artist, trackInfo.album, trackInfo.year);
        } else {
            onComplete("", "", "", "");
        }
    }

    /**
     * Called on the main thread; a missing tag is null or empty.
     */
    public abstract void onComplete(String title, String artist, String album, String year);
}
