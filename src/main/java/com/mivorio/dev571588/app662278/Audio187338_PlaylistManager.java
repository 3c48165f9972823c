/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and in private SharedPreferences, so package code can query progress with readStatus without
 * binding to the service. The static currentPlaylist links the actions: LOAD and EXPAND replace
 * it, and EXPAND and SAVE read it. ACTION_CANCEL is handled on the main thread in onStartCommand.
 * It sets flags that the worker thread checks after loading or expanding.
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

public class Audio187338_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with package code through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread; setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader most recently created by loadPlaylist or savePlaylist, so the cancel paths
	 * can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader store;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by ACTION_CANCEL and never reset, so once set, later LOAD or EXPAND intents handled
	 * by this instance take their cancelled branches.
	 */
	private volatile boolean cancelled;

	/**
	 * An {@link android.app.IntentService} subclass for managing playlists for
	 * audio apps. Actions: -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#ACTION_CANCEL} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#ACTION_EXPAND} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#ACTION_LOAD} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#ACTION_SAVE}
	 * 
	 * Broadcasts: -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#BROADCAST_ERROR} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#BROADCAST_PLAYLIST_LOADED} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#BROADCAST_PLAYLIST_SAVED}
	 * 
	 * Extras: -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#EXTRA_SAVE_AFTER_EXPANDING} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#EXTRA_DESCRIPTIONS_RES_ID} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#EXTRA_FILENAME} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#EXTRA_FILES_RES_ID} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#EXTRA_MAX_AGE_MILLISECS} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#EXTRA_STATUS} -
	 * {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#EXTRA_TITLES_RES_ID}
	 * - {@link com.mivorio.dev571588.app662278.Audio187338_PlaylistManager#EXTRA_TRACK_TYPES_RES_ID}
	 */
	public Audio187338_PlaylistManager() {
		super("Audio187338_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component; valueOf
	 * throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedData = context
				.getSharedPreferences(
						"com.mivorio.dev571588.app662278.Audio187338.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedData != null && sharedData.contains("STATUS")) {
			currentStatus = PlaylistStatus.valueOf(sharedData.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast; onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop anything that's in progress
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent processes intents in sequence; a queued
		// cancel would only be seen after the running work finished. The intent is still passed on
		// to super, and its onHandleIntent branch does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 86400000 ms, that is 24 hours, when the extra is absent;
			// createLoadIntent passes 0, which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns, so a playlist loaded while a
				// cancel arrived is dropped and reported as CANCELLED_LOADING.
				if (!cancelled
					&& (store == null || !store.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader reports failure without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				// A null or empty filename fails at once, without creating a loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Taken as a local snapshot so the static field can change without affecting this
			// expansion.
			final Playlist base = currentPlaylist;
			if (base != null) {
				final String basePlaylistId = base.id;
				// All four resource ids are expected in the intent; the default 0 is not a valid
				// resource id for getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so saving is then attempted and savePlaylist
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
				} else if (base != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(base.id, base.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The repeat and shuffle modes, current index and position are copied
							// so playback state survives the expansion.
							expander.repeatMode = base.repeatMode;
							expander.currentIndex = base.currentIndex;
							expander.shuffleMode = base.shuffleMode;
							expander.currentPosition = base.currentPosition;
							expanded = expander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel from the main thread during expand discards any built result and
				// reports CANCELLED_EXPANDING instead.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					expanded = null;
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the base playlist, not the expanded one.
					AudioService.onPlaylistExpanded(base);
					if (expanded != null) {
						// Broadcast the expanded playlist
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if there is none, or the filename is missing,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// The onStartCommand override should catch this
		}
	}

	/**
	 * Loads through a new loader and accepts the result only if its timestamp is recent enough.
	 * The age is the time of the call minus store.timestamp, and it is accepted when maxAge <= 0
	 * or 0 <= age <= maxAge. For example, with maxAge 86400000 and a timestamp two hours earlier,
	 * the age is 7200000, so the result is FRESH; a future timestamp gives a negative age, so the
	 * result is STALE. The method returns null on stale, missing, failed, cancelled or IOException
	 * outcomes, and the status records which.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loaded = null;
		if ((store = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before loading, so the load's own duration is not counted in
				// the age.
				final long currentTimeMillis = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					final long loadTimeMillis = store.timestamp;
					long timeSinceLoadMillis = currentTimeMillis - loadTimeMillis;
					if (maxAge <= 0 || timeSinceLoadMillis >= 0 && timeSinceLoadMillis <= maxAge) {
						loaded = store.getPlaylist(this);
						// Status is set FRESH before AudioService is notified.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Writes the playlist through a new loader kept in store, which lets onDestroy see that a save
	 * is running. Success sets SAVED and broadcasts BROADCAST_PLAYLIST_SAVED. A null playlist, a
	 * null or empty filename, or an IOException leaves saved false, which leads to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			if ((store = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					store.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					// Broadcast playlist saved
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the persisted copy. commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedData = getSharedPreferences(
				"com.mivorio.dev571588.app662278.Audio187338.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedData != null) {
			SharedPreferences.Editor editor = sharedData.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must set the failure status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * All three helpers read the persisted status, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	private static final String ACTION_LOAD = "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev571588.app662278.Audio187338.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Builds a LOAD intent with max age 0, so any saved playlist is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio187338_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
