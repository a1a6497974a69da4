/*
 * Keeps an in-memory map of audio items for one named cache and runs the background work around
 * it: downloads through FileDownloader, saving and loading of cache files through AudioCacheSaver
 * and AudioCacheLoader, and updates to other caches through AudioCacheUpdater. Requests go out as
 * service intents, and the outcomes come back as local broadcasts to four inner receivers that are
 * registered in onCreate. The receivers update currentMap and re-broadcast events under the
 * AudioCache action names. Shared fields link the steps. savingFileName and loadingFileName block
 * a second job for the same name. pendingDownloads and activeDownloadCount keep the foreground
 * notification up until the last counted download ends, and then a save runs if anything changed.
 */
package com.obbevik.taylorswift;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.obbevik.taylorswift.AudioCacheMap.MapChangeListener;
import com.obbevik.taylorswift.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheSession methods at the end delegate to currentMap and check it for null first, because
 * onDestroy sets it to null while bound clients may still call in.
 */
public class AudioCacheService extends Service implements CacheSession
{
    /**
     * Name of the cache file whose entries currentMap holds; empty until setCurrentCache is
     * called. An empty name is why setCurrentCache merges the unnamed map into the first named
     * cache.
     */
    private String currentCacheName = "";
    /**
     * Name of a load to start once the running save ends; each saver reply starts it and then
     * clears it, and startLoader clears it when it starts that same name.
     */
    private String queuedLoadName = "";
    /**
     * Keys of downloads that have been counted into activeDownloadCount. Created lazily and set
     * back to null whenever the last key is removed, so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the foreground notification. Each finishing handler decrements
     * it and clamps it at zero; reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second listener; statusDispatcher calls it after sending the STATUS_CHANGE
     * broadcast, but only when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Capacity given to every AudioCacheMap the service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Installed on every map the service makes current, so that the map's delete results reach
     * clients as DELETED broadcasts or as ERROR broadcasts with a localized message.
     */
    private MapChangeListener mapChangeListener = new MapChangeListener()
    {
        @Override
        public void onDeleteResult(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created at field initialisation, before onCreate runs; onCreate attaches statusDispatcher to
     * it and replaces it only if it is null or the shared empty map.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapChangeListener);
    /**
     * Wall-clock milliseconds of the last status change or merge. hasChangesSinceSave compares it
     * against lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Request time of the last save that succeeded, taken from the TIMESTAMP the saver echoes
     * back; 0 until the first save.
     */
    private long lastSaveTime;
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of this name, and
     * only a saver reply carrying this name clears it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; it guards startLoader the same way savingFileName
     * guards startSaver.
     */
    private String loadingFileName;
    /**
     * Process-wide registry of maps by cache name. It is static so the saver and loader services
     * can find a map with getMap using only the file name passed in their intents. A
     * ConcurrentHashMap rejects null keys and values, which registerMap avoids.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores a map under a name, or removes the entry when map is null; empty or null names are
     * ignored.
     */
    public static void registerMap(String name, AudioCacheMap map)
    {
        if (name != null && name.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(name, map);
                else
                    cacheMaps.remove(name);
            }
        }
    }

    /**
     * Returns null for an empty name, for a name that was never registered, or before any map has
     * been registered.
     */
    public static AudioCacheMap getMap(String name)
    {
        AudioCacheMap map = null;

        if (name != null && name.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(name);

        return map;
    }

    /**
     * Records in the service's private preferences that a cache file could not be merged, so that
     * mergeAndDelete skips it from then on. apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String name)
    {
        if (name != null && name.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; defaults to false for names never marked and for
     * empty names.
     */
    private static boolean isNotFound(Context context, String name)
    {
        boolean notFound = false;

        if (name != null && name.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + name, false);
        }

        return notFound;
    }

