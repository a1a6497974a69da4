/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService. Local broadcasts carry the service's state, position and now-playing text back
 * into the play/pause buttons, the seek bar and the title. The track list is built directly from
 * resource arrays, or, when it is expandable, Audio625767_PlaylistManager loads, expands and saves
 * it and reports back through broadcasts to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so service and
 * broadcast work happens between those calls. A per-track context menu sets sounds through a
 * permission chain, shares text, opens a metadata dialog and sends cache commands.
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
 * The activity listens for clicks on its own control buttons. It also receives AudioListAdapter's
 * row-click and context-menu callbacks, so the adapter reports a row tap to onItemClick and a
 * context-menu request to onItemContextMenu.
 */
public class Audio625767 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {

    /**
     * These three request codes also serve as the pending permission type. ensureStoragePermission
     * and onRequestPermissionsResult switch on the same values to choose the RingtoneManager type,
     * so each code must stay distinct.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * This request code marks the return from the system write-settings screen. onActivityResult
     * matches it and then resumes the storage-permission step for the pending track.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * The playlist file name is sent to the manager service with every LOAD, EXPAND and SAVE
     * request, and with the load intent built for cache auto-play. All of them must name the same
     * file for a saved list to be found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio625767_playlist.json";
    /**
     * cacheConnection makes this file the active cache file. It then passes
     * AUDIO_CACHE_PREV_FILENAME to mergeAndDelete, so entries stored under the older name are
     * folded into this one.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_PREV_FILENAME = "Audio625767_cache.dat";

    /**
     * The value is 86,400,000 ms, which fits in an int with room to spare. It is widened to long
     * when passed to loadPlaylist. Normal starts and restarts use it, and onCreate passes 0
     * instead while the info dialog or a metadata lookup is being restored.
     */
    private static final int MAX_AGE_TO_LOAD_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the single static ParentChecker shared by every
        // instance of this activity, with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbarColor of -1 means no swatch colour, and then the stored colour and the controls
        // background are left alone. Either way, applyToolbarTheme runs with the accent, and an
        // accent of -1 makes it fall back to colours taken from the theme attribute.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625767_activity_title);
    }

    private static String getEventName() {
        return "audio_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the permission type and track index before anything else, because the rationale
     * dialog and the system prompt answer asynchronously and only these fields tell the later
     * callbacks what to do. If the permission is already granted, the sound is set at once and the
     * pending fields are cleared. Otherwise they stay set until onRequestPermissionsResult or a
     * dialog listener clears them. The permission type doubles as the request code.
     */
    private void ensureStoragePermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this one listener to both buttons, so `which`
                        // tells them apart. Any button other than the positive one drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field when the button is pressed, not the method
                                // argument. A second ensureStoragePermission call made while the
                                // dialog is open would therefore change which request is sent.
                                ActivityCompat.requestPermissions(Audio625767.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Back presses and outside touches call only the cancel listener, not the click
                // listener. Without this reset, the pending type and index would outlive a
                // dismissed dialog.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt appears directly. Its answer
                // arrives in onRequestPermissionsResult with permissionType as the request code.
                ActivityCompat.requestPermissions(Audio625767.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // The permission is already held, so the type maps straight to a RingtoneManager
            // constant. An unknown type falls into default and does nothing apart from the reset
            // below.
            switch (permissionType) {
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE: {
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION: {
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM: {
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // The reset happens after the synchronous call. onActivityResult tests these fields
            // for -1, so leaving them set would let a later write-settings result repeat this
            // request.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request to the manager service with the file name and the age limit. The answer
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.obbevik.taylorswift.Audio625767.PlaylistManager.action.LOAD",
                null,
                this,
                Audio625767_PlaylistManager.class);

        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Holds the item whose metadata is being fetched. onSaveInstanceState stores it under
     * "GettingTrackInfo", so a recreated activity knows a lookup was running. Every completion,
     * error or cancel path sets it back to null.
     */
    AudioItem pendingItem;
    /**
     * Holds the running lookup task so the progress dialog's cancel listener and onDestroy can
     * cancel it. The completion paths set it to null.
     */
    MetadataTask metadataTask;
    /**
     * Records the last stream URI whose query failed, saved under "LastBad7Html". isNewTrackHtml
     * uses it to skip querying that stream again. volatile makes a write on one thread visible to
     * reads on another.
     */
    volatile String lastFailedStreamUri;

    /**
     * The track* fields feed onPrepareDialog and are saved and restored across recreation. A null
     * or empty value hides that section of the info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the scroll offset of the info dialog's ScrollView. It is read from the live view in
     * onSaveInstanceState and applied again after layout in onPrepareDialog, so a rotation keeps
     * the reader's place.
     */
    int trackInfoScrollY;

    /**
     * True while the info dialog should show content. onPrepareDialog fills the dialog only when
     * it is set, and the OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * A Handler created with no Looper argument attaches to the thread that constructs the
     * activity. Runnables posted to it therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Finishes a stream lookup by posting the UI work to the handler, so the calling thread does
     * not matter. The task and pending item are cleared right away, so a cancel or a save that
     * happens before the post runs sees no lookup in progress.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_METADATA);

                    String shoutcast;

                    // `result != ItemResult.empty()` compares references, not contents. Only a
                    // non-null result that is a different object from the one empty() returns
                    // builds the statistics text.
                    if (result != null && result != ItemResult.empty()) {
                        String newline = System.getProperty("line.separator");

                        // The song title goes below the item title after a blank line. For
                        // example, item title "Station" and song title "Tune" give "Station", an
                        // empty line, then "Tune". An empty song title leaves the item title
                        // alone.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online string. The statistics become five
                        // lines (status, current and unique listeners, peak, maximum, bitrate)
                        // joined by the platform line separator, with none after the last line.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream results carry no artist, album or year. Blanking these fields hides
                    // those sections instead of showing values left over from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog calls onPrepareDialog, which reads the fields set above. They
                    // must therefore be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Wires the same click listener to OK and Cancel and a separate listener to cancellation.
     * Callers must therefore switch on the button id and also clear their state in the cancel
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Audio625767.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        alertBuilder.create().show();
    }

    /**
     * This reference comes from the binder in onServiceConnected. onStop keeps it and onDestroy
     * sets it to null, which is why many methods test it for null rather than checking
     * serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. It stops onStart from binding a
     * second time while a connection is still on its way, and it lets onStop unbind a connection
     * that never reported back.
     */
    private boolean serviceBinding = false;
    /**
     * A non-null receiver means it is registered with broadcastManager. onStart registers each one
     * only while it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Only cacheConnection assigns this. The cache context-menu actions test it and, when it is
     * null, start AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Ids for the managed dialogs used by showDialog and removeDialog. They do not share a
     * namespace with the permission request codes, even where the numbers match.
     */
    static final int DIALOG_GETTING_METADATA = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The info dialog's content view, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    LinearLayoutManager layoutManager;

    /**
     * The activity's working list. onServiceConnected may replace it with the service's own
     * instance when isSamePlaylist matches, and the playlist receiver replaces it with the
     * manager's list after a load or an expand.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    private boolean cacheServiceBound;

    /**
     * Brings the controls in line with the service. If the service plays this activity's list, it
     * sets the seek bar range and position, the times, the title and the buttons, and starts the
     * one-second refresh while playing. Otherwise it zeroes everything, shows the no-track title,
     * stops the blink and redraws the rows. The seek bar is looked up again on every call because
     * onStop clears the cached view.
     */
    private void updateControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Without a track only the progress is zeroed. The maximum keeps whatever range
                // the previous track set.
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when there is none yet or the
                    // title shows the no-track string. This keeps broadcast titles, such as an
                    // error message, from being overwritten on every refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String current;
                    // A position of -1 means the service has none to report. It is shown as 0:00
                    // with the bar at the start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        current = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setCurrentTime(current);

                    int duration = audioService.getDuration();
                    String total;
                    if (duration != -1) {
                        total = TimeFormat.format(duration);
                    } else {
                        total = "0:00";
                    }

                    setTotalTime(total);

                    if (audioService.isPlaying()) {
                        // Starts the refresh loop. seekRunnable posts itself again every 1000 ms
                        // while the service reports playing.
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }

                // A SeekBar holds a single change listener, so this call replaces the one
                // installed by the previous updateControls call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls from
                        // seekRunnable and the position broadcasts. Without it, every refresh
                        // would seek the player back to the position it just reported.
                        if (fromUser) {
                            if (audioService != null) {
                                // The seek reaches the service only while it still plays this
                                // list. The time label follows the thumb either way.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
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

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // recyclerView is assigned in onCreate, before onStart first calls this method, so
                // it is set by the time this branch runs.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private TextView totalTimeView;

    /**
     * Caches the view on first use. If the lookup returns null, the next call tries again and the
     * text update is skipped.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private TextView currentTimeView;

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable. Every other mode resets the
     * drawable to the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleIconId = R.drawable.ic_shuffle_black_24dp;

            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(shuffleIconId));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(shuffleIconId));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. That is why OFF, ALL_TRACKS and default set the
     * plain repeat drawable again instead of changing only the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int repeatIconId = R.drawable.ic_repeat_black_24dp;

            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(repeatIconId));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    final int repeatOneIconId = R.drawable.ic_repeat_one_black_24dp;

                    repeatButton.setImageDrawable(getResources().getDrawable(repeatOneIconId));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(repeatIconId));
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(repeatIconId));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, updates the icon, stores the
     * mode and shows an optional toast. A null or empty message shows no toast, which is how the
     * options-menu path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // The service list is reshuffled on its own only when the activity has no list or
            // hasSameOrder reports a different order from the one just produced above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads the stored enum name back with ShuffleMode.valueOf.
                // Renaming a constant would make valueOf throw on values saved earlier. commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service and the activity's list, updates the icon and stores the enum
     * name under REPEAT_MODE. readSavedRepeatMode reads that name back with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Toast toast = null;

    /**
     * Reuses one Toast instance, so quick successive messages, such as repeated shuffle or repeat
     * taps, replace the text on screen instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Exactly one of the two buttons is visible. playing is forced to false when the service plays
     * another list, so this screen then offers Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);

        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * applyToolbarTheme reassigns both colours. activeIconColor keeps this initial value only when
     * no accent is given and the theme attribute resolves to 0.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it,
     * and it is saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. onCreateOptionsMenu removes the
     * item while this is false.
     */
    private boolean needsRefresh;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the list comes from the manager service instead of the resource arrays. onStop
     * saves it and onRestart reloads or re-expands it only in that case.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private int toolbarColor;

    /**
     * -1 until onCreate resolves it through AppResources. The share actions use it for the
     * fallback text that names the app.
     */
    int titleResId = -1;
    
    /**
     * -1 means no pending request. These values carry the sound type and track across the
     * rationale dialog, the system permission prompt and the write-settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The last text given to setTrackTitle, kept even when no title view exists. It is compared
     * with the no-track string to decide whether the title may be overwritten, and it is saved as
     * "StatusText".
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu runs, and stays null when the refresh item is removed.
     * startRefreshSpinner then only records the request.
     */
    private MenuItem refreshMenuItem;

    /**
     * These flags gate both the entries added in onItemContextMenu and the matching cases in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Inflates and wires the controls, restores dialog and status state, and reads the
     * AutoPlayTrack extra before choosing a playlist source. If the manager is idle, a
     * non-expandable list is built from resource arrays and shown, while an expandable one is
     * requested with LOAD. If the manager is busy, no new request is made and only the spinner is
     * restarted when an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625767_activity_title);

        // The controls layout is inflated into the stub. With an inflated id of View.NO_ID,
        // the inflated view keeps the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate returns the new view. A null result hides the stub so it takes no space.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // This local shadows the field of the same name. The field is set separately from the
        // bundle just below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Restores the stream URI whose query failed last, so a recreated activity does not
            // query that stream again.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a metadata lookup was running when the state was saved.
            // Managed dialogs are shown again after recreation, and onPrepareDialog for the
            // progress dialog starts a new lookup for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 means no track was requested. The value is used once, by refreshList or
            // onServiceConnected, and then set back to -1.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        if (!Audio625767_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio625767_track_types,
                    R.array.Audio625767_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // expandPlaylist builds its playlist with the same path, owner class and mode
                // sources.
                builder.path = "Audio625767/playlist_1";
                builder = builder.fromResources(
                        this,
                        R.array.Audio625767_track_files,
                        R.array.Audio625767_track_titles,
                        R.array.Audio625767_track_descriptions,
                        R.array.Audio625767_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // audioService is still null here because binding starts in onStart. Any
                // AutoPlayTrack request is therefore played later from onServiceConnected.
                refreshList();
            } else {
                // A plain start accepts a saved list up to a day old. When the info dialog or a
                // lookup is being restored, 0 is passed as the age limit instead.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    needsRefresh = true;
                    loadPlaylist(MAX_AGE_TO_LOAD_MILLISECS);
                } else {
                    needsRefresh = true;
                    loadPlaylist(0);
                }
            }

        } else {
            // On a fresh start expandability is computed again. On recreation the value already
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio625767_track_types,
                        R.array.Audio625767_track_files);

                needsRefresh = playlistExpandable;
            }

            // A running expansion restarts the spinner. If the menu does not exist yet, the
            // request is held in startProgressWhenReady.
            if (Audio625767_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Starts with theme-derived colours. onToolbarSwatchReady calls applyToolbarTheme again
        // once a swatch is available.
        applyToolbarTheme(-1);
    }

    /**
     * The menu item may not exist yet in onCreate or onRestart. In that case
     * startProgressWhenReady remembers the request, and onCreateOptionsMenu replays it once
     * refreshMenuItem is set.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // A ProgressBar set as the item's action view takes the place of the refresh icon
            // until stopRefreshSpinner clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings back the refresh icon. Resetting startProgressWhenReady also
     * drops any spinner request still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The metadata dialog is
     * always removed when its lookup ends, so each showDialog creates a fresh one. The info dialog
     * is kept and refilled by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_GETTING_METADATA: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String msg = getString(R.string.getting_track_info);

                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                // Acts only while a task is running. cancel(true) may interrupt the worker, and
                // clearing pendingItem stops a later recreation from starting the lookup again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The request code is the sound type stored in ensureStoragePermission. An empty results
     * array, which the system reports when the prompt is interrupted, counts as a denial. The
     * pending fields are cleared on every path, including the default branch passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] results) {
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        // The activity is about to become visible.
        super.onStart();

        // Read again on every start, so a change made in another screen takes effect when this one
        // returns.
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // The guard prevents a second bind while one is still on its way. Both flags are reset in
        // onStop, which makes the next onStart bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and player type 0 travel with the bind. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playerIntent = new Intent("com.obbevik.taylorswift.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.obbevik.taylorswift.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.taylorswift.broadcast.STATE_CHANGED");
            filter.addAction("com.obbevik.taylorswift.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obbevik.taylorswift.broadcast.POSITION_CHANGED");
            filter.addAction("com.obbevik.taylorswift.broadcast.TRACK_CHANGED");
            filter.addAction("com.obbevik.taylorswift.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.taylorswift.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obbevik.taylorswift.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection reports back. onServiceConnected calls updateControls again
        // once audioService is available.
        updateControls();
    }

    /**
     * On connect, takes the service from the binder, refreshes the controls and resumes the blink
     * if the service is paused on this list. It then gives the activity's list to a service that
     * has none, or adopts the service's own instance when isSamePlaylist matches. Finally it plays
     * any requested track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (!(audioService == null || !isPlayingCurrentPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service list is replaced by this activity's list. The retry
                // counter and stop request are reset so the service does not resume an abandoned
                // state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);
                } else {
                    // Adopting the service's object means later index, shuffle and repeat changes
                    // made here act on the same list the service plays. The adapter is pointed at
                    // that instance for the same reason.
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

                // A track requested through the AutoPlayTrack extra wins over a pending auto-play.
                // Both are consumed here so they fire only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the cache service from the binder, makes AUDIO_CACHE_FILENAME the current
            // cache and folds the previous cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;
            audioCacheService.setCurrentCache(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDelete(AUDIO_CACHE_PREV_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each run flips the current-time view's visibility. With blinkVisible starting false, the
     * first run hides the time and the second shows it again. BlinkController decides when runs
     * happen.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stopping alone could leave the time hidden mid-cycle, so it is forced visible afterwards.
     * Nothing happens until currentTimeView has been looked up.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkVisible = false;
    
    /**
     * statusText is recorded even when no title view exists yet, so the text can still be saved
     * and compared later.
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
    
    private TextView titleView;

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that the device has telephony (required
     * only for a ringtone). Then it starts SetRingtoneService with the item, folder and type. Each
     * failure shows a long toast instead.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds pass on any device. A ringtone needs a phone
                    // type other than NONE, as reported by hasTelephony.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.obbevik.taylorswift.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.obbevik.taylorswift.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.obbevik.taylorswift.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the list's cursor to the index, then plays the track only if the adapter has an item
     * there and audioService is set. The service gets the list, a zero retry count and a cleared
     * stop request before the play intent, which carries the track index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setStopRequested(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.obbevik.taylorswift.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing the cached view makes the next setTrackTitle look the title view up
                // again.
                titleView = null;

                // A service reference left over after onStop is not bound, so the play intent is
                // also used to bind again. onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Refreshes the bar and time label once a second. It stops when the service reference or the
     * seek bar is null (onStop clears the bar) or when the service no longer reports playing.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        // SeekBar clamps the -1 position to 0, so the bar sits at the start while
                        // the label reads 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Refresh after a short delay
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, comma-separated. A stream
     * also gets its URI after a space. An item without a title gives just its URI. For example,
     * title "T", no album, artist "A" and year "Y" give "T (A, Y)". The result is wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of album, artist or year is
                // present. A bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * After the write-settings screen closes, the permission is checked again. If it was granted
     * and a request is still pending, the flow continues to the storage-permission step, and
     * otherwise the pending request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the display rotation recorded in onCreate.
     */
    int lastRotation = -1;
    /**
     * Set from the AutoPlayTrack extra in onCreate. refreshList or onServiceConnected consumes it
     * and resets it to -1, so the request plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Picks the active colour from the accent, or from the theme's icon colour when the accent is
     * -1. The inactive colour is derived from the theme colour and the active one. Play, pause,
     * previous, next and the texts get the active colour, and the shuffle and repeat indicators
     * get the inactive one. updateShuffleIcon and updateRepeatIcon later tint the indicators
     * according to the mode.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIconColor = ThemeAttrs.getIconColor(ThemeAttrs.getThemeColor(this, toolbarTheme));
            }
        } else {
            activeIconColor = accentColor;
        }

        // Starts equal to the active colour, so the indicators still have a colour when the theme
        // attribute resolves to 0 and the derivation below is skipped.
        inactiveIconColor = activeIconColor;

        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeColor(this, toolbarTheme), activeIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeIconColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeIconColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeIconColor);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports NO_POSITION as -1 for a row that is no longer bound. Negative
        // positions are ignored so playTrack never gets an invalid index.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A background pass that makes cache records agree with the files on disk and with playback.
     * It returns a Boolean telling onPostExecute whether the rows need redrawing. The activity
     * field must be set before execute, because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio625767 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean shouldUpdateUI = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // If cacheOK is false, every fileExists test below is false. A missing permission
                // therefore clears every downloaded flag and resets every DOWNLOADED state to
                // NONE.
                boolean cacheOK = NetworkChecks.hasPermission();
                boolean downloadOK = NetworkChecks.isConnected();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, comparisons use AudioItem.empty()
                    // instead of null, so isSamePlaylist is always called with an object.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int ix = 0; ix < count; ix++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ix);

                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        boolean isCurrent = item.matches(currentItem);

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            // A record marked downloaded whose file is gone loses the flag. A
                            // DOWNLOADED state without the flag gets the flag back if the file
                            // exists, and otherwise returns to NONE.
                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheOK
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    shouldUpdateUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheOK
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                shouldUpdateUI = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries are handed to the downloader again only while
                            // connected, and only for cacheable items that are not live streams.
                            if (downloadOK && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on any item other than the
                                // current one is turned into STOPPED, so at most the current row
                                // shows as active.
                                if (!playingCurrent || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    shouldUpdateUI = true;
                                }
                            }
                        }

                        // The current item gets its live state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other service state leaves the record
                        // as it was.
                        if (playingCurrent) {
                            if (isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    shouldUpdateUI = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    shouldUpdateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current item, so only the file checks run.
                    int count = activity.playlist.size();

                    for (int ix = 0; ix < count; ix++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ix);

                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheOK
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    shouldUpdateUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheOK
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                shouldUpdateUI = true;
                            }
                        }
                    }
                }
            }

            return shouldUpdateUI;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground. onPostExecute runs on the UI
            // thread, which makes the adapter notification safe to call from here.
            Boolean updateUI = (Boolean) result;

            if (isCancelled() || !updateUI) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;

    /**
     * This is the guard used across the screen: true only when a service reference exists, this
     * activity has a list, and isSamePlaylist matches the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * If the list is expandable and the manager is neither saving nor expanding, it is saved. Then
     * any cache sync is cancelled, the service is unbound, all three receivers are unregistered
     * and the cached views are dropped. The spinner state is cleared last, so a spinner request
     * made while stopped is not carried over.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio625767_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection never reported back, because bindService was called in
        // either case.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);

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
        
        // Dropping the cached seek bar also ends the seekRunnable loop, which stops once it finds
        // the bar null.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Only expandable lists are handled. A manager status of EXPANDED starts the expansion again
     * and returns, and SAVED reloads a file up to a day old. Any other status leaves the current
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio625767_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_TO_LOAD_MILLISECS);
            }
        }
    }

    /**
     * Gives the manager an empty playlist with the path, modes and owner, through
     * setCurrentPlaylist. It then sends EXPAND with the resource-array ids, the file name and a
     * request to save afterwards. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obbevik.taylorswift.Audio625767.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio625767_PlaylistManager.class);


        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio625767/playlist_1";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio625767_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625767_track_files);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625767_track_titles);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625767_track_descriptions);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625767_track_types);

        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Only the file name travels in the intent. The list itself is handed over through
     * setCurrentPlaylist before the service starts, so the order of these two calls matters.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obbevik.taylorswift.Audio625767.PlaylistManager.action.SAVE",
                null,
                this,
                Audio625767_PlaylistManager.class);

        intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio625767_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter on the first call and points it at the new list afterwards, then
     * restores the scroll position. With a service present, a pending track is played only when
     * the service is stopped, or paused on a different list, so a paused track on this list is not
     * cut off. The request is consumed whether or not it played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio625767));

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }

            } else {
                // With no pending request, autoPlayPending is already false and nothing is played.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Does nothing unless both a service and a new list exist. If the service holds a list that is
     * not the activity's object and isSamePlaylist says it differs in content, the method returns before
     * handing anything over, so the service keeps playing its own list.
     */
    private void updateSharedPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.checkState();

                if (!serviceList.equalsPlaylist(this.playlist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is trusted only if the item there equals the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URI. For example, a current item that moved from
                    // index 3 to index 5 is found at 5. If it is not found, the index stays -1 and
                    // the new list's cursor is left alone.
                    int index = serviceList.getCurrentIndex();

                    // Find the service's current item in the new playlist
                    if (index == -1 || !AudioItem.areEqual(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state before it is handed over, so the
                // rows show the right play or pause state.
                playlist.playerState = audioService.getState();
            }

            // The list is handed over even when the service had none. retryCount is reset, but the
            // stop-request flag is not touched.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * readSavedRepeatMode returns OFF as the default whenever preferences are available. The
     * fallbacks to the list, the service and OFF apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * The modes live in this named file. The list position uses getPreferences, the activity's own
     * file, so the two kinds of setting are stored separately.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obbevik.taylorswift.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list starts at the top (position 0).
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION (-1) comes back when no row is fully visible, for example a single row
        // taller than the screen. It is stored as 0 so the restore scrolls to the top.
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == RecyclerView.NO_POSITION) {
            firstItem = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings check, so the method returns true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, and its return is handled in onActivityResult under
     * REQUEST_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this data URI decides whose setting the system screen
                        // shows, so it must be this application's id.
                        Uri uri = Uri.parse("package:com.obbevik.taylorswift");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title and shows or hides the
     * artist, album, year, stream-statistics and description sections, each with its heading and
     * divider. For the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // With no title, a fixed "no title" string is shown instead of an empty
                        // line.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(title);
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDiv = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }

                        if (artistDiv != null) {
                            artistDiv.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {

                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }

                        if (artistDiv != null) {
                            artistDiv.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumDiv = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }

                        if (albumDiv != null) {
                            albumDiv.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {

                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }

                        if (albumDiv != null) {
                            albumDiv.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearDiv = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }

                        if (yearDiv != null) {
                            yearDiv.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }

                        if (yearDiv != null) {
                            yearDiv.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }

                        if (shoutcastDiv != null) {
                            shoutcastDiv.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastDiv != null) {
                            shoutcastDiv.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDiv = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }

                        if (descriptionDiv != null) {
                            descriptionDiv.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }

                        if (descriptionDiv != null) {
                            descriptionDiv.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's layout pass, when
                            // the content has a height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }

        } else if (id == DIALOG_GETTING_METADATA) {
            AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                final AudioItem requestedItem = audioItem;

                // For live streams the stream is queried only when its URI differs from
                // lastFailedStreamUri. Otherwise the dialog opens with the item's own text and no
                // stream statistics.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        // Success goes through showTrackInfo, which posts to the UI thread. An
                        // error records the URI so later requests for that stream skip the query,
                        // clears the lookup state and closes the progress dialog without an info
                        // dialog.
                        StreamTrackInfoCallbackBase resultCallback = new StreamTrackInfoCallbackBase() {
                            @Override
                            public final void onComplete(ItemResult result) {
                                showTrackInfo(requestedItem, result);
                            }

                            @Override
                            public final void onError(String uri) {
                                lastFailedStreamUri = uri;
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(resultCallback);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {audioItem.uri});

                    } else {
                        // A stream that failed last time opens the dialog at once with an empty
                        // result, which leaves only the item title and description.
                        showTrackInfo(audioItem, ItemResult.empty());
                    }

                } else {
                    pendingItem = audioItem;

                    TrackInfoCallbackBase resultCallback = new TrackInfoCallbackBase() {
                        @Override
                        public final void onComplete(String title, String artist, String album, String year) {
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                            // An empty or null title from the file falls back to the playlist
                            // item's own title. Artist, album and year are used as returned, and
                            // null or empty values hide their sections.
                            trackInfoTitle = title != null && title.length() > 0 ? title : requestedItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = requestedItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset paths are joined with the playlist folder. Folder "audio" and URI
                    // "a.mp3" give "audio/a.mp3". A null or empty folder leaves the URI unchanged.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultCallback);
                        metadataTask = assetInfoTask;

                        try {
                            String itemUri = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                itemUri = assetFolder + "/" + itemUri;
                            }

                            // If openFd throws, the lookup is abandoned: the task and item are
                            // cleared and the progress dialog is removed.
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(itemUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            // The removal is posted so it runs after this onPrepareDialog call
                            // returns and the dialog has been shown.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_METADATA);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask httpInfoTask = new HttpInfoTask(resultCallback);
                        metadataTask = httpInfoTask;
                        httpInfoTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up. The progress dialog shown for
                // this call is removed once preparation finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_METADATA);

                        }
                    });
                }
            }
        }
    }

    /**
     * Saves the lookup item, the failed stream URI, the dialog flag and texts, the spinner,
     * refresh and expandable flags, and the title. The scroll offset is read from the live view
     * only while the info dialog shows. Otherwise that key is left out and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View infoScrollView = trackInfoView.findViewById(R.id.scrollview);

                if (infoScrollView != null) {
                    trackInfoScrollY = infoScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony being present. Only a reported phone
        // type of NONE counts as a device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three constants.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private boolean isNewTrackHtml(String uri) {
        // A null URI gives false, so nothing is queried for it. Otherwise any URI other than the
        // last failed one counts as new. For example, after a failure on U, U gives false and V
        // gives true.
        return uri != null && ! uri.equals(lastFailedStreamUri);
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. These group numbers must match the cases there. The info
     * entry appears only when the row has an item, and the ringtone entry needs telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry added here uses the row position as its id, so -1 marks an entry that does
        // not belong to this menu and is passed to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // The chain for a sound setting runs in this order: write-settings access,
                        // then storage permission, then startRingtoneService. Each step that has
                        // to wait for the user resumes the next one from its callback.
                        ensureStoragePermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    }
                }

                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    }
                }

                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM, trackIndex);
                    }
                }

                break;
            }

            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String nowPlaying = formatNowPlaying(audioItem);

                            // Falls back to a line naming the app when the formatted text is
                            // empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppResources.getTitle(this, titleResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        
                    }
                }

                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }

                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents that differ
                        // only in extras would otherwise match and reuse one another.
                        int requestCode = IdGenerator.next();
                        String requestTitle = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.obbevik.taylorswift.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.obbevik.taylorswift.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.obbevik.taylorswift.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.obbevik.taylorswift.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra(
                                "com.obbevik.taylorswift.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio625767_PlaylistManager.getActionPrefix());

                        if (requestTitle != null && !requestTitle.isEmpty()) {
                            playIntent.putExtra("com.obbevik.taylorswift.extra.TITLE", requestTitle);
                        }

                        // A PendingIntent for the manager's load request travels with the play
                        // intent, along with the list id and the manager's action prefix.
                        Intent loadIntent = Audio625767_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME);

                        playIntent.putExtra(
                                "com.obbevik.taylorswift.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            String audioUri = audioItem.uri;
                            // If the cache service is bound it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                            // it.
                            if (audioCacheService != null) {
                                // Notify the audio cache service
                                audioCacheService.download(audioUri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.obbevik.taylorswift.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", audioUri);
                                downloadIntent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Downloads without auto-play, either through the bound cache service's queue
                    // or through a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.obbevik.taylorswift.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obbevik.taylorswift.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            // Notify the audio cache service
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case 13: {
                // A download can be cancelled only through a bound cache service. With no binding
                // this case does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause applies only when the service plays this list and the row is the
                    // list's current index. A long-press on any other row is ignored.
                    boolean appliesToCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (appliesToCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean appliesToCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (appliesToCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio625767.this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                }

                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    boolean appliesToCurrentTrack = playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(trackIndex);
                    boolean positionChanged = false;

                    // For the current track, playback also seeks to 0. In both branches the cache
                    // item's size is reset to 0 when the cache service is bound, and the rows are
                    // redrawn only if something changed.
                    if (appliesToCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }

                        positionChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);

                        positionChanged = true;
                    }

                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.obbevik.taylorswift.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.obbevik.taylorswift.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            // Notify the audio cache service
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every case matched above reports the item as handled, even when its guard skipped the
        // action.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when shareOnActionBar is set, and
        // removed otherwise.
        if (shareOnActionBar) {
            MenuItem shareMenu = menu.findItem(R.id.share);

            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needsRefresh is set. A spinner request recorded
        // before the menu existed is replayed here now that refreshMenuItem is available.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item. Repeat modes
                // outside the two named cases check "off".
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleModeId = R.id.shuffle_mode_on;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleModeId);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it afterwards.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String nowPlaying = "";

                // The share text prefers the service's now-playing text, then the list's current
                // item, then a line built from the app's title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        // The no-track string is skipped so the share text never claims to be
                        // listening to "no track". A streaming item's URI is still appended.
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppResources.getTitle(this, titleResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play sends the list to the service and plays its current index, or 0 without a list. Next
     * and previous go to the service while it plays this list, and otherwise move the list's own
     * cursor and redraw the rows. The shuffle indicator toggles the mode, and the repeat indicator
     * steps OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The list is handed over before the play intent, so the index in the intent
                    // refers to this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playerIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    playerIntent.putExtra(
                            "com.obbevik.taylorswift.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);

                    playerIntent.putExtra(
                            "com.obbevik.taylorswift.extra.PLAYER_TYPE",
                            0);

                    startService(playerIntent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                break;
            }
            
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(pauseIntent);
                    break;
                }
                
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                break;
            }
            
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(nextIntent);
                    break;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(prevIntent);
                    break;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode currentMode = getShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(currentMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(currentMode, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
                    case OFF: {
                        currentMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(currentMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        currentMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(currentMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        currentMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(currentMode, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Cancels any running lookup and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved on every pause, so restoreListPosition can bring the list back
        // after recreation or a refresh.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ignores every broadcast unless the service plays this activity's list. State changes update
     * the buttons, title, bar and blink and then redraw the rows. Position changes move the bar,
     * new now-playing text replaces the title, and error messages appear in the title.
     * TRACK_CHANGED causes no change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.obbevik.taylorswift.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.obbevik.taylorswift.extra.STATE");
                // valueOf throws if the extra is missing or is not a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        
                        updatePlayPauseButtons(true);
                        resetBlink();
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTime("0:00");
                        break;
                    }
                    
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTime("0:00");
                        
                        updatePlayPauseButtons(false);
                        resetBlink();
                        
                        // A stopped player clears the title unless it already shows the no-track
                        // string.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        
                        break;
                    }
                    
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    // While paused, the current time blinks until a later state change calls
                    // resetBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        
                        if (blinker != null) {
                            blinker.start();
                        }
                        
                        break;
                    }
                    
                    default: {
                        break;
                    }
                }
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obbevik.taylorswift.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.obbevik.taylorswift.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.obbevik.taylorswift.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obbevik.taylorswift.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. When the service has stopped and the
                // title shows something other than no-track, the title is blanked instead. For
                // example, a stopped player showing "Error X" ends up with an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if (!"com.obbevik.taylorswift.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obbevik.taylorswift.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.obbevik.taylorswift.extra.ERROR_MESSAGE");

                if (msg != null) {

                    setTrackTitle(msg);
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

            if (!"com.obbevik.taylorswift.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obbevik.taylorswift.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED adopts the manager's list with the saved modes, syncs it to the service, redraws,
     * saves it and refreshes the controls. NOT_LOADED falls back to an expansion. EXPANDED adopts
     * the list the same way without saving and stops the spinner. ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays this activity's list is captured before the playlist
                // field is replaced. Afterwards the comparison would be against the new list. The
                // expression is true when the service exists and its list is null or isSamePlaylist the
                // old one.
                boolean isPlayingCurrentPlaylist = !(
                        audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist)
                                );

                // The modes are read from preferences before the list is replaced and then applied
                // to it, so a loaded list cannot bring back different modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio625767_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateSharedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the adopted list back through the manager's SAVE action.
                    savePlaylist();

                    // The captured flag is true only when audioService was non-null, so the
                    // dereference below cannot see a null service.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = !(
                        audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist)
                                );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio625767_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateSharedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops after every EXPANDED broadcast, including one where the
                // manager returned no list.
                stopRefreshSpinner();
            } else if (!"com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obbevik.taylorswift.Audio625767.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.obbevik.taylorswift.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status text is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
