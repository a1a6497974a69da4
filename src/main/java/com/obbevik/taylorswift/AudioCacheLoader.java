/*
 * IntentService that loads one serialized cache map from the app's private files and registers it
 * with AudioCacheService. Requests are handled one at a time on the service's worker thread. It
 * always broadcasts exactly one locally delivered reply per request, built by FileDownloader.reply
 * from the request intent.
 */
package com.obbevik.taylorswift;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's private cache file named by FILENAME and registers the map under that name
 * with AudioCacheService.registerMap. Answers LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
        String action = "com.obbevik.taylorswift.AudioCacheLoader.broadcast.LOADED";

        try
        {
            // The map is registered only when it was read completely; on any failure nothing is
            // registered and only the reply action changes.
            AudioCacheService.registerMap(filename, readMap(this, filename));
        }
        catch (FileNotFoundException e)
        {
            action = "com.obbevik.taylorswift.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | ClassNotFoundException e)
        {
            action = "com.obbevik.taylorswift.AudioCacheLoader.broadcast.ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try
        {
            // ClassNotFoundException arises when a stored class cannot be resolved while
            // deserializing.
            return (AudioCacheMap)in.readObject();
        }
        finally
        {
            in.close();
        }
    }
}
