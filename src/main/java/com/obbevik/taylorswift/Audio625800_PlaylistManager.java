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
 * An {@link IntentService} subclass for loading/expanding/saving playlists.  
 * Invoke static methods below to create intents sent to this service.
 * <p>
 * These may lead to broadcasting the following intents back to the caller:
 * <ul>
 * <li>If loading does NOT return a valid playlist:
 * <pre>
 *        an Intent with an Action of BROADCAST_PLAYLIST_NOT_LOADED, with extras:
 *             an EXTRA_STATUS of the playlist's PlaylistStatus
 *             an EXTRA_FILENAME of the incoming filename
 *             and a Category of DEFAULT
 * </pre>
 * <li>If loading DOES load a valid playlist:
 * <pre>
 *        an Intent with an Action of BROADCAST_PLAYLIST_LOADED, with extras:
 *             an EXTRA_FILENAME of the playlist filename
 *             an EXTRA_PLAYLIST_ID set to the playlist's identifier
 *             and a Category of DEFAULT
 * </pre>
 * <li>after expanding returns a non-null playlist:
 * <pre>
 *        an Intent with an Action of BROADCAST_PLAYLIST_EXPANDED, with extras:
 *             an EXTRA_PLAYLIST_ID with the expanded playlist's identifier
 *             and a Category of DEFAULT
 * </pre>
 * <li>after a playlist has been saved (on a save request, or after expanding
 *        if mustSaveAfterExpanding (onHandleIntent()) is true):
 * <pre>
 *        an Intent with an Action of BROADCAST_PLAYLIST_SAVED with extras:
 *             an EXTRA_FILENAME with the param filename
 *             and a Category of DEFAULT
 * </pre>
 * <li>if loading/expanding/saving a playlist fails or is cancelled:
 * <pre>
 *        an Intent with an Action of BROADCAST_ERROR_INTENT_ACTION with extras:
 *             an EXTRA_STATUS containing the playlist's PlaylistStatus
 *             an EXTRA_FILENAME if there is a non-null filename
 *             an EXTRA_PLAYLIST_ID if there is a non-null playlistId
 *             and a Category of DEFAULT
 * </pre>
 * </ul> 
 * </p>
 * @see android.app.IntentService
 */
public class Audio625800_PlaylistManager extends IntentService {

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
    /**
     * This is static, so it outlives a single service instance. It is shared by
     * getCurrentPlaylist(), onHandleIntent() and the save action.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These are volatile because onStartCommand() and onDestroy() run on the main thread, while
     * onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

    /**
     * flag to cancel loading/expanding
     * <p>
     *    set to true by onStartCommand() when a cancel intent (a non-null intent with an
     *    action of {@value #CANCEL_ACTION}) is sent to this service, which then also
     *    cancels the current loader/expander and calls stopSelf()
     * </p>
     */
	private volatile boolean cancelled;
	
    /** 
     * name of the shared preferences and prefix of all actions and broadcasts of {@link Audio625800_PlaylistManager}
     */
	private static final String PKG_PREFIX = 
			"com.obbevik.taylorswift.Audio625800.PlaylistManager";

	private static final String EXTRA_FILENAME = 
			"com.obbevik.taylorswift.PlaylistManager.extra.FILENAME"; 
		// single day in milliseconds = 24 * 60 * 60 * 1000
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000L; 
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.obbevik.taylorswift.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String LOAD_ACTION =
			PKG_PREFIX + ".action.LOAD"; 
	private static final String EXPAND_ACTION =
			PKG_PREFIX + ".action.EXPAND";
	private static final String SAVE_ACTION = 
			PKG_PREFIX + ".action.SAVE";
	private static final String CANCEL_ACTION = 
			PKG_PREFIX + ".action.CANCEL";
	
	/**
	 * prefix for all broadcasts that this service sends out
	 */
	private static final String BROADCAST_PLAYLIST_INTENT_PRFX = PKG_PREFIX + ".broadcast";
	/**
	 * broadcast when loading completes successfully
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PLAYLIST_INTENT_PRFX + ".PLAYLIST_LOADED";
	/**
	 * extra that accompanies the loaded, expanded and error broadcasts
	 */
	private static final String EXTRA_PLAYLIST_ID = 
			"com.obbevik.taylorswift.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * broadcast when loading does not return a playlist
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PLAYLIST_INTENT_PRFX + ".PLAYLIST_NOT_LOADED";
	/**
	 * extra that accompanies the 
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} and error broadcasts
	 */
	private static final String EXTRA_STATUS = 
			"com.obbevik.taylorswift.PlaylistManager.extra.STATUS";

	/**
	 * broadcast when expanding completes successfully
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PLAYLIST_INTENT_PRFX + ".PLAYLIST_EXPANDED";

	/**
	 * broadcast when saving completes successfully
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = 
    		BROADCAST_PLAYLIST_INTENT_PRFX + ".PLAYLIST_SAVED";
	
	/**
	 * broadcast when loading/expanding/saving fails or is cancelled
	 */
	private static final String BROADCAST_ERROR_INTENT_ACTION = 
    		BROADCAST_PLAYLIST_INTENT_PRFX + ".ERROR";
	
