/*
 * Bounded map from item URI to CacheItem that tracks the download state of cached audio files. Its
 * order is insertion order: updating an existing key does not move it, so eviction removes the
 * first-added entry, not the least recently used one. Every access goes through the object's
 * monitor. The only unsynchronized method, mergeFrom, copies the other map under that map's lock
 * and then merges under its own, so it never holds both locks at once. Evicted files are deleted
 * by a FileDeleteTask, and the result reaches mapChangeListener.
 */
package com.obbevik.taylorswift;

import android.os.Environment;

import com.obbevik.taylorswift.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by the item's URI, oldest first. A setter called with an unknown key adds
 * the entry; adding beyond the map's size evicts the oldest entry and deletes its file. The map is
 * saved with Java serialization; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Told about files the map deletes itself, i.e. those of evicted entries.
     */
    public interface MapChangeListener
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * Shared and never filled; it gets no listeners.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /**
     * The listeners are transient, so after deserialization both are null until a holder sets them
     * again.
     */
    transient StatusListener statusListener;
    transient MapChangeListener mapChangeListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, MapChangeListener mapChangeListener)
    {
        this.maxSize = maxSize;
        this.mapChangeListener = mapChangeListener;
    }

    /**
     * Downloaded files live in a folder of their own in the shared Music folder.
     */
    public String getCacheDir()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * The path a download of the key is written to: the key's hash and its last path segment.
     */
    public String getDownloadPath(String key)
    {
        // Example: for a key ending "/b/song.mp3" the name is the key's hashCode in hex, an
        // underscore, then "song.mp3". A key with no '/' gives lastIndexOf -1, so the whole key is
        // used.
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1)).getPath();
    }

    public synchronized boolean hasItem(String key)
    {
        // None of the getters add entries; only the setters, through obtain, create an entry for
        // an unknown key.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.emptyItem() rather than null, and the map is left
        // unchanged.
        return (item != null) ? item : CacheItem.emptyItem();
    }

    public synchronized CacheState getItemStatus(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheState.NONE;
    }

    public synchronized String getItemName(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The full path of the key's file. A name that is not a key is taken as a file name in the
     * cache directory, so an entry's fileName resolves too. Empty when there is no name.
     */
    public synchronized String getItemPath(String key)
    {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        if (name == null || name.length() == 0)
            return "";
        return new File(getCacheDir(), name).getPath();
    }

    /**
     * Only the file name of the path is kept; the file lives in the cache directory.
     */
    public synchronized void setItemPath(String key, String path)
    {
        // Only the name is stored, so a path outside getCacheDir() is later resolved inside the
        // cache directory by getItemPath.
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized void setItemFlag(String key, boolean flagValue)
    {
        obtain(key).downloaded = flagValue;
    }

    public synchronized void setItemSize(String key, int size)
    {
        obtain(key).size = size;
    }

    public synchronized void setItemStatus(String key, CacheState status)
    {
        // The status listener is called while this map's lock is held, so it runs before any other
        // thread can change the map.
        obtain(key).state = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheState status)
    {
        obtain(key).size = size;
        // Calling the synchronized setItemStatus from here works because Java monitors are
        // reentrant.
        setItemStatus(key, status);
    }

    /**
     * Copies every entry of the other map into this one. On a shared key the other map's entry
     * wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        synchronized (other)
        {
            // The other map's items are copied under that map's lock only, so two maps merging
            // into each other at once cannot deadlock. The CacheItem objects themselves are shared
            // between the maps, not copied.
            entries = new LinkedHashMap<>(other.items);
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            {
                // Eviction happens only when a new key would exceed maxSize. A key that is already
                // present is overwritten in place and keeps its original position in the order.
                if (!items.containsKey(entry.getKey()) && items.size() >= maxSize)
                    evictOldest();
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            // Example with maxSize 3 and keys A, B, C: obtain("D") evicts A, then appends D,
            // giving B, C, D.
            if (items.size() >= maxSize)
                evictOldest();
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Removes the oldest entry. Its file, if there is one, is deleted in the background and the
     * result goes to mapChangeListener.
     */
    private void evictOldest()
    {
        // The first key in a LinkedHashMap's insertion order is the oldest entry.
        final String key = items.keySet().iterator().next();
        // The path is resolved before the entry is removed; after removal getItemPath would treat
        // the key as a plain file name.
        final String path = getItemPath(key);
        items.remove(key);

        if (path.length() > 0 && new File(path).exists())
        {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean wasDeleted)
                {
                    // The listener is read when the deletion finishes, not at eviction time, and a
                    // null listener simply drops the result.
                    if (mapChangeListener != null)
                        mapChangeListener.onDeleteResult(key, path, wasDeleted);
                }
            }).execute(path);
        }
    }

    /**
     * Holds the lock while saving, so the map cannot change under the saver's thread.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }
}
