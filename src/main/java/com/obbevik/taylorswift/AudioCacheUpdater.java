/*
 * IntentService that records a finished download in a named cache file, loading that cache first
 * if it is not already in memory. When the cache is registered in AudioCacheService, the in-memory
 * map is updated, so holders see the change at once and its status listener fires. Otherwise the
 * change goes to a copy read from disk, or to a fresh map, which has no listeners. In every case
 * the result is written back through AudioCacheSaver.writeMap.
 */
package com.obbevik.taylorswift;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obbevik.taylorswift.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks the entry KEY as downloaded to PATH in the cache named by
 * AUDIO_CACHE_FILENAME, which need not be the current one, and saves that cache. It uses the map
 * registered under the name, else the saved file, else a new map. Answers SAVED or ERROR, echoing
 * the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them). AudioCacheService starts it with
 * startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Other actions are dropped without sending any reply broadcast.
        if (!"com.obbevik.taylorswift.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.obbevik.taylorswift.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obbevik.taylorswift.extra.KEY");
        String action = "com.obbevik.taylorswift.AudioCacheUpdater.broadcast.SAVED";

        try
        {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.readMap(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error here: a new, empty map is created, and the
                    // save below creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }

            // The path is set before the flag and the status, so the status listener already sees
            // the entry's file name when it fires.
            map.setItemPath(key, intent.getStringExtra("com.obbevik.taylorswift.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
        }
        catch (IOException | ClassNotFoundException e)
        {
            // Both a failed read and a failed write end here. With the registered map, the entry
            // has already changed in memory even though it was not saved.
            action = "com.obbevik.taylorswift.AudioCacheUpdater.broadcast.ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
    }
}
