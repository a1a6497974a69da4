/*
 * Serializable record of one cached audio entry: its state, whether its file is complete, its file
 * name and its size, all held in public fields that callers set directly.
 */
package com.obbevik.taylorswift;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. fileName is the plain name of the downloaded file inside the
 * map's cache directory, empty until a download is started.
 */
public class CacheItem implements Serializable
{
    /**
     * Pins the version of the serialized form instead of letting one be computed from the class.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Set once the file has been downloaded completely, cleared when it is deleted.
     */
    public boolean downloaded;
    public String fileName = "";
    public int size;

    /**
     * A fresh entry that belongs to no map.
     */
    public static CacheItem emptyItem()
    {
        return new CacheItem();
    }
}
