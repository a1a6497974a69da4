/*
 * Declares the callback that receives an entry's key and its new CacheState.
 */
package com.obbevik.taylorswift;

/**
 * Told about every status set on an entry of an AudioCacheMap.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState status);
}
