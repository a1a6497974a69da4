/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which keeps it in a field for broadcast extras and also persists it to private
 * SharedPreferences, so the static getStatus and is… helpers can read it without a service
 * reference. The static currentPlaylist carries data between actions: LOAD and EXPAND set it, and
 * EXPAND and SAVE read it, so those two need an earlier LOAD or setCurrentPlaylist call. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the service and cancels the active
 * loader or builder, and the worker checks those flags after its step.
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

public class Audio625762_PlaylistManager extends IntentService {
	private static final String STATUS_KEY = "STATUS";
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any single service instance within the process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio625762_PlaylistManager() {
		super("Audio625762_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, so a load started with this
	 * intent accepts the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio625762_PlaylistManager.class);
		intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. Status is set
	 * except on cancel, where it stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				Playlist playlist;

				// A cancel that arrives during open leaves the status untouched here;
				// onHandleIntent then reports CANCELLED_LOADING.
				if (this.loader.isCancelled()) {
					playlist = null;
				} else if (this.loader.isFailed()) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// A negative age, meaning a timestamp later than now, also counts as stale.
					// Example: a max age of 86,400,000 ms and a file stamped 90,000,000 ms ago
					// give STALE and null.
					long age = now - this.loader.timestamp;

					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// The playlist is read only after the age check passes, and AudioService
						// is told only after the status has become FRESH.
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}

				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		// This file name must match the one used in saveStatus.
		SharedPreferences preferences = wrapper.getSharedPreferences("com.obbevik.taylorswift.Audio625762.PlaylistManager", MODE_PRIVATE);

		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if ((preferences != null) && (preferences.contains(STATUS_KEY)))
			currentStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return currentStatus;
	}

	public static String getActionPrefix() {
		return "com.obbevik.taylorswift.Audio625762.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The status is set before broadcastError because the broadcast carries this.status.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The playlist is wrapped in a new loader, which replaces the loader field that
		// onStartCommand and onDestroy cancel.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (this.loader == null)
			return;

		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each change is stored with commit, which blocks until the write finishes.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.obbevik.taylorswift.Audio625762.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always sent; FILENAME and PLAYLIST_ID are sent only when non-null, so receivers
	 * must treat them as optional.
	 */
	private void broadcastError(String filename, Long playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null)
			intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so any component
	 * with a context can call them.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every outcome path sends through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A started or running loader is marked cancelled unless a save is in progress, so
		// teardown does not cut a save short; a started or running builder is always cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
				(expander.isStarted() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		Intent intentToSend;

		// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME");
			// When the extra is absent the fallback is 86,400,000 ms (24 hours); createLoadIntent
			// always sets 0.
			long maxAgeMilliseconds = intent.getLongExtra("com.obbevik.taylorswift.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

			// Cancellation wins over a result: a playlist read before the cancel still yields
			// CANCELLED_LOADING and is not published.
			if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					intentToSend = new Intent();
					intentToSend.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					intentToSend.addCategory("android.intent.category.DEFAULT");
					// The static playlist is set before the broadcast so receivers that call
					// getCurrentPlaylist already see the new one.
					setCurrentPlaylist(playlist);
					intentToSend.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", filename);
					intentToSend.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcaster.sendBroadcast(intentToSend);
				}
			} else {
				intentToSend = new Intent();
				intentToSend.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				intentToSend.addCategory("android.intent.category.DEFAULT");
				// Receivers learn why: STALE, NOT_FOUND or ERROR_LOADING.
				intentToSend.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.STATUS", this.status.name());
				intentToSend.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(intentToSend);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = getCurrentPlaylist();

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Captured up front so the error broadcasts below can name the playlist.
			Long playlistId = playlist.id;

			// All four ids must be supplied: a missing extra leaves 0, and getStringArray(0)
			// throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.obbevik.taylorswift.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.obbevik.taylorswift.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.obbevik.taylorswift.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME");

			// An empty filename disables the save even when the flag is true.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.obbevik.taylorswift.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist expandedPlaylist = null;

			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (playlist != null) {
				Resources resources = getResources();

				if (resources != null) {
					// The builder takes the owner class and folder from the current playlist, and
					// the copied title, description, creator and category carry over into the
					// expanded playlist.
					this.expander = new Playlist.PlaylistBuilder(playlist.ownerClassName, playlist.folder);

					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);

						this.expander.description = playlist.description;
						this.expander.title = playlist.title;
						this.expander.creator = playlist.creator;
						this.expander.category = playlist.category;

						expandedPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

			// The builder's cancel state is checked after build, so work cancelled mid-build
			// reports CANCELLED_EXPANDING and is not published.
			if ((this.expander != null) && (this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				// Order: status, AudioService, static playlist and broadcast, then the optional
				// save, whose SAVING and SAVED states overwrite EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory("android.intent.category.DEFAULT");
					setCurrentPlaylist(expandedPlaylist);
					expandedIntent.putExtra("com.obbevik.taylorswift.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.broadcaster.sendBroadcast(expandedIntent);
				}

				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else if (!this.cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again itself, or sets ERROR_SAVING when there is no current
			// playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.obbevik.taylorswift.PlaylistManager.extra.FILENAME"));
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
			;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so CANCEL acts while a LOAD
		// or EXPAND is still running on the worker instead of waiting in the queue. super still
		// queues the intent, and onHandleIntent ignores it.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
