/*
 * IntentService that serializes the AudioCacheMap registered under a file name into the app's
 * private storage. A request that names no registered map is answered as cancelled, without
 * touching the file. Each request gets one local broadcast built by FileDownloader.reply. The
 * static helpers writeMap and startInForeground are shared with AudioCacheUpdater.
 */
package com.obbevik.taylorswift;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name and
 * answers SAVED, CANCELLED (no map registered) or ERROR, echoing the request's extras.
 * AudioCacheService starts it with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Apart from the player's (AudioService, 1) and the updater's (2): a service that stops takes
     * the notification of its id down with it.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Foreground is entered before the intent is queued, because a service launched with
        // startForegroundService must call startForeground promptly or the system stops it.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
        // getMap returns the live map, and writing holds that map's lock through its writeObject,
        // so concurrent setters wait until the save is done.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = "com.obbevik.taylorswift.AudioCacheSaver.broadcast.SAVED";

        if (map == null)
            action = "com.obbevik.taylorswift.AudioCacheSaver.broadcast.CANCELLED";
        else
        {
            try
            {
                writeMap(this, filename, map);
            }
            catch (IOException e)
            {
                action = "com.obbevik.taylorswift.AudioCacheSaver.broadcast.ERROR";
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
    }

    /**
     * Cache files are kept in the app's private files directory under their plain name.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try
        {
            out.writeObject(map);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Puts a started service in the foreground with a plain notification on the "audio_cache"
     * channel that AudioCacheService also uses.
     */
    static void startInForeground(Service service, int id)
    {
        // Notification channels exist only from Android O on; creating an existing channel again
        // does not add a second one. Older versions ignore the channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                service.getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
        }

        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // Every service that calls this shares one notification design but passes its own id, so
        // each service's notification is independent.
        service.startForeground(id, notification);
    }
}