	/**
	 * (for onHandleIntent() only)
	 * save playlist after expanding
	 * <p>
	 * when true, playlist will be saved to {@link #EXTRA_FILENAME}<br>
	 * (false is the default if extra not supplied)<br>
	 * (ignored if filename is "")<br>
	 * the broadcast {@value #BROADCAST_PLAYLIST_SAVED} will be sent
	 * when the save is completed
	 * </p>
	 */
	private static final String SAVE_AFTER_EXPANDING_EXTRA = 
			"com.obbevik.taylorswift.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// string array resource ids used when expanding
	private static final String EXTRA_FILES_RES_ID =
			"com.obbevik.taylorswift.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.obbevik.taylorswift.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.obbevik.taylorswift.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.obbevik.taylorswift.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public Audio625800_PlaylistManager() {
		super("Audio625800_PlaylistManager");
	}
	
	/**
	 * @return the prefix of the actions and broadcasts of this service
	 */
	public static String getPackagePrefix() {
		// The trailing dot lets callers append "action..." or "broadcast..." to match the
		// constants above.
		return PKG_PREFIX + ".";
	}
	
	// the playlist last loaded or expanded by this service
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		 currentPlaylist = pl;
	}
    
    /**
     * The status is shared through SharedPreferences, so it can be read without an instance of
     * this service. It returns UNKNOWN when nothing was written yet. The stored text must be a
     * PlaylistStatus name, or valueOf() throws.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
		SharedPreferences sp = wrapper.getSharedPreferences(PKG_PREFIX, MODE_PRIVATE);
		String stat = PlaylistStatus.UNKNOWN.name();
		if (sp != null && sp.contains("STATUS")) {
			stat = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(stat);
		}
		else 
			return PlaylistStatus.UNKNOWN;
	}
    
    private void setStatus(PlaylistStatus playlistStatus) {
    	this.status = playlistStatus;
    	// The field is set first and then persisted with commit(), which is synchronous. The
    	// status that a broadcast sent right after this call carries is therefore already readable
    	// through readStatus().
    	writeStatus("STATUS", status);
    }
    
	private void writeStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sp = getSharedPreferences(PKG_PREFIX, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
    }
	
    static boolean isExpanding(ContextWrapper wrapper) {
    	return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * create intent to load a playlist from a file
	 */
	static Intent createLoadIntent(Context context, String fullNameToLoad) {
		// The explicit component makes this intent start only this service.
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio625800_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fullNameToLoad);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}
	
	/** 
	 * load a playlist
	 * <p>
	 * the loader is kept in a field so that onDestroy()/onStartCommand() 
	 * can cancel loading
	 * </p>
	 * @param filename	filename of the playlist
	 * @param maxPlaylistAgeMillisecs	maximum age of the saved playlist (ignored if not positive)
	 * @return the loaded playlist, or null if it is stale, not found, could not be loaded 
	 * 		   or loading was cancelled
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so age is measured from the start of loading.
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				// If the loader was cancelled, ret stays null and status stays LOADING, which was
				// set by onHandleIntent(). A failed loader is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Worked example: with a timestamp 2 hours before now, age is 7,200,000 ms.
					// That is within the 86,400,000 ms default, so the playlist is fresh. A max
					// age of 0 or less accepts any age, including a future timestamp.
					long age = now - loader.timestamp;
					// a timestamp in the future also counts as stale
					boolean fileIsStale = age < 0 || age > maxPlaylistAgeMillisecs;
					
					if ((maxPlaylistAgeMillisecs <= 0) || (!fileIsStale)) {
						Playlist pl = loader.read(this);
						ret = pl;
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading/expanding that is still going on
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isStarted()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isStarted()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null)	{
			final String action = workIntent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	            long maxPlaylistAgeMillisecs = workIntent.getLongExtra(
	            		EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// An empty or missing filename fails without a load attempt. A null filename adds
				// no filename extra to the error.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
					// Cancellation is checked before the result, so a cancel reported by the
					// loader, expander or flag wins even when a playlist was returned.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// This is set before the broadcast, so receivers calling
						// getCurrentPlaylist() see the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i); 
					}
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				Long playlistId;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				
					// All four resource ids must be supplied. With the default 0,
					// Resources.getStringArray() throws NotFoundException.
					int fileResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					boolean mustSaveAfterExpanding = false;
					// A missing filename is null, not "", so it still allows the save flag.
					// savePlaylist() then rejects it and broadcasts an error.
					if (!"".equals(filename))
						mustSaveAfterExpanding = 
							workIntent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
	
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.ownerClassName, sourcePlaylist.folder);
							if (expander != null) {
								String[] selectedPlaylistFiles = res.getStringArray(fileResId);
								String[] selectedPlaylistTitles = res.getStringArray(titleResId);
								String[] selectedPlaylistDescriptions = res.getStringArray(descResId);
								String[] selectedPlaylistTrackTypes = res.getStringArray(trackTypeResId);
								// A local copy is taken so the volatile field is read once for the
								// calls below.
								Playlist.PlaylistBuilder expander = this.expander;
								expander.creator = sourcePlaylist.creator;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.title = sourcePlaylist.title;

								expandedPlaylist =
										expander.addTracks(selectedPlaylistFiles,
												selectedPlaylistTitles,
												selectedPlaylistDescriptions,
												selectedPlaylistTrackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
						broadcastManager.sendBroadcast(i);
						
						// Saving happens after the expanded broadcast, so receivers get EXPANDED
						// before SAVED or the save error.
						if (mustSaveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				// SAVING is set before the save starts so that onDestroy() does not cancel the
				// loader used for saving.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
        }
	}

	/**
	 * cancel loading/expanding when a cancel intent arrives, 
	 * then stop the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so it reaches work already
			// running in onHandleIntent(). The flag is never reset, so every later load or expand
			// handled by this instance reports cancelled.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// The cancel intent is still queued afterwards. onHandleIntent() ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** 
	 * if playlist is non-null and filename is non-null and non-blank, save the playlist to filename;
	 * otherwise, or if saving fails, broadcast an error
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from loading, so later cancel checks see this saver.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached for a null playlist, a null or empty filename, or an IOException while
		// saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, Long playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR_INTENT_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are optional extras, so receivers must check for them before
		// reading.
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
}
