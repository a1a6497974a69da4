/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, previous and next requests to AudioService as start intents,
 * while a binding lets it read the service's state directly. Playback changes arrive as local
 * broadcasts handled by AudioServiceReceiver, and a one-second poll keeps the seek bar moving.
 * Results of loading or expanding the playlist arrive through PlaylistManagerReceiver. Shuffle and
 * repeat modes are stored in shared preferences and copied into both the local and the service
 * playlist. Context-menu actions set sounds after permission checks, share text, show track
 * metadata and manage cached downloads.
 */
package com.obbevik.taylorswift;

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

import com.obbevik.taylorswift.Playlist.RepeatMode;
import com.obbevik.taylorswift.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio625800 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * The playlist this screen shows. When the bound service already holds the same playlist, this
     * field takes the service's own object (see playbackConnection), so index and order changes
     * made here and in the service act on one instance.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. Several methods compare it with the no_track string to
     * decide whether the title may be overwritten, and onSaveInstanceState stores it across
     * recreation.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of track-info dialog 2. A metadata callback fills
     * them, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata progress dialog 3 is fetching. It is non-null while a lookup is pending,
     * and it is saved so onCreate can restore the pending lookup after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup, kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Live-stream URI whose last info lookup came back empty. isNewHtml compares against it, so
     * the same stream is not queried again until a different stream fails. It is saved across
     * recreation.
     */
    volatile String lastFailedStreamUri;
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppResources, and sharing uses it for the
     * fallback app title.
     */
    int titleResId = -1;
    /**
     * True when the track resources must be expanded through the playlist manager service. It
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart resyncs.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are available; cleared once it
     * has been handled.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean refreshNeeded;
    /**
     * True while track-info dialog 2 is up. onPrepareDialog fills the dialog only while it is set,
     * and the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private CacheSession cacheClient;
    private SeekBar seekBar;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, or
     * -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index of the pending sound request; -1 means none.
     */
    private int pendingTrackIndex = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    private Toast toast = null;
    /**
     * activeColor tints the controls and active indicators, and inactiveColor tints idle shuffle
     * and repeat indicators. Both start equal and are replaced by applyColors from the toolbar
     * theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true once playbackConnection connects. binding marks a bindService call
     * that has been made, so onStart does not bind twice and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean binding = false;
    private AudioService audioService;
    /**
     * Feature switches that decide which context-menu entries are added and which selections take
     * effect.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private TextView titleView;
    /**
     * Visibility the blinker gives the current-time label on its next tick; flipped after each
     * tick.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played and reset
     * once the playlist and the service are both ready, in refreshPlaylistView or
     * playbackConnection.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Builds the "listening to" text for an item: the title, then any of artist, album and year in
     * parentheses, then the URI for streams, all placed into the listening_to string. Example:
     * title Song, no artist, album Best, year 1999 gives "Song (Best, 1999)", and a stream with
     * URI u gives "Song (Best, 1999) u". With no title the URI alone is used; a null item, or one
     * with neither, inserts an empty message.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String releaseDate = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveReleaseDate = releaseDate != null && releaseDate.length() > 0;
                String titleWithDetails = title;
                // Parentheses are added only when at least one detail is present, and only details
                // after the first get a leading comma.
                if (haveArtist || haveAlbum || haveReleaseDate) {
                    titleWithDetails = title + " (";
                    if (haveArtist) {
                        String withArtist = titleWithDetails + artist;
                        if (haveAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (haveReleaseDate) {
                            withArtist = withArtist + ", " + releaseDate;
                        }
                        titleWithDetails = withArtist;
                    } else if (haveAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (haveReleaseDate) {
                            titleWithDetails = titleWithDetails + ", " + releaseDate;
                        }
                    } else if (haveReleaseDate) {
                        titleWithDetails = titleWithDetails + releaseDate;
                    }
                    titleWithDetails = titleWithDetails + ")";
                }
                if (audioItem.isStream()) {
                    // The text starts with the non-empty title, so a single space always separates
                    // it from the URI.
                    if (titleWithDetails.length() > 0) {
                        titleWithDetails = titleWithDetails + " ";
                    }
                    titleWithDetails = titleWithDetails + audioItem.uri;
                }
                message = titleWithDetails;
            } else {
                // No title: fall back to the URI, or leave the message empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Applies AudioService's local broadcasts to the controls. Every broadcast is ignored unless
     * the service is playing this screen's playlist, so playback started from another playlist
     * does not change this screen's title, buttons or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.obbevik.taylorswift.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obbevik.taylorswift.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: show its title from the service, switch to the pause
                    // button, end any pause blink and reset the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the current time; the Playing,
                    // Preparing and Stopped cases stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already reads no_track, so a placeholder
                        // is kept while a real title is removed.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Every state broadcast redraws all rows of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obbevik.taylorswift.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as the bar's progress and, through TimeFormat, as
                    // the current-time label; it is applied only when the seek bar exists.
                    int position = intent.getIntExtra("com.obbevik.taylorswift.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.obbevik.taylorswift.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obbevik.taylorswift.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. While the service is stopped and a title
                // other than no_track is shown, the label is blanked instead, matching the Stopped
                // case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.obbevik.taylorswift.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obbevik.taylorswift.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obbevik.taylorswift.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * menuGroup is the context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code. It and trackIndex are kept so the permission callbacks can finish
     * the job.
     */
    private void setSoundWithPermission(int menuGroup, int trackIndex) {
        pendingPermissionRequest = menuGroup;
        pendingTrackIndex = trackIndex;
        // Without storage permission the request stays parked in the two pending fields: either a
        // rationale dialog asks first, or the system prompt appears with the group as request
        // code, and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog's OK button sends the same permission request, using the
                // stored group as request code.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any answer but the positive button clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio625800.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuGroup);
            return;
        }
        // Maps group 1, 2, 3 to the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM.
        switch (menuGroup) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after doing the work directly, so onActivityResult and
        // onRequestPermissionsResult find nothing pending afterwards.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio625800_PlaylistManager to load the saved playlist JSON file, passing maxAge as the
     * age limit in milliseconds. The outcome comes back through the broadcasts
     * PlaylistManagerReceiver listens for, and PLAYLIST_NOT_LOADED makes it expand from resources
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obbevik.taylorswift.Audio625800.PlaylistManager.action.LOAD", null, this, Audio625800_PlaylistManager.class);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", "Audio625800_playlist.json");
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream and replaces progress dialog 3 with track-info
     * dialog 2. The work is posted to handler so the dialogs are touched on the UI thread. Task
     * and pending item are cleared first, so a later onSaveInstanceState no longer records a
     * lookup in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final ItemResult itemResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        String streamInfo;
                        removeDialog(3);
                        // No stream data: show only the item title, and leave the stream text
                        // empty so onPrepareDialog hides that section.
                        if (itemResult == null || itemResult == ItemResult.empty()) {
                            streamInfo = "";
                            trackInfoTitle = audioItem.title;
                        } else {
                            String newline = System.getProperty("line.separator");
                            // A song title reported by the stream goes under the item title after
                            // a blank line.
                            if (itemResult.getSongTitle().length() > 0) {
                                trackInfoTitle = audioItem.title + newline + newline + itemResult.getSongTitle();
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            // A non-zero status counts as online. The text lists status, current
                            // and unique listeners, peak listeners, maximum listeners and bitrate,
                            // one per line.
                            streamInfo = getString(itemResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, itemResult.peakListeners) + newline + getString(R.string.metadata_max_listeners, itemResult.maxListeners) + newline + getString(R.string.metadata_bitrate, itemResult.bitrate);
                        }
                        trackInfoShoutcast = streamInfo;
                        // Streams carry no artist, album or year here, so those sections are
                        // hidden; the description still comes from the item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        // A fresh dialog starts scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                }
            );
        }
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE; any other mode gets the plain shuffle
     * icon with inactiveColor. A missing view is skipped.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Private preferences holding the PLAYLIST_MODE and REPEAT_MODE keys. The list position is
     * kept in a different file, through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obbevik.taylorswift.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * button, stores the mode and shows message when it is non-empty. Choosing SHUFFLE reshuffles
     * the local playlist each time.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is shuffled only when its order differs from the local one, so
        // when both already share one order they keep it. With no local playlist it is shuffled
        // whenever SHUFFLE is chosen.
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null
                    ? !servicePlaylist.hasSameOrder(playlist)
                    : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with
     * activeColor, while OFF and any other mode get the plain icon with inactiveColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sends the repeat mode to the service first, then to the local playlist, the indicator and
     * the preferences. Menu picks pass a null message, so they show no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when playing is true
     * and the service holds this playlist, so playback of another playlist leaves this screen
     * showing play. Views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binding callbacks for AudioService. On connect it takes the service from the binder's
     * serviceRef, refreshes the UI and reconciles playlists: an empty service receives this
     * playlist, while a service that already holds the same playlist lends its object to this
     * screen and the adapter. Any pending auto-play then runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist starts the blink of the current-time label
            // at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Each hand-off also resets retryCount and clears the stop request on the service.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);
                } else {
                    // Adopting the service's object makes this screen and playback share one index
                    // and order.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit auto-play track takes priority over pendingAutoPlay; both are
                // cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are refreshed through getShuffleMode and getRepeatMode, which read
            // the stored preference first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * type is a RingtoneManager sound type, not a menu group.
     */
    private void startSetRingtone(int trackIndex, int type) {
        // Needs mounted external storage, a playlist, a valid index and a non-live item; each
        // missing piece shows its own toast instead of starting work.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obbevik.taylorswift.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obbevik.taylorswift.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obbevik.taylorswift.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            // One toast is reused, so a new message replaces the shown text instead of queueing
            // another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Accepts only the sound types ringtone, notification and alarm; anything else throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist accepts as this screen's;
     * false before binding or without a local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTotalTime(String timeText) {
        // Views are looked up on first use and cached; a missing view is skipped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the current index, hands the playlist to the service and sends a play intent carrying
     * the index. It needs an adapter item at index and a service reference; without them only the
     * local index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setStopRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obbevik.taylorswift.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When not bound yet, the same intent is used to bind, and playbackConnection
            // refreshes the UI on connect, so the direct refresh is skipped.
            if (!serviceBound) {
                binding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it can still be saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Fixed event label for analytics.
     */
    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager and asks
     * it to save afterwards. A builder carrying path, current modes and owner class is set as the
     * manager's current playlist before the EXPAND intent is sent. The refresh item shows a
     * spinner until PLAYLIST_EXPANDED or an expand error collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obbevik.taylorswift.Audio625800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625800_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio625800/playlist_2";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio625800_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625800_track_files);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625800_track_titles);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625800_track_descriptions);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625800_track_types);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", "Audio625800_playlist.json");
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
     * saved scroll position, then handles pending auto-play. Auto-play starts only when the
     * service is stopped, or paused on a different playlist, so ongoing playback of this playlist
     * is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625800));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is cleared even when nothing was played.
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return before touching pendingAutoPlay.
                if (!pendingAutoPlay) {
                    return;
                }
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Stored preference first, then the playlist, then the service, then OFF. The fallbacks are
     * reached only when getPrefs returns null, because loadRepeatMode otherwise yields the stored
     * mode or the OFF default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; the fallbacks are reached only when
     * getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * True for a non-null URL other than lastFailedStreamUri; onPrepareDialog queries stream info
     * only then. Example: after u1 came back empty, u1 gives false and u2 gives true, and once u2
     * also fails, u1 gives true again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastFailedStreamUri);
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, a different file from getPrefs.
        // The position defaults to 0 when nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (the layout manager reports -1), plus
     * the playlist's player state and current index. Without a layout manager nothing is written.
     */
    private void saveListPosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Before API 23 changing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Resolves path through the cache service and checks that the file exists; false without the
     * service or for a null or empty path.
     */
    boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625800_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Turns the refresh item into a spinner. If the menu is not built yet, the request is kept in
     * refreshPending for onCreateOptionsMenu to apply.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Restores the normal refresh item and drops any pending spinner request.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Copies the service's state into the seek bar, time labels, title and buttons. When there is
     * no service or it holds another playlist, everything resets to 0:00 and no_track. Otherwise
     * the bar's maximum is the duration, a position of -1 shows 0:00, and while playing the
     * one-second progressUpdater poll is started. The seek listener is installed again on each
     * call.
     */
    private void refreshPlaybackUi() {
        String timeText;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is used only when no title has been shown yet or it reads
                // no_track, so a blank or error set by a broadcast stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    timeText = TimeFormat.format(seekPos);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    timeText = TimeFormat.format(totalTime);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by broadcasts and by the poll arrives
                    // with fromUser false and is ignored here.
                    if (fromUser && audioService != null) {
                        // A drag while another playlist plays moves only the label, not playback.
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the playlist in the manager's static slot first, then asks the manager to write the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obbevik.taylorswift.Audio625800.PlaylistManager.action.SAVE", null, this, Audio625800_PlaylistManager.class);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", "Audio625800_playlist.json");
        Audio625800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Equal playlists need no index fix. A service playlist that is not the same list
                // returns early, before any hand-off.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, that item is
                    // searched in the target, first with indexOf and then by URI; no item, or no
                    // match, gives -1, which isValidIndex rejects.
                    if (currentIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = targetPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = targetPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(currentIndex)) {
                        targetPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The target takes the service's playback state whenever the service had a
                // playlist.
                targetPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stops the blink and leaves the time label visible; skipped when the label has not been
     * looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses. resultCode is not consulted;
        // canWriteSettings is checked again, and on success the parked request continues into the
        // storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingPermissionRequest == -1 || pendingTrackIndex == -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            // Play hands over the whole playlist and starts from its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obbevik.taylorswift.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obbevik.taylorswift.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, the service moves to the previous track;
                // otherwise only the local index moves and the list redraws.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the local index advances with a MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, each with its own
                // toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Group 6 opens track info, 1 to 3 set sounds and 4 shares;
     * the ringtone entry also requires telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the track index taken from the item id. An item id of -1 or
     * an unknown group goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int selectedTrack = menuItem.getItemId();
        if (selectedTrack != -1) {
            AudioItem audioItem;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With write-settings access the storage step runs at once; otherwise the
                        // settings screen comes first and onActivityResult continues from there.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, selectedTrack);
                        } else {
                            requestWriteSettingsPermission(1, selectedTrack);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, selectedTrack);
                        } else {
                            requestWriteSettingsPermission(2, selectedTrack);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, selectedTrack);
                        } else {
                            requestWriteSettingsPermission(3, selectedTrack);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(selectedTrack);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                // The fallback text uses the app title when the item yields no
                                // text.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            AppResources.getTitle(this, titleResId)
                                    );
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info parks the item and opens progress dialog 3; onPrepareDialog then
                    // starts the lookup.
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download then play: a PendingIntent that plays this track, carrying the
                    // playlist id, manager prefix, optional title and a playlist load intent, is
                    // passed to the cache download as its autoplay intent. Live streams and
                    // non-cacheable items are skipped.
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // apart, since PendingIntents with the same request code and an equal
                            // intent are treated as one.
                            int autoplayIntentId = IdGenerator.next();
                            String autoplayTitle = audioItem.title;
                            Intent playIntent = new Intent("com.obbevik.taylorswift.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obbevik.taylorswift.extra.TRACK_INDEX", selectedTrack);
                            playIntent.putExtra("com.obbevik.taylorswift.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.obbevik.taylorswift.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.obbevik.taylorswift.extra.PLAYLIST_MANAGER_PREFIX", Audio625800_PlaylistManager.getPackagePrefix());
                            if (!(autoplayTitle == null || autoplayTitle.isEmpty())) {
                                playIntent.putExtra("com.obbevik.taylorswift.extra.TITLE", autoplayTitle);
                            }
                            Intent loadIntent = Audio625800_PlaylistManager.createLoadIntent(this, "Audio625800_playlist.json");
                            playIntent.putExtra("com.obbevik.taylorswift.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayIntentId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.obbevik.taylorswift.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download without playing, directly or by intent, for cacheable non-live
                    // items.
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.obbevik.taylorswift.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both simply play the selected track.
                    playTrackAt(selectedTrack);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause only when the selected row is the current track of the playlist the
                    // service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop follows the same current-track check as pause.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // On the current track this seeks to zero and, with a bound cache, sets the
                    // item's size to 0; on other tracks only the cache size is reset. Rows redraw
                    // only when one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                            audioService.retryCount = 0;
                            audioService.setStopRequested(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(selectedTrack), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(selectedTrack), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletion goes to the bound cache service, or as a DELETE intent when it is
                    // not bound.
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            Intent intent;
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.obbevik.taylorswift.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up controls and list, restores saved dialog and title state, then obtains a playlist:
     * an expandable one is loaded through the manager service unless the manager is already busy,
     * and any other is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625800_activity_title);
        // The control bar is a ViewStub inflated from music_controls; if inflation yields nothing
        // the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (titleResId == -1) {
            titleResId = AppResources.getTitleResId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was interrupted, so it counts as track info
            // pending and changes the age limit passed to loadPlaylist below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, its broadcast brings the playlist
        // later; here only the flags are set, plus a spinner if it is expanding.
        if (!Audio625800_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625800_track_types, R.array.Audio625800_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours; while track info is shown or pending, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio625800/playlist_2";
                builder = builder.fromResources(
                        this,
                        R.array.Audio625800_track_files,
                        R.array.Audio625800_track_titles,
                        R.array.Audio625800_track_descriptions,
                        R.array.Audio625800_track_types
                );
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved refresh flags are kept as restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625800_track_types, R.array.Audio625800_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio625800_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyColors to take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info in trackInfoView; dialog 3 is the indeterminate progress shown
     * while a lookup runs, and cancelling it cancels the task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only an active task is cancelled. removeDialog discards the dialog, so
                        // the next showDialog(3) creates and prepares it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // showShareAction pins the share item to the bar with its icon; otherwise the item is
        // removed.
        if (showShareAction) {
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
        // refreshNeeded decides whether the refresh item stays, and a spinner requested before the
        // menu existed is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the references to the pending item and the service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // goto_current_track only shows a toast. Repeat picks need a playlist, otherwise they fall
        // through to the superclass; shuffle picks apply the mode and also fall through.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // The scroll position is saved first, because refreshPlaylistView restores it once
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                // Share text comes from the service when it has a track (listening_to with its
                // title, plus the URI for streams), else from the playlist's current item, else
                // from the app title.
                String nowPlayingString = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            nowPlayingString = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                } else {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0) {
                        // no_track is a placeholder rather than a title, so it is not shared.
                        if (!(currentTitle.equals(getString(R.string.no_track)))) {
                            nowPlayingString = getString(R.string.listening_to, currentTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString = nowPlayingString + " ";
                        }
                        nowPlayingString = nowPlayingString + currentItem.uri;
                    }
                }
                if (nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.listening_to, AppResources.getTitle(this, titleResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingString);
                startActivity(intent);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause, so the next restoreListPosition returns to it.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title and shows or hides
     * each section's heading, rule and text by whether its field is empty; the description section
     * also restores the saved scroll. For dialog 3 it starts the metadata lookup that suits
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final TextView titleText;
        final TextView albumText;
        final TextView artistText;
        final TextView yearText;
        final TextView shoutcastText;
        final TextView descriptionText;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or missing title is replaced with track_has_no_title.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog's views have been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams query stream info unless this URI came back empty last time, in
                // which case the dialog shows only the item's own fields.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamTrackInfoCallbackBase() {
                            @Override
                            public final void onComplete(ItemResult result) {
                                // An empty result records the URI as failed for isNewHtml.
                                if (result == null || result == ItemResult.empty()) {
                                    lastFailedStreamUri = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ItemResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // File tracks share one callback for asset and HTTP lookups. A non-empty reported
                // title wins over the item title, and the stream section is emptied.
                TrackInfoCallbackBase callback = new TrackInfoCallbackBase() {
                    @Override
                    public final void onComplete(String title, String artist, String album, String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets inside the playlist folder are opened as folder/uri, and an empty
                        // or null folder, or no playlist yet, means the asset root.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ItemResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read from its URI through HttpInfoTask.
                HttpInfoTask httpTask = new HttpInfoTask(callback);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as after a cancelled lookup: the progress dialog is removed through
            // the handler, after this preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RepeatMode repeatMode;
        int itemId;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleModeItem = menuItem.getSubMenu();
            if (shuffleModeItem != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                menuItem = shuffleModeItem.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeItem = menuItem.getSubMenu();
            if (repeatModeItem != null) {
                repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = repeatModeItem.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups sent by setSoundWithPermission, and
        // pendingTrackIndex holds the track index. Each group maps to its sound type, matching the
        // direct path.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared whatever the answer or request code.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist resyncs with the manager's last status: EXPANDED expands
     * again, SAVED reloads with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio625800_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog content and its live scroll, the pending lookup item, the failed stream
     * URI, the refresh flags and the title, so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the view only while dialog 2 is showing; otherwise the
                // key is absent and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless bound or already binding, and registers the three local
     * receivers. Each receiver field stays null until registered here, and onStop unregisters and
     * clears it, so registrations stay paired across start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackSource(this);
        if (!(serviceBound || binding)) {
            binding = true;
            Intent intent = new Intent(
                    "com.obbevik.taylorswift.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.obbevik.taylorswift.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel in the bind intent.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.taylorswift.broadcast.STATE_CHANGED");
            filter.addAction("com.obbevik.taylorswift.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obbevik.taylorswift.broadcast.POSITION_CHANGED");
            filter.addAction("com.obbevik.taylorswift.broadcast.TRACK_CHANGED");
            filter.addAction("com.obbevik.taylorswift.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.obbevik.taylorswift.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obbevik.taylorswift.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            playlistFilter.addAction("com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Binding is asynchronous, so this refresh may find no service yet and show the reset
        // state until playbackConnection connects.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels cacheTask, unbinds, unregisters the receivers and
     * drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the playlist is expandable and the manager is not already saving or
        // expanding.
        if (!(!playlistExpandable || Audio625800_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // binding counts too, so a bind that has not connected yet is still undone.
        if (serviceBound || binding) {
            unbindService(playbackConnection);
            serviceBound = false;
            binding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the control bar background unchanged; the text color goes on to
     * applyColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor from textColor, or from the toolbar theme's icon color when textColor is
     * -1, then derives inactiveColor from the theme and activeColor. With -1 and no toolbar theme,
     * activeColor keeps its previous value. Play, pause, previous, next and the labels get
     * activeColor; shuffle and repeat start inactive until their update methods run.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getIconColor(ThemeAttrs.getThemeColor(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeColor(this, toolbarTheme), activeColor);
        }
        ImageView control = (ImageView) findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        control = (ImageView) findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Background pass that aligns cache records with files on disk and with playback. A downloaded
     * mark stays only with storage permission and an existing file, DOWNLOADED entries are either
     * marked kept or reset to NONE, queued items are enqueued again when a network is up, and
     * stale PLAYING or STREAMING marks become STOPPED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio625800 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean hasPermission = NetworkChecks.hasPermission();
                boolean onAnyNetwork = NetworkChecks.isConnected();
                if (activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() takes the current item's
                    // place in the comparison below.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The keep flag survives only with storage permission and the
                                // cached file on disk.
                                if (cacheItem.downloaded) {
                                    if (!(hasPermission && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasPermission && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (onAnyNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // unchanged and does not count as a change.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and playback states are left
                    // alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (hasPermission && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasPermission && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            Boolean changed = (Boolean) res;
            // The list redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position each second while it plays, updating the bar and the label, and
     * posts itself again until playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int seekPos;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; its handler has no body.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Parks the group and track, then asks the user. OK opens the system write-settings screen for
     * this app's package with request code 50, which onActivityResult handles; any other answer or
     * a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        pendingPermissionRequest = menuGroup;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.obbevik.taylorswift"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * On connect it makes audio_cache.dat the active cache and then calls mergeAndDelete with this
     * screen's Audio625800_cache.dat file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio625800_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; started while paused
     * and halted by stopBlinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist with
     * the stored modes, sync it into the service, redraw and update the indicators; LOADED also
     * saves and refreshes the playback UI, while EXPANDED collapses the spinner. NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or holds the same one as the old local playlist.
                boolean servicePlaylistMatches = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625800_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again with the modes just applied.
                    savePlaylist();
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the pause blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistMatches = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625800_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                collapseRefreshAction();
            } else if (!("com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && "com.obbevik.taylorswift.Audio625800.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.obbevik.taylorswift.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    switch (PlaylistStatus.valueOf(playlistStatusName)) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