    /**
     * Sent by download when the item is already cached and its file exists, so no download starts.
     */
    private void broadcastAlreadyInCache(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", from);
        intent.putExtra("com.obbevik.taylorswift.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The DOWNLOADED, DELETED and ALREADY_IN_CACHE broadcasts share the same two extras: the item
     * key as FROM_URI and the local file as TO_PATH. Receivers tell them apart only by action.
     */
    final void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", from);
        intent.putExtra("com.obbevik.taylorswift.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", from);
        intent.putExtra("com.obbevik.taylorswift.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads; it carries the cache file name and not an item key.
     */
    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.taylorswift.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a cache file's entries are in currentMap, either by a plain load or by a merge.
     */
    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.taylorswift.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast for a single item: the item key goes in FILE and a readable message goes in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.taylorswift.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obbevik.taylorswift.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast with an empty FILE and no message; used for failed saves and loads, and for
     * downloader errors that arrive without text.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.taylorswift.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached as statusListener to whichever map is current. It turns each item status change
     * into a STATUS_CHANGE broadcast carrying the enum's name.
     */
    private StatusListener statusDispatcher = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheState status)
        {
            // Stamping the change time here is what makes hasChangesSinceSave true, so the next
            // saveIfChanged writes the map out.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obbevik.taylorswift.extra.STATUS", status.name());
            intent.putExtra("com.obbevik.taylorswift.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Runs when the last counted download ends and again in onDestroy. Without changes since the
     * last successful save it does nothing.
     */
    private void saveIfChanged()
    {
        if (hasChangesSinceSave())
        {
            startSaver(currentCacheName, currentMap);
        }
    }

    /**
     * Starts AudioCacheSaver for a named map unless a save of that same name is already running.
     * startForegroundService is used, so on Android O and later the saver has to promote itself to
     * the foreground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null
            && !filename.equals(savingFileName))    // not currently saving this file
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the intent is sent, so the saver can look the map up by the
            // FILENAME extra.
            registerMap(filename, map);
            intent.putExtra("com.obbevik.taylorswift.extra.FILENAME", filename);
            // Echoed by the reply: the save time is when the save was asked for.
            intent.putExtra("com.obbevik.taylorswift.extra.TIMESTAMP", System.currentTimeMillis());
            // Cleared only by a saver reply with this name; until that reply arrives, further
            // saves of the same file are dropped.
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Makes the named cache current; an unknown cache starts with the merged entries only and is loaded in the background.
    private void switchCache(String name, boolean merge)
    {
        // A registered map is reused as it stands. Otherwise a fresh map is made and filled by the
        // loader.
        AudioCacheMap map = getMap(name);
        if (map == null)
        {
            // The outgoing map is carried into the new one only when merging, so an unnamed
            // session's items are kept when the first cache name is set.
            AudioCacheMap outgoing = merge ? currentMap : null;
            currentMap = new AudioCacheMap(defaultCacheSize(), mapChangeListener);
            if (outgoing != null)
                currentMap.mergeFrom(outgoing);
            currentMap.statusListener = statusDispatcher;
            // Registered before the load starts. When LOADED arrives for this name, switchCache
            // runs again and takes whatever map is then registered under the name.
            registerMap(name, currentMap);
            startLoader(name);
        }
        else
        {
            // A registered map may have had its listeners removed in onDestroy or never have had
            // them set, so they are attached again before it becomes current.
            map.mapChangeListener = mapChangeListener;
            map.statusListener = statusDispatcher;
            // Merging a map into itself is skipped; for example, after a load that filled the
            // already registered map in place, map equals currentMap.
            if (merge && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);
            currentMap = map;
        }
        // The name is updated last, so it always names the map just chosen.
        currentCacheName = name;
    }

    /**
     * Registers the map under the current name first, because startSaver's lookup is by name and
     * the map may not yet be registered there.
     */
    private void saveCurrentCache()
    {
        registerMap(currentCacheName, currentMap);
        saveCache(currentCacheName);
    }

    /**
     * Always saves currentMap, even when filename differs from currentCacheName, such as when a
     * SAVE_CACHE intent names another file.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, currentMap);
    }

    /**
     * A strict comparison: a change stamped in the same millisecond as the last save request
     * counts as already saved.
     */
    private boolean hasChangesSinceSave() { return lastChangeTime > lastSaveTime; }

    /**
     * Each call must be matched by exactly one decrement in a finishing handler. Repeated
     * startForeground calls with the same id replace the one notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created once and reused, so each setContentText or setProgress call changes the shared
     * builder and carries into later builds. The "audio_cache" channel id must match the channel
     * that onCreate creates on O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so marking a key twice still leaves one entry to remove.
     */
    private void markPending(String file)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(file);
    }

    /**
     * Safe to call with a null key or while no downloads are pending.
     */
    final boolean isPending(String file)
    {
        return (pendingDownloads != null && file != null && pendingDownloads.contains(file));
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading. loadingFileName is
     * cleared again by the LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply for the name.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0         // filename is specified
            && !filename.equals(loadingFileName))    // not currently loading this file
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obbevik.taylorswift.extra.FILENAME", filename);

            loadingFileName = filename;
            startService(intent);

            // Clearing the queued name here keeps a saver reply from starting the same load a
            // second time.
            if (filename.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    /**
     * Handles FileDownloader events. An event applies when the download was requested for the
     * current cache (isCurrentFile) or when currentMap already holds the key. Any other event is
     * ignored, except that a DOWNLOADED event for another cache is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String intentFile = intent.getStringExtra("com.obbevik.taylorswift.extra.AUDIO_CACHE_FILENAME");
            // The AUDIO_CACHE_FILENAME extra carries the cache name that download or
            // cancelDownload put in its request, so it tells which cache the event belongs to.
            boolean isCurrentFile = (intentFile != null && intentFile.equals(currentCacheName));

            if ("com.obbevik.taylorswift.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from = intent.getStringExtra("com.obbevik.taylorswift.extra.FROM_URI");
                if (from != null && from.length() > 0            // from address was specified
                    && (isCurrentFile || currentMap.hasItem(from)))    // is part of current map
                {
                    String to = intent.getStringExtra("com.obbevik.taylorswift.extra.TO_PATH");
                    // Moves the item to DOWNLOADING, which through statusDispatcher also sends
                    // STATUS_CHANGE and marks the map as changed.
                    currentMap.setItemStatus(from, CacheState.DOWNLOADING);
                    // A download started outside download() becomes pending here and raises the
                    // count. Its later DOWNLOADED, CANCELLED or ERROR event then lowers it like any
                    // other.
                    if (!isPending(from))
                        startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // Marked after the check above, so a key that download already counted is not
                    // counted a second time.
                    markPending(from);
                    // The same event is sent again under the AudioCache action name, so clients
                    // listen only to this service.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", from);
                    downloadingIntent.putExtra("com.obbevik.taylorswift.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.obbevik.taylorswift.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = intent.getStringExtra("com.obbevik.taylorswift.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(from))    // is part of current map
                    {
                        String to = intent.getStringExtra("com.obbevik.taylorswift.extra.TO_PATH");
                        // The flag is set here on a finished download and cleared by deleteItem.
                        currentMap.setItemFlag(from, true);
                        currentMap.setItemStatus(from, CacheState.DOWNLOADED);
                        // The PendingIntent is sent only when AUTOPLAY is true; a
                        // CanceledException is swallowed so that bookkeeping still runs.
                        if (intent.getBooleanExtra("com.obbevik.taylorswift.extra.AUTOPLAY", false))
                        {
                            PendingIntent playIntent = intent.getParcelableExtra("com.obbevik.taylorswift.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Read before the key is removed, since isPending would be false
                        // afterwards. It also counts any download for the current cache, even one
                        // missing from the set.
                        boolean wasPending = isCurrentFile || isPending(from);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);

                        // Example: one download running, so the count is 1 and pendingDownloads is
                        // {a}. DOWNLOADED for a drops the count to 0, saves if anything changed,
                        // and removes the notification.
                        if (wasPending)
                        {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true /* removeNotification */);
                            }
                        }
                    }

