/*
 * Foreground playback service that plays one Playlist through a single MediaPlayer. Start commands
 * carry the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, bound clients use the ServiceBinder
 * getters, and every change is reported through local broadcasts. The player moves through
 * Stopped, then Preparing, then Playing or Paused: prepare resets the player and starts
 * asynchronous preparation, onPrepared starts or holds the track, and onCompletion and onError
 * move on, retry or stop. Playlist managers hand newer copies over through the static
 * onPlaylistLoaded and onPlaylistExpanded, via the running instance. A PLAY for a playlist that is
 * not held waits until that playlist has been both handed over and announced as loaded.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions, bound through ServiceBinder, and reports through local broadcasts.
 * Runs in the foreground while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the initial state. Preparing lasts from prepare until onPrepared or onError.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.obbevik.taylorswift.audio.action.";
    /**
     * The same strings are handed to bound clients through getPlayAction and the other getters, so
     * intents built from those getters match here.
     */
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * These broadcasts are sent through LocalBroadcastManager, so they stay inside the app's
     * process.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.obbevik.taylorswift.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obbevik.taylorswift.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obbevik.taylorswift.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obbevik.taylorswift.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obbevik.taylorswift.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.obbevik.taylorswift.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obbevik.taylorswift.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.obbevik.taylorswift.extra.PLAYLIST_ID";
    /**
     * The prefix is joined directly to "broadcast.PLAYLIST_LOADED" without a separator. Example:
     * prefix "P." gives "P.broadcast.PLAYLIST_LOADED".
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.obbevik.taylorswift.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.obbevik.taylorswift.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obbevik.taylorswift.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.obbevik.taylorswift.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.obbevik.taylorswift.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obbevik.taylorswift.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.obbevik.taylorswift.extra.ERROR_MESSAGE";
    /** Extra of the playlist managers' PLAYLIST_LOADED broadcast. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.obbevik.taylorswift.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * startForeground and stopForeground use the same id, so each call replaces or removes this
     * one notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /** Times a track that failed is prepared again before the error is reported. */
    private static final int MAX_RETRIES = 2;

    /** The running service, set in onCreate and cleared in onDestroy. */
    private static volatile AudioService instance;

    /** Retries spent on the current track; callers reset it with each request, the service as it moves on. */
    public int retryCount;

    /**
     * Runs the position tick and the playlist handovers on the main thread, the thread on which
     * the player was created in onCreate.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /** When set, playback stops at the end of the current track instead of moving on. */
    private boolean stopRequested;
    /** Set by a PAUSE while the track is being prepared: once prepared it is held paused. */
    private boolean pauseWhenPrepared;

    /** A PLAY for a playlist this service does not hold, waiting for that playlist to load. */
    private Intent pendingPlay;
    private Playlist loadedPlaylist;
    private BroadcastReceiver loadReceiver;

    /** Sends the position once a second while playing. */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself only while Playing, so after a pause or stop the chain ends
            // at the next tick even without removeCallbacks.
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The instance is published only after the player is set up, so a handover never reaches a
        // half-built service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The instance is cleared first, so no new handover can be posted to a service that is
        // being destroyed.
        instance = null;
        handler.removeCallbacks(positionTick);
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent, which is then treated as carrying no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            // The player type is updated only for intents that have an action, and it keeps its
            // previous value when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && (playlist != null)) {
            playOrStop(playlist.previous());
        } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            playOrStop(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (the held playlist's current index when absent). A PLAYLIST_ID other than
     * the held playlist's first loads that playlist through PLAYLIST_LOAD_INTENT.
     */
    private void onPlayIntent(Intent intent) {
        // Example: the held playlist has id 5 and the intent carries 7, so the load is requested.
        // Once playlist 7 is set, the same intent comes back here, the ids match, and the track is
        // played.
        if (intent.hasExtra(EXTRA_PLAYLIST_ID)
                && ((playlist == null) || (playlist.id != intent.getLongExtra(EXTRA_PLAYLIST_ID, 0)))) {
            requestPlaylist(intent);
            return;
        }
        // Without a PLAYLIST_ID extra and without a held playlist, the request is dropped.
        if (playlist == null) return;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        play(indexOfTitle(index, intent.getStringExtra(EXTRA_TITLE)));
    }

    /**
     * Sends the load intent and keeps the PLAY until the manager named by its prefix broadcasts
     * the playlist as loaded; onPlaylistLoaded hands the playlist itself over before that.
     */
    private void requestPlaylist(Intent playIntent) {
        // Only one request can wait at a time; a newer PLAY replaces the older one and its
        // receiver.
        pendingPlay = playIntent;
        loadedPlaylist = null;
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both a handed-over playlist and a loaded broadcast with its id are required. A
                // broadcast that comes while loadedPlaylist is still null is ignored, and the
                // receiver keeps waiting.
                if ((pendingPlay != null) && (loadedPlaylist != null) && (loadedPlaylist.id
                        == intent.getLongExtra(EXTRA_MANAGER_PLAYLIST_ID, 0))) {
                    Intent play = pendingPlay;
                    pendingPlay = null;
                    // The receiver unregisters itself before replaying the intent, so the replay
                    // cannot trigger it again.
                    broadcastManager.unregisterReceiver(this);
                    loadReceiver = null;
                    setPlaylist(loadedPlaylist);
                    loadedPlaylist = null;
                    onPlayIntent(play);
                }
            }
        };
        IntentFilter filter = new IntentFilter(playIntent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load clears the waiting PLAY, so the registered receiver never acts;
                // it stays registered until the next request or onDestroy.
                pendingPlay = null;
            }
        }
    }

    /**
     * The index of the track titled title when the track at index has another title, because the
     * playlist may have been loaded or expanded again since the request was made; otherwise index.
     */
    private int indexOfTitle(int index, String title) {
        // Example: index 3 with title "B". When track 3 is titled "B", 3 is returned; otherwise
        // the first track titled "B" is used; when no track has that title, 3 is returned and play
        // may fall back to 0.
        if ((title == null) || (playlist.isValidIndex(index) && title.equals(playlist.getItem(index).title))) {
            return index;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (title.equals(playlist.getItem(i).title)) return i;
        }
        return index;
    }

    /** Resumes the paused track when it is the one asked for, else starts the track at index. */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) return;
        // An out-of-range index silently falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // The current index is set before starting, so the broadcasts and the notification that
        // follow see the new track.
        playlist.setCurrentIndex(index);
        // A paused track resumes only when the requested item equals the current one in every
        // field; an edited copy is prepared again from the start.
        if ((state == PlaybackState.Paused) && AudioItem.areEqual(item, currentItem)) {
            startPlaying();
        } else {
            prepare(item);
        }
    }

    /** -1 (from Playlist.previous/next) stops playback; the track moved to has all its retries. */
    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            // A track reached by moving on starts with a full set of retries; a PLAY request
            // leaves retryCount as the caller set it.
            retryCount = 0;
            play(index);
        }
    }

    /** Bundled items come from the playlist's folder in assets, the others from their URL. */
    private void prepare(AudioItem item) {
        handler.removeCallbacks(positionTick);
        currentItem = item;
        pauseWhenPrepared = false;
        // The player must be reset before setDataSource, because a data source can be set only on
        // an idle player.
        player.reset();
        // The broadcasts go out in a fixed order: Preparing state, then track changed, then the
        // new now-playing text.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        try {
            if (item.isAsset()) {
                // Asset paths are built as the playlist's folder, a slash, and the item's uri.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed as soon as setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Synchronous failures, such as a missing asset or a bad URL, take the same retry path
            // as asynchronous player errors; the recursion through onError is bounded by
            // MAX_RETRIES.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void startPlaying() {
        player.start();
        setState(PlaybackState.Playing);
        // Each start posts a fresh notification, so the title follows the current track.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Any earlier tick chain is removed first, so only one position tick runs at a time.
        handler.removeCallbacks(positionTick);
        handler.post(positionTick);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTick);
            setState(PlaybackState.Paused);
            // stopForeground only removes the notification; the started service keeps running
            // while paused.
            stopForeground(true);
        } else if (state == PlaybackState.Preparing) {
            // A pause during preparation is only recorded, and onPrepared then holds the track
            // instead of starting it. PAUSE in Paused or Stopped does nothing.
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        // Clearing pendingPlay keeps a playlist that is still loading from starting playback after
        // the stop.
        pendingPlay = null;
        handler.removeCallbacks(positionTick);
        player.reset();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started service; the system keeps it alive while clients are still
        // bound.
        stopSelf();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist, so code that holds only the playlist can
            // read it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification opens the playlist's owning screen. */
    private Notification buildNotification() {
        String channelId = getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel's id and its display name are the same string; creating it again on
            // every notification does not duplicate it.
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            builder.setContentText(playlist.title);
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // After a held preparation the state is Paused with the same currentItem, so a later play
        // of that track resumes through startPlaying instead of preparing again.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
        } else {
            startPlaying();
        }
    }

    /** Moves on as the playlist's repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Both a stop request and a missing playlist turn into -1, which stops playback through
        // playOrStop.
        playOrStop(((playlist == null) || stopRequested) ? -1 : playlist.next(Playlist.AdvanceReason.AUTO));
    }

    /** Prepares the track again up to MAX_RETRIES times, then stops and reports the error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // prepare does not reset retryCount, so it counts attempts across repeated failures of the
        // same track.
        if ((retryCount < MAX_RETRIES) && (currentItem != null)) {
            retryCount++;
            prepare(currentItem);
        } else {
            String message = "Unable to play " + getNowPlayingText();
            stop();
            Intent intent = new Intent(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            broadcastManager.sendBroadcast(intent);
        }
        // Returning true marks the error as handled, so the player does not also report completion
        // for it.
        return true;
    }

    /** A playlist manager loaded a playlist; the running service takes it if it is one it holds or waits for. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** A playlist manager expanded a playlist; the running service takes it as for onPlaylistLoaded. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** Managers call from their worker thread, so the playlist is taken on the main thread. */
    private static void handOver(final Playlist newer) {
        // The instance is read once into a local, so a concurrent onDestroy that clears it cannot
        // cause a null dereference inside this method.
        final AudioService service = instance;
        if ((service != null) && (newer != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeNewerPlaylist(newer);
                }
            });
        }
    }

    /** A held playlist is replaced by its newer copy, kept on the track being played. */
    private void takeNewerPlaylist(Playlist newer) {
        // A playlist the service is waiting for takes priority and is only stored; the loaded
        // broadcast applies it.
        if ((pendingPlay != null) && (newer.id == pendingPlay.getLongExtra(EXTRA_PLAYLIST_ID, 0))) {
            loadedPlaylist = newer;
        } else if (newer.isSamePlaylist(playlist)) {
            // The newer copy is moved to the track being played when it still contains that track;
            // otherwise it keeps its own current index.
            int index = (currentItem != null) ? newer.indexOf(currentItem) : -1;
            if (newer.isValidIndex(index)) {
                newer.setCurrentIndex(index);
            }
            // The live player state is copied into the newer copy, so it matches what setState
            // would have written into it.
            newer.playerState = state;
            playlist = newer;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only the reference changes: nothing is broadcast, and the track already loaded keeps
        // playing.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    /** True while a track is prepared, playing or paused. */
    public boolean hasTrack() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes from a URL (remote file or live stream). */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isStream();
    }

    /** Milliseconds, or -1 without a track. */
    public int getDuration() {
        // Outside Playing and Paused, including while Preparing, the player is not queried.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // A seek is ignored while preparing or stopped.
            player.seekTo(position);
        }
    }

    /** The current track's title, or "" before any track. */
    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the getter reports OFF, and setRepeatMode below drops the value.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the shuffle mode reads as SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
