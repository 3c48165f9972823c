/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling queued
 * intents one at a time and reporting each outcome through local broadcasts. Each status change is
 * stored both in a volatile field and in private SharedPreferences, so other components can query
 * it through the static helpers. The playlist being worked on lives in a static field shared
 * across service instances: a load stores it, an expand reads it and replaces it with the expanded
 * version, and a save writes it to a file. An expand therefore needs an earlier successful load or
 * a call to setCurrentPlaylist. Cancel is handled on delivery rather than in the queue, so it can
 * reach tasks that are already running.
 */
package com.mivorio.dev571588.app662278;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio187360_PlaylistManager extends IntentService {

	/** Action for loading a playlist from a file. */
	public static final String ACTION_LOAD = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.action.LOAD";
	/** Action for saving the current playlist to a file. */
	public static final String ACTION_SAVE = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.action.SAVE";
	/** Action for expanding playlist items into tracks. */
	public static final String ACTION_EXPAND = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.action.EXPAND";
	/** Stop any action in progress. */
	public static final String ACTION_CANCEL = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.action.CANCEL";
	/** Broadcast when a playlist is loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast when a playlist is not loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast when a playlist is saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast when a playlist is expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast when loading, saving or expanding a playlist fails or is cancelled. */
	public static final String BROADCAST_ERROR = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.ERROR";

	/**
	 * Names the file to load or save; expand saves to it only when it is non-empty and
	 * EXTRA_SAVE_AFTER_EXPANDING is true; result broadcasts echo it back.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum accepted age of a loaded playlist; zero or a negative value accepts any age, and a
	 * missing extra means one day in onHandleIntent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * String-array resource ids read during expand; a missing extra yields 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries a PlaylistStatus name on not-loaded and error broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";

	/**
	 * Also the name of the SharedPreferences file that holds the persisted status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev571588.app662278.Audio187360.PlaylistManager";
	private static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

	/** This task loads and saves a playlist. */
	private volatile Playlist.PlaylistLoader loadTask;
	/** This task expands playlist items into tracks. */
	private volatile Playlist.PlaylistExpander expansionTask;

	/** The manager keeps track of the current playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and not cleared in the shown code, so later loads
	 * and expands in the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	
	/**
	 * Assigned in onCreate before any intent is handled; every result broadcast goes through it
	 * and stays inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	 * Creates the intent necessary to load a playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 means loads started through this intent accept a cached file of any age.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio187360_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Gets the status of the playlist loading/saving/expanding process.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reads the stored copy, so it works without a running service; a missing key gives
		// UNKNOWN, and a stored string that is not an enum name makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_PLAYLIST_STATUS)) {
			String statusString = prefs.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * Gets the key prefix for all settings and extras.
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the value is shared by every service instance and caller in the process.
		Audio187360_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates whether manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reports the last status written by setStatus, which persists until the next call to it.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether manager is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether manager is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio187360_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio187360_PlaylistManager");
	}


	/** {@inheritDoc} */
    @Override
    public void onCreate() {
    	super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Runs on the main thread as the intent arrives, so it takes effect at once instead of
			// waiting behind queued work; it marks the loader cancelled by setting its state
			// directly and cancels the expander.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expansionTask != null) {
					expansionTask.cancel();
				}

				stopSelf();
			}
		}

    	// Every intent, cancel included, is handed to IntentService and queued; a queued cancel
    	// matches no branch in onHandleIntent and does nothing there.
    	return super.onStartCommand(intent, flags, startId);
	}

	
    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is discarded and an error is broadcast.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expansionTask != null && expansionTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast that the playlist was loaded.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast that the playlist was not loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why loading failed, using the status left by
						// loadPlaylist, such as STALE for a file older than the max age or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of the four ids is passed to getStringArray below, and 0 is not a valid
					// resource id, so callers supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is true; savePlaylist then
					// rejects it and sets ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// A new expander for each request, kept in the field so ACTION_CANCEL
							// and onDestroy can cancel it.
							expansionTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expansionTask != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = expansionTask;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								// The playlist's metadata is copied onto the expander before
								// expanding, so the built playlist keeps it.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand takes precedence over any result it produced.
					if (expansionTask != null && expansionTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
	
						// Broadcast that the playlist was expanded.
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist, so a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	
						// Save the playlist.
						if (saveAfterExpanding) {
							// Runs in the same pass, so status goes EXPANDED, then SAVING, then
							// SAVED or ERROR_SAVING, and the saved broadcast follows the expanded
							// one.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if it is null, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
    }

    /**
     * Loads a playlist from a file. If a cached playlist is loaded and it is too old, then it will
     * return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// A fresh loader for each load, kept in the field so cancel and onDestroy can reach it.
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					// Example: a timestamp 1,800,000 ms before now with a max of 86,400,000 is
					// accepted as FRESH; a timestamp after now gives a negative age, which is
					// STALE unless max age is 0 or less.
					final long cachedAgeMillis = now - loadTask.timestamp;
					if (maxAgeMillis <= 0 || (cachedAgeMillis >= 0 && cachedAgeMillis <= maxAgeMillis)) {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors; no
				// broadcast is sent here, and onHandleIntent then sends a not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }

    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loadTask field for the save, replacing any earlier loader.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		
					// Broadcast that the playlist was saved.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// The filename goes on the error so receivers can match it to their request.
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	/** {@inheritDoc} */
    @Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expansionTask != null && (expansionTask.isPending() || expansionTask.isRunning())) {
			expansionTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sets the status of the playlist loading/saving/expanding process.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded broadcast read it.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_PLAYLIST_STATUS, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	/** Broadcasts an error together with the current status. */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so each caller calls setStatus before broadcasting an error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
