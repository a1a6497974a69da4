/*
 * Holds four tag strings exactly as given, with no defaults, so a null tag stays null for the
 * receiver to handle.
 */
package com.obbevik.taylorswift;

/**
 * Tags of an audio file, as read by AssetInfoTask or HttpInfoTask. A missing tag is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
