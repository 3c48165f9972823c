/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. A load reads a file with
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age. When a load succeeds,
 * the broadcast helper stores the result as the static current playlist. An expand builds a new
 * playlist from the current one plus four string-array resources, and can then save it; a save
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so other components can poll progress through the static is*
 * helpers. A cancel intent, handled on the main thread, flags the running loader or expander, and
 * the worker checks those flags when its step finishes.
 */
package com.mivorio.dev571588.app662278;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio187351_PlaylistManager extends IntentService {
	/**
	 * ACTION_CANCEL is acted on in onStartCommand; onHandleIntent has no branch for it, so the
	 * queued copy does nothing there.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.action.EXPAND";

	/**
	 * Each broadcast carries some of EXTRA_STATUS, EXTRA_FILENAME and EXTRA_PLAYLIST_ID, as set in
	 * the helpers at the end of the class.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000; used only when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name and readStatus looks it up.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so it outlives any one service instance; it is the input for expand and save, and is
	 * replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent and never cleared within this instance.
	 */
	private volatile boolean cancelled;

	public Audio187351_PlaylistManager() {
		super("Audio187351_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String loadFrom) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio187351_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadFrom);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading here and saving in isBusySaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread, so a cancel can reach the loader or expander while onHandleIntent
	 * is still working on an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader field is reused for saving so that onStartCommand and onDestroy can reach it. A
	 * null playlist, a null or empty filename, or an IOException each lead to ERROR_SAVING and an
	 * error broadcast naming the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			failed = false;
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}

			if (failed) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} else {
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null on cancellation, failure, staleness or an exception; only the fresh path tells
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus failureStatus = PlaylistStatus.ERROR_LOADING;
			try {
				// Taken before loading, so the time the load itself takes does not add to the
				// playlist's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// Returns without changing the status, leaving LOADING; the caller then checks the
				// cancel flags.
				if (loader.isCancelled() || loader.isFailed()) {
					return result;
				}
				// Example: with maxAge 86400000 and a timestamp 90000000 ms ago, the age exceeds
				// maxAge and the playlist is STALE. A negative age (timestamp in the future) is
				// stale too, and a maxAge of 0 skips the check.
				long ageMillis = nowMillis - loader.timestamp;
				// Loaded playlists older than maxAge are not used
				if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException ex) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			setStatus(failureStatus);
		}
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel takes priority over any result that was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The broadcast carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING after a failed or cancelled load.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so later changes to it do not affect this expand.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					String inputPlaylistId = inputPlaylist.id;
					Playlist outputPlaylist;
					// Missing extras default to 0, which is not a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still counts as true here; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this intent ran skips the expansion entirely.
					if (cancelled) {
						outputPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist == null) {
						outputPlaylist = null;
					} else {
						Resources res = getResources();
						if (res == null) {
							outputPlaylist = null;
						} else {
							// Field assignment lets a cancel from the main thread reach this
							// expander while expand runs.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander == null) {
								outputPlaylist = null;
							} else {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = inputPlaylist.description;
								expander.author = inputPlaylist.author;
								expander.imageUrl = inputPlaylist.imageUrl;
								expander.category = inputPlaylist.category;

								outputPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion wins even if an output playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the input playlist, while broadcastPlaylistExpanded
						// then makes the output the current playlist before any save.
						AudioService.onPlaylistExpanded(inputPlaylist);
						broadcastPlaylistExpanded(outputPlaylist);
						if (saveAfterExpanding)
							savePlaylist(outputPlaylist, saveFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if its arguments are
				// invalid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist outputPlaylist) {
		if (outputPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers calling getCurrentPlaylist see the new playlist.
			currentPlaylist = outputPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The focus is a filename. Either extra is omitted when null, but the status name is always
	 * included.
	 */
	private void broadcastError(final String focus, String extraPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (focus != null)
			intent.putExtra(EXTRA_FILENAME, focus);
		if (extraPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Matches the start of the action, broadcast and preferences names above.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev571588.app662278.Audio187351.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish; otherwise a pending or
		// running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
