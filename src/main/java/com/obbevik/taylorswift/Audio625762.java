/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. It sends commands to that
 * service as started-service intents and hears back through local broadcasts. onStart binds the
 * service and registers three receivers; onStop saves an expandable playlist, unbinds and
 * unregisters them, so the connection and receivers live only between those two calls. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by the playlist manager service, whose broadcasts swap in the new list and sync it with
 * the playback service. Long-pressing a row offers setting the track as ringtone, notification or
 * alarm sound (after write-settings and storage permission steps), sharing it, or showing its
 * metadata in a dialog fed by a background fetch.
 */
package com.obbevik.taylorswift;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as both row listeners of
 * AudioListAdapter, so taps on rows arrive in onItemClick and long-presses in onItemContextMenu.
 */
public class Audio625762 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
    /**
     * Ids for the two managed dialogs opened with showDialog and dropped with removeDialog.
     * onCreateDialog builds each one and onPrepareDialog fills it: DIALOG_GET_METADATA is the
     * spinner shown while metadata is fetched, DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_METADATA = 3;

    // Context menu group ids.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id names a context-menu action, while the menu item id carries the playlist
     * position, so onContextItemSelected reads the action from the group and the track from the
     * id.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_STREAMING = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

	private static boolean logEnabled = true;

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch colour painted behind the controls by onToolbarSwatchReady; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Values shown by the track-info dialog. They are written either by setStreamInfo or by the
     * file-metadata callback in onPrepareDialog, read back in onPrepareDialog, and saved and
     * restored through the instance-state bundle so the dialog text survives recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 for every new result, captured
     * from the live ScrollView in onSaveInstanceState, and applied again by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate looks it up; the resulting title is the fallback text for share messages
     * when no track can be described.
     */
    int titleResId = -1;

    /**
     * Set only in onServiceConnected and cleared only in onDestroy, so it can still hold the old
     * reference after onStop has set serviceBound to false; nearly every use is guarded by a null
     * check.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Where it is null, the context-menu handlers reach AudioCacheService
     * by starting it with DOWNLOAD or DELETE intents instead of calling it.
     */
    private AudioCacheService cacheService;
    /**
     * View references are looked up lazily with findViewById and checked for null before use;
     * onStop clears titleView and seekBar so they are looked up afresh after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Text last passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether new now-playing text may replace it, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * 1, 2 or 3 (ringtone, notification, alarm) while a set-as-sound permission flow is pending,
     * otherwise -1. pendingTrackIndex holds the playlist position of the same request; every path
     * that finishes or abandons the flow resets both to -1 together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    /**
     * Created on first use by showToast and then reused, so successive toasts update one Toast
     * object's text.
     */
    private Toast toast = null;

    /**
     * activeColor tints the enabled controls and time labels; inactiveColor tints the shuffle and
     * repeat indicators when their mode is off. applyThemeColors recomputes both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /** Tracks whether a successful connection has been established to the playback service. */
    private boolean serviceBound = false;

    /**
     * Tracks whether a connection attempt to the service is in progress (started by bindService()
     * but not yet onServiceConnected()).
     */
    private boolean serviceBinding = false;

    /**
     * Feature switches checked both when the context menu is built and again when a choice is
     * handled; shareMenuEnabled governs the toolbar share action instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Receivers registered here only get intents sent through LocalBroadcastManager inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set to null in onStop, so a non-null field means the receiver is
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession pendingLoader;
    /**
     * Flipped by blinkController's runnable on each tick to hide and show the current-time label
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here from the metadata callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * showingTrackInfo is true from when the info dialog is shown until it is confirmed or
     * cancelled. trackInfoItem is the item whose metadata is being fetched, infoTask the running
     * fetch; trackInfoItem is also saved in the instance state.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    MetadataTask infoTask;
    /**
     * volatile so a value written by a callback on another thread is seen by the main thread. A
     * live stream whose URI equals it is not queried again; its dialog shows basic info straight
     * away.
     */
    volatile String lastFailedStreamUri;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource track list needs expanding by the playlist manager; the playlist is
     * then loaded, saved and refreshed through that service instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the service connects or the adapter refreshes; both paths
     * clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Rotation of the default display, read in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * The refresh action from the options menu, or null before the menu is built and when
     * needRefresh removed it. startProgressWhenReady remembers a spinner request made while this
     * is null, and needRefresh decides whether the menu keeps the refresh item at all; both flags
     * are saved in the instance state.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    private boolean cacheBound;

    /**
     * Specifies a track to be auto-played next time the service is bound to the activity.
     * -1 to indicate no auto-play action is currently scheduled.
     */
    private int autoPlayTrack = -1;

    /**
     * Used without a null check in playTrack, the receivers and several handlers, so the layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, after which changes made through either are seen by both.
     */
    private Playlist playlist;

    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs once bindService succeeds. It redraws the controls, restarts the paused blink when
        // this playlist is the one in the service, then reconciles playlists: if the service
        // already holds a non-empty copy of the same list the activity adopts that instance, and
        // if it holds none or an empty one it is given the activity's playlist. Any auto-play
        // request is served only after that, so the index refers to the playlist the service now
        // holds.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; get its instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; the null checks below cover the case
            // where get() yields nothing.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as having no playlist, so the service
                // receives this activity's list instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Update to the current list in the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one instance keeps the list highlight and the service's current
                        // index in step.
                        playlist = servicePlaylist;
                        // The retry counter and stop-request flag are reset whenever a playlist is
                        // adopted or handed over, as the play paths below also do.
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio625762.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Initialize the service with the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);
                }
                // The AutoPlayTrack index wins over autoPlayPending, which plays track 0; both are
                // cleared afterwards so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn after the sync, since getShuffleMode and getRepeatMode fall
            // back to the playlist or the service when preferences give nothing.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at the shared cache file and then calls
     * mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service; get its instance.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio625762_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Reconciles the cache records for every playlist item with the files on disk and, when a
     * service is bound, with what it is playing, off the main thread. It returns whether any
     * record changed so onPostExecute redraws the list once. activity must be set before execute,
     * because doInBackground reads it without a null check; the loops stop early after cancel.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio625762 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both checks are taken once per run, so a change in permission or connectivity
                // during the loop is only seen on the next run.
                boolean hasPermission = NetworkChecks.hasPermission();
                boolean connected = NetworkChecks.isConnected();
                // With a playback service the loop also corrects leftover playing states and marks
                // the current row; without one, the else branch only checks files.
                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentPlaylistPlaying is false, so the
                    // block near the end of the loop that marks the playing row is skipped for
                    // every item.
                    AudioItem currentItem = (currentPlaylistPlaying? activity.audioService.getCurrentItem():AudioItem.empty());
                    int playlistItems = activity.playlist.size();
                    for (int i = 0; i < playlistItems; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemPlaying = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged downloaded whose file is missing loses the
                                // flag. Without storage permission fileExists is always false, so
                                // every downloaded flag in the playlist is cleared.
                                if (cacheItem.downloaded) {
                                    File file = null;
                                    if (hasPermission && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    }
                                    boolean fileExists = hasPermission && (file != null && file.exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded - check that the file still exists.
                                    File file = null;
                                    if (hasPermission && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    }
                                    boolean fileExists = hasPermission && (file != null && file.exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again only while connected, and only
                                // for cacheable items that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    // Was queued - re-queue download.
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Was playing - only keep the current item.
                                    if (!currentPlaylistPlaying || !currentItemPlaying) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; any other service state leaves its
                            // record as it is.
                            if (currentPlaylistPlaying && currentItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only file existence is checked; rows needing no
                    // change leave by continue, so they do not set updated.
                    int playlistItems = activity.playlist.size();
                    for (int i = 0; i < playlistItems; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    File file = null;
                                    if (hasPermission && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    }
                                    boolean fileExists = hasPermission && (file != null && file.exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                    } else {
                                        // The file is still there, so nothing changed and updated
                                        // stays as it was.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded - check that the file still exists.
                                    File file = null;
                                    if (hasPermission && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    }
                                    boolean fileExists = hasPermission && (file != null && file.exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Any other cache state needs no file check and is left
                                    // unchanged.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }


        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, never null, so the unboxing here does
            // not throw.
            boolean updated = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as drawn.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True for a non-null URI other than the one whose stream query last failed, so a stream that
     * failed is not queried again until another stream fails; a null URI counts as nothing new.
     */
    private boolean hasNewTrackInfo(String uri) {
        return ((uri != null) && !uri.equals(lastFailedStreamUri));
    }

    /**
     * Fills the info fields for a live stream or as a fallback. With a real result, the title gets
     * the current song after a blank line, so item 'Radio' and song 'Hit' give 'Radio', two line
     * separators, then 'Hit', and five listener-statistics lines are built; otherwise only the
     * item's title and description are kept. Artist, album and year are always cleared.
     */
    private void setStreamInfo(AudioItem item, ItemResult itemResult) {
        String shoutcastString;
        // ItemResult.empty() is compared by reference, so only that exact instance counts as no
        // result.
        if (itemResult != null && itemResult != ItemResult.empty()) {
            String separator = System.getProperty("line.separator");
            infoTitle = (itemResult.getSongTitle().length() > 0 ? item.title + separator + separator + itemResult.getSongTitle() : item.title);
            // status 0 reads as offline and any other value as online; the five lines are joined
            // with the platform line separator.
            shoutcastString =
                    getString((itemResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, itemResult.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, itemResult.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, itemResult.bitrate);
        } else {
            infoTitle = item.title;
            shoutcastString = "";
        }
        infoShoutcast = shoutcastString;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Swaps the spinner for the info dialog. The fetch fields are cleared at once, and the dialog
     * work is posted to handler so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem currentItem, final ItemResult itemResult) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // removeDialog discards the managed spinner, so the next request builds a
                    // fresh one through onCreateDialog.
                    removeDialog(DIALOG_GET_METADATA);
                    setStreamInfo(currentItem, itemResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Brings a newly loaded or expanded playlist into line with the service, then hands it over.
     * When the service has no playlist it simply receives the new one. A service playlist for a
     * different list makes the method return without changing anything. Otherwise the new playlist
     * takes the service's current index where needed and its playback state.
     */
    private void syncWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The content test is against the activity's current playlist, not newPlaylist;
                // when they are equal no index search is done.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index 4 points at track B while it is actually
                    // playing track C. C is then looked up in newPlaylist, first as an item and
                    // then by URI, and if found at 7, index 7 is used.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // Is the service highlighting the currently playing track?
                    if ((serviceIndex == -1) || !AudioItem.areEqual(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                // Fall back to searching for the item by URI.
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        // Update the activity to match the service.
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copying the service state lets saveListState store the real player state for
                // this list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles broadcasts from the playback service. Every action is dropped unless the service is
     * holding this activity's playlist, so broadcasts about another list never change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.obbevik.taylorswift.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obbevik.taylorswift.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so every STATE_CHANGED broadcast
                // must carry a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button already shows and the position display
                    // resets to 0:00.
                    case Preparing:
                        {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }
                        break;
                    case Stopped:
                        {
                            // seekBar may have been cleared by onStop, so it is looked up again
                            // before use.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked only when it shows something other than the
                            // no_track text, so that text stays visible after a stop.
                            if ((statusText != null) && (!statusText.equals(Audio625762.this.getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // The current-time label blinks while paused until another state calls
                    // stopBlinking.
                    case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                        break;
                    case Playing:
                        {
                            // updatePlayerUi sets the seek range and starts the one-second
                            // progress loop.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markings follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.obbevik.taylorswift.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlayerUi sets from the service duration.
                    int progress = intent.getIntExtra("com.obbevik.taylorswift.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.obbevik.taylorswift.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obbevik.taylorswift.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. While the service is stopped, new text is
                // swapped for an empty title unless the title currently shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.obbevik.taylorswift.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obbevik.taylorswift.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.obbevik.taylorswift.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbevik.taylorswift.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obbevik.taylorswift.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * An iconColor of -1 means derive the active colour from the toolbar theme. If that attribute
     * is missing, activeColor keeps its previous value, which starts as 0xDFFFFFFF: white with
     * alpha 0xDF, that is 223/255, about 87 %.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(Audio625762.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeAttrs.getThemeColor(Audio625762.this, toolbarTheme);
                activeColor = ThemeAttrs.getIconColor(color);
            }
        } else {
            activeColor = iconColor;
        }

        // inactiveColor starts equal to activeColor and only changes when the toolbar theme
        // attribute resolves, so without that attribute both colours are the same.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getResourceId(Audio625762.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeAttrs.getThemeColor(Audio625762.this, toolbarTheme);
            inactiveColor = ThemeAttrs.getInactiveColor(color, activeColor);
        }
        // Each control is looked up directly rather than through the cached fields, and any
        // control missing from the inflated layout is skipped.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * OK and Cancel both go to listener, which tells them apart by the button id; dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Storage step of the set-as-sound flow, reached once writing system settings is allowed. It
     * records the request so later callbacks can finish it. With storage permission already
     * granted it calls setAsSound at once and clears the record; otherwise it requests the
     * permission, showing a rationale dialog first when the system says one is due. The request
     * code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm.
     */
    private void setAsSoundWithPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code becomes the permission request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio625762.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio625762.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so no later callback acts
                                // on it.
                                Audio625762.this.permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        Audio625762.this.permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio625762.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing but the pending state is still cleared below.
            switch (permissionRequestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * trackIndex is a playlist position. The checks run in the order storage, playlist, item, live
     * stream, telephony, and each failure shows its own toast. The sound itself is set by
     * SetRingtoneService, which gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives null and the could-not-get-item toast instead of an
                // exception.
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio625762.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio625762.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is left to SetRingtoneService, which gets the item, the
                        // playlist folder and the RingtoneManager type; SetRingtoneReceiver is
                        // registered for its RINGTONE_SET and ERROR actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obbevik.taylorswift.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obbevik.taylorswift.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obbevik.taylorswift.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio625762.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio625762.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio625762.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings step, used when the app may not yet write system settings. It records the request
     * and asks the user; OK opens the system's write-settings screen for this app with request
     * code 50, and onActivityResult then checks again and continues with setAsSoundWithPermission.
     * Cancel or back clears the record.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen for this app alone.
                        intent.setData(Uri.parse("package:com.obbevik.taylorswift"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio625762.this.permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dlg) {
                Audio625762.this.permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Maps a RingtoneManager type to the name used in toasts; any other type throws
     * IllegalArgumentException, so callers must pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * Before API level 23 (M) writing settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, then obtains the
     * playlist. If the playlist manager is already loading or expanding, nothing is requested and
     * its broadcast will deliver the list; otherwise an expandable list is loaded from its saved
     * file and a plain one is built from the resource arrays at once. Theme colours are applied
     * last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625762_activity_title);
        // setInflatedId(NO_ID) leaves the inflated controls with the id from their own layout
        // instead of assigning one; onToolbarSwatchReady later looks them up by
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are wired to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list is required: it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (titleResId == -1) {
            titleResId = AppResources.getTitleResId(this);
        }
        boolean gettingTrackInfo;
        // Restores the fields written by onSaveInstanceState; a saved fetch item also marks track
        // info as in progress.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once; updatePlayerUi may replace it after the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is busy, its broadcast will supply the playlist, so a second request is
        // not made.
        if (!Audio625762_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625762_track_types,
                    R.array.Audio625762_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The saved playlist is accepted up to a maximum age of 86400000 ms, 24 hours;
                // while track info is showing or being fetched, a maximum age of 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the list straight from the four resource arrays, with automatic load
                // mode, the stored shuffle and repeat modes and this class as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio625762/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio625762_track_files,
                        R.array.Audio625762_track_titles,
                        R.array.Audio625762_track_descriptions,
                        R.array.Audio625762_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On first creation the expandable flag is worked out afresh and also sets
            // needRefresh; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio625762_track_types,
                        R.array.Audio625762_track_files);
            }
            // Shows the refresh spinner while an expansion is running, or remembers to show it
            // once the menu exists.
            if (Audio625762_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive the icon colour from the toolbar theme;
        // onToolbarSwatchReady may apply colours again later.
        applyThemeColors(-1);
    }

    /**
     * Cancels a metadata fetch still running and drops the service reference before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        displayAdaptiveAds();
    }

    private void displayAdaptiveAds() {
        AdLoader.loadContentAd(this,  (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, the storage step runs next; if not, the pending request is dropped.
     * Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text and is
     * shown.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True when the service is present and holds the same list as this activity, whatever its play
     * state; most UI updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist is playing, play
     * otherwise. The argument is ANDed with isCurrentPlaylistPlaying, so playback of another list
     * never shows pause here.
     */
    private void updatePlayPauseButtons(boolean playEnabled) {
        playEnabled = ((playEnabled) && isCurrentPlaylistPlaying());

        // Update play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes position the current index, gives the playlist to the service and sends it a play
     * intent carrying the index. The current index moves even when nothing is played, which
     * happens if the adapter has no item at position or no service is connected. titleView is
     * cleared so the next title update looks the view up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null? adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setStopRequested(false);
                // startService keeps the service running apart from the binding; if not yet bound,
                // the same intent is used to bind.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio625762.this, audioService.getClass());
                intent.putExtra("com.obbevik.taylorswift.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                // When unbound, onServiceConnected will redraw the controls; when bound, they are
                // redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int clickedPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (clickedPosition < 0) return;
        playTrack(clickedPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for a long-pressed row. Every item uses the row position as its id, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, the
     * ringtone entry only on devices reporting telephony, and an invalid position adds nothing at
     * all.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, final int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhone()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id, with the item id as playlist position. The three sound actions first
     * check settings access and go either straight to the storage step or to the settings request.
     * Items with id -1 and unknown groups go to the superclass; every known group returns true
     * even when its checks let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        final int groupId = item.getGroupId();
        if (itemIndex != -1) {
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Code 1 means ringtone throughout the permission flow; 2 and 3 below mean
                        // notification and alarm.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // describeTrack wraps its text in the listening_to string, so the
                                // app-title fallback applies only if that formatted result is
                                // empty.
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppResources.getTitle(Audio625762.this, titleResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio625762.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio625762.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the item and opens the spinner; onPrepareDialog starts the fetch from
                // trackInfoItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_METADATA);
                        }
                    }
                    break;
                // Downloads the item and lets the cache side start playback afterwards through a
                // PendingIntent to AudioService, carrying the track index, playlist id, title and
                // a second PendingIntent that reloads the saved playlist file. Fresh request codes
                // from IdGenerator keep these PendingIntents from matching, and so replacing, one
                // another or earlier ones.
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            int intentId = IdGenerator.next();
                            String itemTitle = audioItem.title;
                            Intent intent = new Intent("com.obbevik.taylorswift.audio.action.PLAY", null,
                                    Audio625762.this, AudioService.class);
                            intent.putExtra("com.obbevik.taylorswift.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.obbevik.taylorswift.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.obbevik.taylorswift.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.obbevik.taylorswift.extra.PLAYLIST_MANAGER_PREFIX", Audio625762_PlaylistManager.getActionPrefix());
                            if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                intent.putExtra("com.obbevik.taylorswift.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio625762_PlaylistManager.createLoadIntent(Audio625762.this, "Audio625762_playlist.json");
                            int loadPrivateRequestCode = IdGenerator.next();
                            PendingIntent loadPrivateIntent = PendingIntent.getService(Audio625762.this, loadPrivateRequestCode,
                                    loadIntent, 0);
                            intent.putExtra("com.obbevik.taylorswift.extra.PLAYLIST_LOAD_INTENT", loadPrivateIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(Audio625762.this, intentId,
                                    intent, 0);
                            // With a bound cache service the download is started by a direct call;
                            // otherwise a DOWNLOAD intent carrying the auto-play intent starts the
                            // service.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    cacheIntent = new Intent("com.obbevik.taylorswift.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent is reported as failing to start the audio
                                // service.
                                Toast.makeText(Audio625762.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues the download only; through an intent, AUTOPLAY is false.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.obbevik.taylorswift.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_CACHING:
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play groups go through playTrack; nothing here chooses between streaming
                // and cached playback.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_STREAMING:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is currently on, and only when
                // the service holds this same list.
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setStopRequested(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setStopRequested(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track this seeks to 0 and zeroes the cached size record; for
                // another row only the size record is zeroed, and only with a bound cache service.
                // The list is redrawn only if something changed.
                case MENU_GROUP_RESET_POSITION:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setStopRequested(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletion goes through a DELETE intent when the cache service is not bound, or a
                // direct call when it is.
                case MENU_GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.obbevik.taylorswift.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Applies mode to the activity's playlist and the service's, stores it and shows toastText
     * when given. Switching to SEQUENTIAL only changes the mode field; the order is not restored
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the freshly
                // shuffled local one, so an instance shared with the activity is not shuffled
                // twice, while a separate copy gets its own shuffle; without a local playlist it
                // is always shuffled.
                if ((playlist != null)? !audioPlaylist.hasSameOrder(playlist) : true) audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored under PLAYLIST_MODE and read back by loadShuffleMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; valueOf throws
            // IllegalArgumentException if the stored name is not a ShuffleMode constant.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeString);
        }

        return result;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL, or anything else, sets
     * the shuffle drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor;
            Drawable resource;
            switch (mode) {
                case SHUFFLE:
                    shuffleColor = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    resource = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(resource);
                    shuffleColor = inactiveColor;
                    break;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies mode to the service and the playlist, stores it under REPEAT_MODE and shows
     * toastText when given; unlike shuffle, no reordering is needed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; an unrecognised stored name makes valueOf
            // throw.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeString);
        }

        return result;
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, while ALL_TRACKS and OFF share the repeat drawable
     * and differ only by tint. The final setColorFilter call sets the tint in every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int repeatColor;
            Drawable resource;
            switch (mode) {
                case ONE_TRACK:
                    resource = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(resource);
                    repeatColor = activeColor;
                    break;
                case ALL_TRACKS:
                    resource = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(resource);
                    repeatButton.setColorFilter(ThemeAttrs.getColor(Audio625762.this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                case OFF:
                default:
                    resource = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(resource);
                    repeatColor = inactiveColor;
                    break;
            }
            repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Takes the stored preference first, then the playlist's mode, then the service's, then OFF;
     * loadRepeatMode returns null only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                // Fallback if no audio service or playlist exists.
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // Fallback if no audio service or playlist exists.
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Looks the label up on first use and skips the update if the layout has none.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Redraws the controls from the service. While this playlist is in the service it sets the
     * seek range, position and both time labels, replaces the title only if none is shown, starts
     * the progress loop while playing and attaches the seek listener. Otherwise everything resets
     * to 0:00 and no_track and the list is redrawn. Nothing happens when the layout has no seek
     * bar.
     */
    private void updatePlayerUi() {
        // Looked up every time, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been looked up, nothing was
                    // ever shown, or it shows no_track, so an error message left by a broadcast
                    // stays visible.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = "0:00";
                    int position = audioService.getPosition();
                    // -1 from the service means no position, so the bar and label show 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    time = "0:00";
                    int currentDuration = audioService.getDuration();
                    // The total time shows 0:00 when the service reports a duration of -1.
                    if (currentDuration != -1) {
                        time = TimeFormat.format(currentDuration);
                    }
                    setTotalTime(time);
                    // progressRunnable reposts itself each second for as long as the service keeps
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, since programmatic setProgress calls report fromUser as
                // false; the label follows the drag, but the seek itself applies only while this
                // playlist is in the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormat.format(position));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Its runnable flips currentTimeView between visible and invisible on each tick; stopBlinking
     * stops it and forces the label visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position each second and stops rescheduling once the service is not
     * playing. A -1 position is written to the bar as it is, while the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Does nothing when the label has not been looked up, since the blink only ever changes that
     * view.
     */
    private void stopBlinking() {
        if ((blinkController != null) &&
                (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * statusText is updated even when the view is missing, so the text is still saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds each managed dialog once; its content is filled in onPrepareDialog. The info view is
     * kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields and
     * scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio625762.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both confirming and cancelling clear showingTrackInfo, so onPrepareDialog stops
                // filling the view and onSaveInstanceState stores it as not showing.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio625762.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case DIALOG_GET_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels a running fetch and removes the dialog; with no
                // fetch recorded, neither step happens.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_METADATA);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text when the
     * value is empty. For the spinner, starts the fetch that suits trackInfoItem: a stream query
     * for live streams, an asset read for bundled files, an HTTP read otherwise. Every finished
     * fetch swaps the spinner for the info dialog, and with no item the spinner is removed at
     * once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    String titleText = getString(R.string.track_has_no_title);
                    if ((infoTitle != null) && (infoTitle.length() > 0)) {
                        titleText = infoTitle;
                    }
                    textView.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                   if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                   if (artistLine != null) artistLine.setVisibility(View.GONE);
                   if (textView != null) textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_METADATA) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // A live stream whose last query failed is not queried again and shows its basic
                // info at once.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewTrackInfo(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamTrackInfoCallbackBase callback = new StreamTrackInfoCallbackBase() {
                            @Override
                            public void onComplete(ItemResult result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String uri) {
                                // Recording the failing URI stops hasNewTrackInfo from letting the
                                // same stream be queried again.
                                lastFailedStreamUri = uri;
                                showTrackInfo(audioItem, ItemResult.empty());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        // The query result arrives in callback, which passes it on to
                        // showTrackInfo.
                        task.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, ItemResult.empty());
                    return;
                }
                trackInfoItem = audioItem;
                // The file-metadata callback clears the fetch fields and posts the dialog switch
                // to handler; an empty title falls back to the playlist title, and the
                // stream-statistics section is emptied.
                TrackInfoCallbackBase callback = new TrackInfoCallbackBase() {
                    @Override
                    public void onComplete(final String title, final String artist, final String album, final String year) {
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(DIALOG_GET_METADATA);
                                    infoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                    infoArtist = artist;
                                    infoAlbum = album;
                                    infoYear = year;
                                    infoShoutcast = "";
                                    infoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets sit under the playlist folder when one is set; for example folder
                // 'music' and uri 'a.mp3' open 'music/a.mp3'.
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String infoPath = audioItem.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        if ((assetFolder != null) && (!"".equals(assetFolder))) {
                            infoPath = assetFolder + "/" + infoPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(infoPath);
                        task.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // Show what is known about the track without the file's metadata.
                            handler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(DIALOG_GET_METADATA);
                                    setStreamInfo(audioItem, ItemResult.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other non-stream item has its metadata read over HTTP from its URI.
                HttpInfoTask task = new HttpInfoTask(callback);
                infoTask = task;
                task.execute(new String[] { audioItem.uri });
                return;
            }
            // With no item there is nothing to fetch, so the spinner is removed in a runnable
            // posted to handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(DIALOG_GET_METADATA);
                    }
                });
            }
        }
    }

    /**
     * Builds share text as 'title (artist, album, year)', leaving out missing parts, and for
     * streams appends the URI. Example: title 'Song', artist 'Band', album 'LP', no year gives
     * 'Song (Band, LP)'. Without a title the URI alone is used, and the result is always wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = track + " (";
                    if (hasArtist) {
                        details += trackArtist;
                        if (hasAlbum) {
                            details += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        details += trackAlbum;
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        details += trackYear;
                    }
                    track = details + ")";
                }
                if (item.isStream()) {
                    // track is non-empty on this path, so a space always separates it from the
                    // URI.
                    description = (track.length() > 0 ? track + " " : track) + item.uri;
                } else {
                    description = track;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * A toolbarColor of -1 means no swatch colour, so the controls keep their background.
     * textColor goes to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no swatch colour, so the controls keep their background; the text colour is
        // applied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the list position and playlist state each time the activity leaves the
        // foreground.
        saveListState();
        this.configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Codes 1 to 3 are the storage requests from setAsSoundWithPermission; when granted, the
     * stored track gets the matching sound type. The pending state is cleared afterwards for every
     * code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, coming back to the activity refreshes the ad and re-syncs with
     * the manager: an EXPANDED status is expanded again and a SAVED one is reloaded with the
     * 24-hour age limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio625762_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the per-activity
     * preferences that getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return Audio625762.this.getSharedPreferences("com.obbevik.taylorswift.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Hands the in-memory playlist to the manager through its static setter, then starts the
     * service to write it to the JSON file; the playlist is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obbevik.taylorswift.Audio625762.PlaylistManager.action.SAVE", null,
                this, Audio625762_PlaylistManager.class);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", "Audio625762_playlist.json");
        Audio625762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, handled by
     * PlaylistManagerReceiver; a NOT_LOADED result leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obbevik.taylorswift.Audio625762.PlaylistManager.action.LOAD", null,
                this, Audio625762_PlaylistManager.class);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", "Audio625762_playlist.json");
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without the resource arrays, carrying this
     * activity's path, modes and owner, then asks it to expand the four resource arrays and save
     * the result. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obbevik.taylorswift.Audio625762.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio625762_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio625762/playlist_0";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio625762_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625762_track_files);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625762_track_titles);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625762_track_descriptions);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625762_track_types);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", "Audio625762_playlist.json");
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = Audio625762.this.getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when there is none, plus the playlist's player state
     * and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) first = 0;
            SharedPreferences prefs = Audio625762.this.getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as both row listeners, or gives the
     * existing adapter the new playlist, then restores the scroll position. A pending auto-play is
     * served only when the service is stopped, or paused on another list, so it interrupts nothing
     * that is playing and no paused session of this list. The request is cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(Audio625762.this,
                    Audio625762.this,
                    Audio625762.this,
                    playlist,
                    R.layout.audio_list_row_audio625762);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null) listAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets configChanging before handing the retained object on to the superclass.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows share as an always-visible action when enabled, otherwise removes it. The refresh item
     * is kept only when needRefresh is set, and a spinner request made before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Removes the progress view from the refresh item and drops any pending request for one.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The shuffle items do not set handled, so those also reach the superclass; the repeat items
     * count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    // The message prefers the service's now-playing text plus the stream URL, then
                    // a description of the playlist's current track, then the app title.
                    String messageText = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String track = audioService.getNowPlayingText();
                        if ((track != null) && (track.length() > 0) &&
                                (!track.equals(getString(R.string.no_track)))) {
                            messageText = getString(R.string.listening_to, track);
                        }
                        AudioItem currentUriItem = audioService.getCurrentItem();
                        if (currentUriItem != null) {
                            boolean isStream = currentUriItem.isStream();
                            if (isStream) {
                                String url = currentUriItem.uri;
                                if (messageText.length() > 0) {
                                    messageText += " ";
                                }
                                messageText += url;
                            }
                        }
                    } else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            messageText = describeTrack(currentItem);
                        }
                    }

                    if (messageText.length() == 0) {
                        messageText = getString(R.string.listening_to, AppResources.getTitle(Audio625762.this, titleResId));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                    startActivity(sendIntent);
                    handled = true;
                }
                    break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio625762.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio625762.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then starts a fresh expansion with its spinner.
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleItemId = 0;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                shuffleItemId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem(shuffleItemId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                int repeatItemId = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves everything onCreate restores. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            // Saving the item of a running fetch tells onCreate that track info was being fetched.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Audio625762.this.getString(R.string.Audio625762_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return Audio625762.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return (parentChecker.isReachable(Audio625762.this, "material")) ;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the player buttons. Play and pause act only with a connected service; play resumes
     * at the playlist's current index, or 0 without a playlist. Previous and next go to the
     * service while it holds this list; otherwise they only move the local current index and
     * redraw the list. The shuffle and repeat buttons cycle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio625762.this, audioService.getClass());
                intent.putExtra("com.obbevik.taylorswift.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.obbevik.taylorswift.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio625762.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio625762.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isCurrentPlaylistPlaying guarantees audioService is non-null here.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio625762.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio625762.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio625762.this,
                        audioService.getClass());
                startService(intent);

                // Update the list from the service updates.
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio625762.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds the playback service unless it is bound or binding, registers any of the three local
     * receivers not yet registered, and redraws the controls. BIND_AUTO_CREATE creates the service
     * when needed, and onServiceConnected completes the setup later.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackSource(this);

        // serviceBinding stops a second bind while the first is pending; onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obbevik.taylorswift.audio.action.START", null,
                    Audio625762.this, AudioService.class);
            intent.putExtra("com.obbevik.taylorswift.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        String selectedAction;
        // selectedAction is reused as a scratch variable while each filter is built.
        selectedAction = "com.obbevik.taylorswift.broadcast.STATE_CHANGED";
        IntentFilter filter;
        if (audioReceiver == null) {
            filter = new IntentFilter(selectedAction);
            selectedAction = "com.obbevik.taylorswift.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(selectedAction);
            selectedAction = "com.obbevik.taylorswift.broadcast.POSITION_CHANGED";
            filter.addAction(selectedAction);
            selectedAction = "com.obbevik.taylorswift.broadcast.TRACK_CHANGED";
            filter.addAction(selectedAction);
            selectedAction = "com.obbevik.taylorswift.broadcast.ERROR";
            filter.addAction(selectedAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        selectedAction = "com.obbevik.taylorswift.SetRingtoneService.RINGTONE_SET";
        if (ringtoneReceiver == null) {
            filter = new IntentFilter(selectedAction);
            selectedAction = "com.obbevik.taylorswift.SetRingtoneService.ERROR";
            filter.addAction(selectedAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            selectedAction = "com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(selectedAction);
            selectedAction = "com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(selectedAction);
            selectedAction = "com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(selectedAction);
            selectedAction = "com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.ERROR";
            filter.addAction(selectedAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection completes, so with no service reference yet it shows the
        // no-track state until onServiceConnected redraws.
        updatePlayerUi();
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored modes, sync it with the service and redraw; LOADED also
     * saves it and refreshes the player, while EXPANDED hides the refresh spinner. NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the old
                // list: true when the service has no playlist or holds the same list.
                boolean audioUpdated = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio625762_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (audioUpdated) {
                        // audioUpdated is true only with a non-null audioService, so this call has
                        // a target.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioUpdated = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio625762_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obbevik.taylorswift.Audio625762.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.obbevik.taylorswift.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters all receivers and clears the cached views.
     * audioService itself is kept.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio625762_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending is unbound too, which drops that connection attempt.
        if (serviceBound || serviceBinding) {
            // Disconnect from the service.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up views and icons.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout; onCreate expects it to hold the recycler, the controls
        // stub and the ad layout.
        setContentView(R.layout.audio_main);
    }
}
