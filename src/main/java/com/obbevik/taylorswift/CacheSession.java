/*
 * Contract a screen uses to act on the current audio cache, addressing each item by its URI
 * string: recording an item's state, size or flag, switching caches, managing downloads, and
 * deleting or locating an item's file.
 */
package com.obbevik.taylorswift;

import android.app.PendingIntent;

/**
 * What a bound screen can do with the current audio cache. Keys are the items' URIs.
 */
public interface CacheSession
{
    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flagValue);

    void setCurrentCache(String newCacheName);

    boolean enqueueDownload(String from);

    boolean download(String from, boolean overwriteExisting, boolean autoplay, PendingIntent playIntent);

    void cancelDownload(String from);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    String getCurrentCacheDir();
}
