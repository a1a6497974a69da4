/*
 * Names the origin of the audio; STREAM is its only value.
 */
package com.obbevik.taylorswift;

/**
 * Where the player takes its audio from.
 */
public enum PlaybackSource {
    STREAM
}
