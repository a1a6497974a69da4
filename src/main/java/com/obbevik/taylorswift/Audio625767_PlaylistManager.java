/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the playlist that all three act on in the static currentPlaylist. Each step records
 * its progress through setStatus. setStatus keeps the value in a volatile field and also commits
 * it to private SharedPreferences, so activities can poll it through readStatus and the is...
 * helpers without holding the service. Results and failures go out as local broadcasts that carry
 * the filename, the playlist id or the status name. Cancel requests skip the queue: onStartCommand
 * handles them on the main thread and flags the running loader or builder.
 */
package com.obbevik.taylorswift;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads, expands and saves playlists in the background.
 */
public class Audio625767_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and with callers through the static getter and setter; a
     * successful load or expand replaces it, and expand reads it as its source.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Each of the four action strings below begins with this prefix, which getActionPrefix returns
     * for callers that match actions by prefix.
     */
    private static final String ACTION_PREFIX = "com.obbevik.taylorswift.Audio625767.PlaylistManager.";

    /**
     * onHandleIntent and onStartCommand compare actions with equals, so an intent must carry one
     * of these strings exactly.
     */
    private static final String ACTION_LOAD = "com.obbevik.taylorswift.Audio625767.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obbevik.taylorswift.Audio625767.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obbevik.taylorswift.Audio625767.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obbevik.taylorswift.Audio625767.PlaylistManager.action.CANCEL";

    /**
     * Receivers register for these actions with LocalBroadcastManager, and every broadcast sent
     * here also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = "com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // keys
    private static final String EXTRA_PREFIX = "com.obbevik.taylorswift.PlaylistManager.extra.";

    // our intent's keys
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Only onHandleIntent reads these; the four resource-ID extras are int IDs of string-array
     * resources that an expand uses.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Takes effect only when the expand intent also names a non-empty filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Error and not-loaded broadcasts carry a PlaylistStatus name under this key, so receivers can
     * turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError reads it too, so setStatus must run before every
     * broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These hold the task in progress so onStartCommand and onDestroy, which run on the main
     * thread, can cancel it; each new load, save or expand replaces them, and they are not cleared
     * afterwards, so they may point to a finished task.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * A cancel intent sets this flag, and the load and expand branches check it.
     */
    private volatile boolean cancelled = false;
    /**
     * Created in onCreate, which runs before any intent is handled, so the broadcast helpers use
     * it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The service and readStatus both open this file in MODE_PRIVATE, so the stored status
     * outlives any single service instance.
     */
    private static final String PREFS_NAME = "com.obbevik.taylorswift.Audio625767.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio625767_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio625767_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that starts this service to load the given playlist
     * file, without any limit on the file's age.
     *
     * @param context  Any context, used to address this service.
     *
     * @param filename The playlist file to load.
     *
     * @return The intent to start this service with.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent: the component class sends it to this service, and ACTION_LOAD
        // selects the branch in onHandleIntent.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio625767_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0: no age limit
        return i;
    }

    /**
     * Returns the playlist only when the file opened, was neither cancelled nor failed, and passed
     * the age check; otherwise it returns null and records the reason in the status. Example with
     * the one-day default of 86,400,000 ms: a file stamped 90,000,000 ms before now has an age
     * over the limit, so the status becomes STALE and nothing is read. A limit of 0 skips the
     * check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // Stored in the field rather than a local so that a cancel arriving on the main thread can
        // mark this loader while open or read is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the age is measured from the start of the request, not from
                // after the file was opened.
                long now = System.currentTimeMillis();
                loader.open(this, filename);   // throws IOException
                // If the loader ends up cancelled, no status is set here and null is returned, so
                // the status set by the caller remains. A failed loader is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the file's timestamp lies in the future, and that also
                    // counts as stale.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        // file date is after now or is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.read(this); // throws IOException
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Return the last known status.
     *
     * @param wrapper The caller of the method, likely an Activity. Used to
     *                get the SharedPreferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        // Falls back to UNKNOWN when no status has been stored yet.
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for text that is not a PlaylistStatus name;
            // setStatus is the only writer and stores name() values.
            res = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    /** Returns the prefix (up to and including trailing ".") for all actions
     * sent to this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist this class operates on.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets callers supply the source playlist before they send an expand or save intent,
        // because those actions read currentPlaylist and not an extra.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is an error before any I/O. Otherwise SAVING
     * is recorded first so that onDestroy leaves the write alone. Success then sets SAVED and
     * sends a saved broadcast, and an IOException sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The write goes through a loader that wraps the playlist and is kept in the same
            // field as a load, which is why onDestroy checks for SAVING before it cancels the
            // loader.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field and the preference change together, so code reading status inside the service
        // and components calling readStatus see the same value.
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Saves a status as a preference.
     *
     * @param key   The preference key to use.
     * @param value The status that gets saved.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        // commit writes synchronously, and every setStatus call comes from onHandleIntent on the
        // worker thread; the value is stored with name() so readStatus can parse it back.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included; filename and id are added only when non-null, so
     * receivers must cope with either one missing.
     */
    private void broadcastError(final String filename, final Long playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so an activity can call them without a reference to
     * the service instance.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here and not in the constructor, because a service's context is attached only
        // before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Attempt to cancel anything that's in progress, but never a save
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            // Setting the state directly marks the loader cancelled; loadPlaylist checks
            // isCancelled after open returns.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist.
     *
     * Note: if an intent is handled while another process isn't done,
     * the pending one is run after the active one completes. None of this
     * handling needs to be provided in the code.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request shows
                // LOADING briefly and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra gets a one-day limit of 24 × 60 × 60 × 1000 =
                // 86,400,000 ms; createLoadIntent instead always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // && binds tighter than ||, so this holds when the service flag is set or
                    // either task reports cancelled. It is tested before the result, so a
                    // cancelled load is never broadcast as loaded, and CANCELLED_LOADING replaces
                    // whatever status loadPlaylist left.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist is replaced before the broadcast is
                            // sent, so a receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand takes its source from currentPlaylist, set by an earlier load or by
                // setCurrentPlaylist, and not from the intent.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    // The id is copied before the build so that error broadcasts can still name
                    // the source playlist when the expand fails.
                    Long playlistId = sourcePlaylist.id;
                    // Each ID must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an unknown ID, and that includes the default
                    // 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which then records ERROR_SAVING.
                    final boolean save = "".equals(filename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the source's owner class and folder, copies
                            // its title, creator, description and category, and then adds tracks
                            // from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.ownerClassName, sourcePlaylist.folder);
                            if (expander != null) {
                                String[] allFiles = res.getStringArray(filesResId);
                                String[] allTitles = res.getStringArray(titlesResId);
                                String[] allDescriptions = res.getStringArray(descriptionsResId);
                                String[] allTrackTypes = res.getStringArray(trackTypesResId);
                                expander.title = sourcePlaylist.title;
                                expander.creator = sourcePlaylist.creator;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expandedPlaylist = expander.addTracks(allFiles, allTitles, allDescriptions,
                                        allTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a builder cancelled during the
                    // build reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored and AudioService is notified before the broadcast; a
                        // requested save runs only after the expanded playlist's id has been
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist or
                // filename.
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as an intent arrives, while
            // onHandleIntent waits for earlier queued work, so only here can a cancel reach a task
            // that is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy; the
                // cancel intent is still passed to super.onStartCommand, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
