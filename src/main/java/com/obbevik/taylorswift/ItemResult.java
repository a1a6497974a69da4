/*
 * Immutable holder of one stream's listener counts, status, bitrate and current title, built by
 * package code from the 7.html fields.
 */
package com.obbevik.taylorswift;

/**
 * Statistics of a live stream, as read from its host's Shoutcast-style 7.html page. The shared
 * empty() result means no statistics; callers compare it by reference.
 */
public class ItemResult {
    /**
     * All zeros and an empty title; because callers test for empty() by identity, a real result
     * that happens to be all zeros still does not count as empty.
     */
    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** STREAMSTATUS: non-zero while the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The arguments are in the order of the 7.html fields.
     */
    ItemResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The title the stream is playing now; never null, empty when the stream names none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Always returns the same instance, which is what lets the reference comparison work.
     */
    public static ItemResult empty() {
        return EMPTY;
    }
}