                    // This runs even when currentMap also holds the key, so the owning cache's map
                    // is updated as well.
                    if (!isCurrentFile)
                    {
                        // The item belongs to another cache; AudioCacheUpdater updates that cache's map.
                        String to = intent.getStringExtra("com.obbevik.taylorswift.extra.TO_PATH");
                        // All four values must be non-empty, because AudioCacheUpdater needs the
                        // cache name, the key and the path.
                        if (intentFile != null && !intentFile.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.obbevik.taylorswift.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT go along with them; the three puts after that
                            // overwrite the keys the updater reads.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.obbevik.taylorswift.extra.AUDIO_CACHE_FILENAME", intentFile);
                            updateIntent.putExtra("com.obbevik.taylorswift.extra.KEY", from);
                            updateIntent.putExtra("com.obbevik.taylorswift.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the shared notification with the file's last path segment and the byte
            // progress. For example, TO_PATH "/data/cache/song.mp3" is shown as "song.mp3"; a path
            // with no '/' is split at the last '\\' instead.
            if ("com.obbevik.taylorswift.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = intent.getStringExtra("com.obbevik.taylorswift.extra.FROM_URI");
                if (from != null && from.length() > 0            // from address was specified
                    && (isCurrentFile || currentMap.hasItem(from)))    // this is part of the current map
                {
                    long pos = intent.getLongExtra("com.obbevik.taylorswift.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.obbevik.taylorswift.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.obbevik.taylorswift.extra.TO_PATH");
                    if (fileName != null)
                    {
                        int slashPos = fileName.lastIndexOf('/');
                        if (slashPos < 0)
                            slashPos = fileName.lastIndexOf('\\');
                        if (slashPos >= 0)
                            fileName = fileName.substring(slashPos + 1);
                    }
                    else
                        fileName = "";
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)total, (int)pos, false)
                        .build();
                    // Notifying with the foreground notification's id updates it in place instead
                    // of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download moves the item to CANCELLED and releases its slot in the count,
            // using the same rule as DOWNLOADED.
            if ("com.obbevik.taylorswift.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.obbevik.taylorswift.extra.FROM_URI");
                if (from != null && from.length() > 0            // from address was specified
                    && (isCurrentFile || currentMap.hasItem(from)))    // this is part of the current map
                {
                    currentMap.setItemStatus(from, CacheState.CANCELLED);

                    // Only counted downloads release a slot, so an event for a key that was never
                    // counted cannot drive the count below its real value.
                    if (isCurrentFile || isPending(from))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
            }

            // A failed download moves the item to ERROR, reports it, and releases its slot like a
            // cancellation.
            if ("com.obbevik.taylorswift.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.obbevik.taylorswift.extra.FROM_URI");
                if (from != null && from.length() > 0            // from address was specified
                    && (isCurrentFile || currentMap.hasItem(from)))    // this is part of the current map
                {
                    currentMap.setItemStatus(from, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.obbevik.taylorswift.extra.ERROR_MESSAGE");
                    // A downloader message is passed on without a FILE extra. With no message,
                    // broadcastError sends an empty FILE instead.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.obbevik.taylorswift.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    if (isCurrentFile || isPending(from))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies about items that belong to other caches. currentMap is
     * never touched here; the handler only settles pending keys and the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Sends DOWNLOADED for the key even when it was not pending; the count drops only when
            // it was.
            if ("com.obbevik.taylorswift.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.obbevik.taylorswift.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.obbevik.taylorswift.extra.PATH");

                    if (intent.getBooleanExtra("com.obbevik.taylorswift.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obbevik.taylorswift.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    boolean wasPending = isPending(key);
                    if (wasPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    if (wasPending)
                    {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
                return;
            }

            // No broadcast is sent for an updater cancellation; only the pending bookkeeping is
            // undone.
            if ("com.obbevik.taylorswift.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.obbevik.taylorswift.extra.KEY");
                if (from != null && from.length() > 0)
                {
                    if (isPending(from))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
                return;
            }

            // Like CANCELLED, an updater error only releases the key's slot when the key was
            // pending.
            if ("com.obbevik.taylorswift.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.obbevik.taylorswift.extra.KEY");
                if (from != null && from.length() > 0)
                {
                    if (isPending(from))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Replies whose FILENAME differs from savingFileName are ignored. Every matching reply clears
     * savingFileName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obbevik.taylorswift.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
                if (file != null && file.equals(savingFileName))
                {
                    // Using the echoed request time means changes made while the save ran still
                    // count. Example: the save is requested at 5000, a change comes at 5200, and
                    // the reply sets lastSaveTime to 5000; since 5200 > 5000 the map stays dirty.
                    // A missing extra gives 0, so any change made after time 0 counts as unsaved.
                    lastSaveTime = intent.getLongExtra("com.obbevik.taylorswift.extra.TIMESTAMP", 0L);
                    Intent successIntent = new Intent();
                    successIntent.setAction("com.obbevik.taylorswift.AudioCache.broadcast.SAVED");
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    successIntent.putExtra("com.obbevik.taylorswift.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(successIntent);
                    savingFileName = "";
                    // Loads wait for the running save, and the end of the save is where they are
                    // started.
                    if (queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                return;
            }

            // lastSaveTime is left alone, so the changes are still treated as unsaved.
            if ("com.obbevik.taylorswift.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
                if (file != null && file.equals(savingFileName))
                {
                    broadcastCancelled(file);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                return;
            }

            // Like a cancellation, a failed save leaves lastSaveTime unchanged so the next
            // saveIfChanged tries again.
            if ("com.obbevik.taylorswift.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
                if (file != null && file.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A MERGE_AND_DELETE reply comes from mergeAndDelete and
     * folds another cache into the current one. A plain reply finishes a load of the current
     * cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obbevik.taylorswift.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    // Set only by mergeAndDelete's request; a plain LOAD_CACHE request leaves it
                    // false.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.taylorswift.extra.MERGE_AND_DELETE", false);
                    boolean broadcast = false;

                    if (mergeAndDelete)
                    {
                        // The current cache is never merged into itself or deleted.
                        if (file != null && file.length() > 0
                            && !file.equals(currentCacheName))
                        {
                            // The merge needs a map registered under the loaded name; if there is
                            // none, nothing changes and no LOADED is sent.
                            AudioCacheMap map = getMap(file);
                            if (map != null)
                            {
                                map.mapChangeListener = mapChangeListener;
                                map.statusListener = statusDispatcher;

                                // The current entries are merged into the loaded map, which then
                                // becomes current under the current name. The file's entries are
                                // in effect absorbed into the current cache.
                                if (map != currentMap && currentMap != null)
                                    map.mergeFrom(currentMap);

                                currentMap = map;
                                // Re-registered under the current name, since that is where
                                // startSaver will later look it up.
                                registerMap(currentCacheName, currentMap);

                                // The cache file lives in the app's private files directory under
                                // its own name.
                                File oldFile = getFileStreamPath(file);
                                String oldPath = oldFile.getAbsolutePath();

                                if (oldFile.exists())
                                {
                                    // Deleted in the background; the callback ignores whether the
                                    // delete worked.
                                    FileDeleteTask task = new FileDeleteTask(new AudioCacheService$2(AudioCacheService.this, oldPath));
                                    task.execute(oldPath);
                                }

                                // Once merged, the name is marked so mergeAndDelete never asks for
                                // it again, and its registry entry is dropped.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null)
                                    cacheMaps.remove(file);
                                broadcast = true;
                            }
                        }

                        if (broadcast)
                        {
                            // Stamping the change time makes the merged map count as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentCacheName))
                    {
                        // Reached only for the current cache; loads of any other name without
                        // MERGE_AND_DELETE are ignored here.
                        switchCache(file, true /* merge */);

                        if (file.equals(queuedLoadName))
                            queuedLoadName = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFileName = "";
                    }
                }
                return;
            }

            // Ignored unless it is for the load in flight; a cancelled load leaves currentMap as
            // it was.
            if ("com.obbevik.taylorswift.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
                if (file != null && file.equals(loadingFileName))
                {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
                return;
            }

            // A missing file during a merge is marked so it is not retried, with no error sent.
            // For a plain load of the file in flight, ERROR is broadcast.
            if ("com.obbevik.taylorswift.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String file = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.taylorswift.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, file);
                else if (file != null && file.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            // Errors during a merge are silent and not marked, so a later mergeAndDelete may try
            // again.
            if ("com.obbevik.taylorswift.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.taylorswift.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && file != null && file.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Sets up everything the other methods rely on: network checks, the broadcast manager, the
     * notification channel, the current map's status listener, and the four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // download and deleteItem call NetworkChecks.isConnected, so it is initialised here before
        // any request can arrive.
        NetworkChecks.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the low importance and disabled lights
        // and vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
                );

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared empty map so that the listener set below never goes
        // onto the shared instance.
        if (currentMap == null || currentMap == AudioCacheMap.emptyMap)
            currentMap = new AudioCacheMap(defaultCacheSize(), mapChangeListener);
        currentMap.statusListener = statusDispatcher;

        // Each receiver is registered only if it is not already set, and onDestroy unregisters it
        // and sets it back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obbevik.taylorswift.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obbevik.taylorswift.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obbevik.taylorswift.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obbevik.taylorswift.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obbevik.taylorswift.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obbevik.taylorswift.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obbevik.taylorswift.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obbevik.taylorswift.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new saver receiver starts with no save in flight.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obbevik.taylorswift.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obbevik.taylorswift.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obbevik.taylorswift.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obbevik.taylorswift.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // A new loader receiver starts with no load in flight.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obbevik.taylorswift.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obbevik.taylorswift.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obbevik.taylorswift.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Clients bind to reach the CacheSession methods through ServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Receivers are unregistered first, so late replies cannot reach the service after its map is
     * gone. saveIfChanged runs before currentMap is cleared, and registers the map under its name
     * so the saver can still find it. The listeners are removed so the registered map no longer
     * calls into this service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null)
        {
            currentMap.statusListener = null;
            currentMap.mapChangeListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Starts one of the actions below for each start intent. With START_NOT_STICKY the system does
     * not recreate the service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START and SET_ITEM do nothing besides leaving the service running.
        if (action.equals("com.obbevik.taylorswift.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.obbevik.taylorswift.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
            // With no FILENAME the current cache name is used. If both are empty, startSaver
            // rejects the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.obbevik.taylorswift.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save happens only when a change is newer than the last
            // successful save request.
            if (!onlyIfChanged || hasChangesSinceSave())
                saveCache(filename);
        }
        else if (action.equals("com.obbevik.taylorswift.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.obbevik.taylorswift.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;
            // Subject to startLoader's guard; a name already loading is not loaded again.
            startLoader(filename);
        }
        else if (action.equals("com.obbevik.taylorswift.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.obbevik.taylorswift.AudioCache.action.DOWNLOAD"))
        {
            String downloadFrom = intent.getStringExtra("com.obbevik.taylorswift.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.obbevik.taylorswift.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obbevik.taylorswift.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.obbevik.taylorswift.extra.AUTOPLAY_INTENT");

            // The result is discarded; an intent caller learns the outcome only through
            // broadcasts.
            download(downloadFrom, overwriteExisting, autoplay, playIntent);
        }
        else if (action.equals("com.obbevik.taylorswift.AudioCache.action.DELETE"))
        {
            String deleteFrom = intent.getStringExtra("com.obbevik.taylorswift.extra.FROM_URI");
            deleteItem(deleteFrom);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    // ************************************************
    // CacheSession
    // ************************************************

    @Override
    public void setItemStatus(String key, CacheState status)
    {
        // This setter and the three that follow do nothing once onDestroy has cleared currentMap.
        if (currentMap != null)
            currentMap.setItemStatus(key, status);
    }

    @Override
    public void setItemSize(String key, int size)
    {
        if (currentMap != null)
            currentMap.setItemSize(key, size);
    }

    @Override
    public void setItemSizeAndStatus(String key, int size, CacheState status)
    {
        if (currentMap != null)
            currentMap.setItemSizeAndStatus(key, size, status);
    }

    @Override
    public void setItemFlag(String key, boolean flagValue)
    {
        if (currentMap != null)
            currentMap.setItemFlag(key, flagValue);
    }

    /**
     * Switching to the current name does nothing. A named outgoing cache is saved before the
     * switch, while an unnamed one is merged into the new cache. Example: items added with no
     * name, then setCurrentCache("a") sets merge to true, so "a" receives those items.
     */
    @Override
    public void setCurrentCache(String newCacheName)
    {
        if (newCacheName.length() > 0)
        {
            boolean merge = false;
            if (currentMap != null)
            {
                if (newCacheName.equals(currentCacheName))
                    return;    // already the current cache

                if (currentCacheName != null && currentCacheName.length() > 0)
                    saveCurrentCache();
                else
                    merge = true;
            }
            switchCache(newCacheName, merge);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE. The loader receiver
     * then merges it into the current cache, deletes the file and marks the name. Names already
     * marked and the current cache are skipped.
     */
    public void mergeAndDelete(String cacheName)
    {
        if (cacheName.length() > 0)
        {
            if (!isNotFound(this, cacheName) && !cacheName.equals(currentCacheName))
            {
                // AudioCacheLoader loads the cache; the merge happens when it reports back.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obbevik.taylorswift.extra.FILENAME", cacheName);
                intent.putExtra("com.obbevik.taylorswift.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A plain download: it does not overwrite, does not autoplay, and has no play intent.
     */
    @Override
    public boolean enqueueDownload(String from)
    {
        return download(from, false /* overwriteExisting */, false /* autoplay */, null /* playIntent */);
    }

    /**
     * Returns true when the key is already pending, already cached with an existing file, or just
     * sent to FileDownloader. Returns false with no map, an empty key, or no network.
     */
    @Override
    public boolean download(String from, boolean overwriteExisting, boolean autoplay, PendingIntent playIntent)
    {
        // Checked first so a repeated request neither starts a second download nor raises the
        // count again.
        if (isPending(from))
            return true;

        if (currentMap != null)
        {
            if (from != null && from.length() > 0)
            {
                // A cached entry whose file has gone falls through and is downloaded again.
                if (!overwriteExisting && currentMap.isCached(from))
                {
                    String cachedPath = currentMap.getItemPath(from);
                    File file = new File(cachedPath);
                    if (file.exists())
                    {
                        currentMap.setItemStatus(from, CacheState.READY);
                        broadcastAlreadyInCache(from, cachedPath);
                        return true;
                    }
                }

                // Offline requests return false without changing the item's status.
                if (NetworkChecks.isConnected())
                {
                    currentMap.setItemStatus(from, CacheState.QUEUED);
                    File cacheDir = new File(currentMap.getCacheDir());
                    // The result of mkdirs is not checked; a missing directory would surface as a
                    // downloader error.
                    cacheDir.mkdirs();

                    // The path is stored in the map before the intent is built, so TO_PATH matches
                    // the item's path.
                    String downloadPath = currentMap.getDownloadPath(from);
                    currentMap.setItemPath(from, downloadPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", from);
                    intent.putExtra("com.obbevik.taylorswift.extra.TO_PATH", currentMap.getItemPath(from));
                    intent.putExtra("com.obbevik.taylorswift.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY", autoplay);
                    // Echoed in each downloader event, where it sets isCurrentFile; if the cache
                    // switches before the download ends, the events are treated as another
                    // cache's.
                    intent.putExtra("com.obbevik.taylorswift.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    intent.putExtra("com.obbevik.taylorswift.extra.TIMESTAMP", System.currentTimeMillis());

                    if (playIntent != null)
                        intent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY_INTENT", playIntent);

                    intent.putExtra("com.obbevik.taylorswift.extra.OVERWRITE", false);

                    // HTML responses are rejected, for example an error page served in place of
                    // audio.
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.obbevik.taylorswift.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // Only a download actually requested raises activeDownloadCount and enters the
                    // foreground.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    // Marked after startService, so the later DOWNLOADING event finds the key
                    // pending and does not count it again.
                    markPending(from);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status change and count bookkeeping wait
     * for FileDownloader's CANCELLED event.
     */
    @Override
    public void cancelDownload(String from)
    {
        if (currentMap != null)
        {
            if (from != null && from.length() > 0)
            {
                CacheState status = currentMap.getItemStatus(from);
                if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
                {
                    Intent intent = new Intent("com.obbevik.taylorswift.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", from);
                    intent.putExtra("com.obbevik.taylorswift.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.obbevik.taylorswift.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Requires a network connection and a cached item, else returns false. A missing file only
     * resets the flag and status without a broadcast, while an existing file is deleted in the
     * background. Returns true even when the stored path is empty and nothing is done.
     */
    @Override
    public boolean deleteItem(final String key)
    {
        if (currentMap != null && key != null && key.length() > 0
            && NetworkChecks.isConnected()
            && currentMap.isCached(key))
        {
            final String path = currentMap.getItemPath(key);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean wasDeleted)
                        {
                            // After a delete the item keeps its entry but is no longer cached: the
                            // flag is cleared and the status becomes READY.
                            if (wasDeleted)
                            {
                                currentMap.setItemFlag(key, false);
                                currentMap.setItemStatus(key, CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                }
                else
                {
                    currentMap.setItemFlag(key, false);
                    currentMap.setItemStatus(key, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the shared empty item once currentMap has been cleared, so callers never receive
     * null from this path.
     */
    @Override
    public CacheItem getItem(String key)
    {
        if (currentMap != null)
            return currentMap.getItem(key);

        return CacheItem.emptyItem();
    }

    @Override
    public boolean hasItem(String key)
    {
        boolean hasIt = false;

        if (currentMap != null)
            hasIt = currentMap.hasItem(key);

        return hasIt;
    }

    @Override
    public boolean isCached(String key)
    {
        boolean isIt = false;

        if (currentMap != null)
            isIt = currentMap.isCached(key);

        return isIt;
    }

    /**
     * This getter and the two after it return an empty string when there is no current map.
     */
    @Override
    public String getItemPath(String key)
    {
        String out = "";

        if (currentMap != null)
            out = currentMap.getItemPath(key);

        return out;
    }

    @Override
    public String getItemName(String key)
    {
        String out = "";

        if (currentMap != null)
            out = currentMap.getItemName(key);

        return out;
    }

    @Override
    public String getCurrentCacheDir()
    {
        String out = "";

        if (currentMap != null)
            out = currentMap.getCacheDir();

        return out;
    }

}
