package com.mivorio.dev571588.app662278;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev571588.app662278.Playlist.PlaylistExpander;
import com.mivorio.dev571588.app662278.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads in a playlist from a file, populates the corresponding {@link Playlist} object.
 * 
 */
public class Audio187371_PlaylistManager extends IntentService {

	/**
	 * If a LOAD intent is issued with a filename for the playlist you want
	 * to load, then here's the key to find the filename in the intent's Extras.
	 * <br/>
	 * [<i>Type:</i> {@link String}]
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME";
	
	/**
	 * [<i>Type:</i> {@link Boolean}]
	 * 
	 * @see #EXTRA_FILES_RES_ID
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * [<i>Type:</i> <code>Integer</code>]
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * [<i>Type:</i> <code>Integer</code>]
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * [<i>Type:</i> <code>Integer</code>]
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * [<i>Type:</i> <code>Integer</code>]
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * [<i>Type:</i> {@link String}]
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * How old the playlist file is allowed to be.
	 * Specified in milliseconds. Default value is 24 hours. A value of 0 means "any age".
	 * [<i>Type:</i> <code>Long</code>]
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Current loading status of the playlist. 
	 * [<i>Type:</i> {@link String}. Value is the name()
	 * of an existing member of the {@link PlaylistStatus} enum.]
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";
	
	private static final String COM_MIVORIO_DEV_ID = "com.mivorio.dev571588";
	private static final String PACKAGE_NAME = COM_MIVORIO_DEV_ID + ".app662278";
	private static final String PACKAGE_PREFIX = PACKAGE_NAME + ".Audio187371.PlaylistManager.";
	/**
	 * The trailing dot is dropped, giving
	 * "com.mivorio.dev571588.app662278.Audio187371.PlaylistManager".
	 */
	private static final String SHARED_PREF_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);

	
	/**
	 * Makes a PlaylistManager try to load a Playlist object from a Playlist XML file. 
	 * If successful, the Playlist object it created will be sent off to the {@link AudioService}.
	 * <p/>
	 * If the playlist could not be loaded, then the PlaylistManager will broadcast a
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR} intent.
	 * <p/>
	 * Use {@link #getStatus(ContextWrapper)} to check if the PlaylistManager is currently busy,
	 * has been cancelled, or finished loading successfully or with an error.
	 * 
	 * @param context
	 *            The context we're called from
	 * @param playlistFilename
	 *            Filename of the playlist to load.
	 * 
	 * @return A reference to the intent which you are expected to pass to {@link #startService(Intent)}
	 */
	static Intent buildLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio187371_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 means any age. The 24 h default in onHandleIntent() applies only when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ------ Intent actions recognized by PlaylistManager ------
	
	/**
	 * @see #buildLoadIntent(Context, String)
	 */
	private static final String ACTION_LOAD =
		COM_MIVORIO_DEV_ID + ".app662278.Audio187371.PlaylistManager.action.LOAD";

	/**
	 * Makes a PlaylistManager take the Playlist object it already has in memory (i.e. the same object
	 * that was constructed when we loaded a Playlist provided as a parameter to {@link #buildLoadIntent(Context, String)})
	 * and expand it with the files, titles, descriptions etc
	 * attached to this intent as {@link #EXTRA_FILES_RES_ID}, etc.
	 * 
	 * @see #buildLoadIntent(Context, String)
	 */
	private static final String ACTION_EXPAND =
		COM_MIVORIO_DEV_ID + ".app662278.Audio187371.PlaylistManager.action.EXPAND";
	
	/**
	 * @see #onStartCommand(Intent, int, int)
	 */
	private static final String ACTION_CANCEL =
		COM_MIVORIO_DEV_ID + ".app662278.Audio187371.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_SAVE =
		COM_MIVORIO_DEV_ID + ".app662278.Audio187371.PlaylistManager.action.SAVE";

	
	// ------ Intent actions broadcasted (locally) by PlaylistManager ------
	
	/**
	 * @see #EXTRA_PLAYLIST_ID
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * @see #EXTRA_STATUS
	 * @see #EXTRA_FILENAME
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * @see #EXTRA_PLAYLIST_ID
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * @see #EXTRA_FILENAME
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * An error occurred while loading/expanding/saving a playlist.
	 * 
	 * @see #EXTRA_STATUS
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	public static final String BROADCAST_ERROR =
		PACKAGE_PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so the playlist is shared by every service instance and stays after the service
	 * stops, for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	// Instance variables
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because onStartCommand() and onDestroy() write them on the main
	 * thread while the worker thread reads them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio187371_PlaylistManager() {
		super("Audio187371_PlaylistManager");
	}


	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// its age.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, playlistFilename);
				
				// When the loader is cancelled or failed, null is returned with the status left at
				// LOADING. onHandleIntent() then reports it as cancelled or not loaded.
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				
				long fileAge = currentTime - loader.timestamp;
				
				// With maxAge 86,400,000 (24 h), a file changed 25 h ago is STALE and null is
				// returned. A negative age (modified "in the future") also counts as too old,
				// unless maxAge <= 0.
				if (maxAgeMillisecs <= 0L // "Any age is OK" 
						|| (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {	// or else: File isn't too old.
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * @return The saved status of the {@link Audio187371_PlaylistManager}.
	 * 
	 * @see #BROADCAST_ERROR
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The status is read from shared preferences, not from a service instance, so it can be
		// queried while no service runs. It keeps the last value written.
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			final String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant.
			newStatus = PlaylistStatus.valueOf(name);
		}
		return newStatus;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist updatedPlaylist) {
		currentPlaylist = updatedPlaylist;
	}
	
	/**
	 * Any missing playlist, null or empty filename, or IOException ends in ERROR_SAVING and a
	 * BROADCAST_ERROR carrying the filename.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field with a loader used only for saving. onDestroy() relies on
			// the SAVING status to leave it alone.
			loader = new PlaylistLoader(currentPlaylist);
			
			if (loader != null) { 
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent answer = new Intent();
					answer.setAction(BROADCAST_PLAYLIST_SAVED);
					answer.addCategory(Intent.CATEGORY_DEFAULT);
					answer.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(answer);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			Editor editPrefs = sharedPreferences.edit();
			if (editPrefs != null) {
				editPrefs.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus() sees the new value as soon as this
				// returns, even from another component.
				editPrefs.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS takes the current status field, so callers must call setStatus() before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING)
				|| (playlistStatus == PlaylistStatus.EXPANDING) ;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate() runs before any intent is handled,
		// so it is set by then.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING // since savePlaylist() creates a new Loader...
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
				
				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist currentPlaylist = loadPlaylist(filename, maxAge);
				
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (currentPlaylist == null) {
					Intent answer = new Intent();
					answer.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					answer.addCategory(Intent.CATEGORY_DEFAULT);
					answer.putExtra(EXTRA_STATUS, status.name());
					answer.putExtra(EXTRA_FILENAME, filename);
					
					localBroadcastManager.sendBroadcast(answer);
				}
				else {
					if (currentPlaylist != null) {
						Intent answer = new Intent();
						answer.setAction(BROADCAST_PLAYLIST_LOADED);
						answer.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is set before the broadcast, so receivers calling
						// getCurrentPlaylist() get this playlist.
						Audio187371_PlaylistManager.currentPlaylist = currentPlaylist;	// Yes, that variable name is ambiguous
						answer.putExtra(EXTRA_FILENAME, filename);
						answer.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						localBroadcastManager.sendBroadcast(answer);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio187371_PlaylistManager.currentPlaylist;
				String playlistId = null;
				
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist() then ends in ERROR_SAVING.
					boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	
							if (expander != null) {
								// Each id must name a string array. getStringArray() throws
								// Resources.NotFoundException for 0 (the default above) or an
								// unknown id.
								final String[] fileUrls = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
	
								// The expander takes its resource ids from the current playlist.
								// The ids in the intent are only used to read the arrays above.
								expander.filesResId = currentPlaylist.filesResId;
								expander.descriptionsResId = currentPlaylist.descriptionsResId;
								expander.titlesResId = currentPlaylist.titlesResId;
								expander.trackTypesResId = currentPlaylist.trackTypesResId;  
								
								expandedPlaylist = expander.expand(fileUrls, trackTitles, 
										trackDescriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// As for LOAD, the static is replaced before the broadcast goes out.
							Audio187371_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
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
				// This saves the static playlist, which may be null. In that case no SAVING
				// broadcast is sent and ERROR_SAVING follows.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * We recognize the intent action {@link #ACTION_CANCEL}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent() runs queued intents one at a time on
		// the worker thread, so a CANCEL can reach the job that is running now. The CANCEL intent
		// is still queued by super and reaches onHandleIntent() later, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing resets this flag, so once set it makes later LOAD and EXPAND intents handled
			// by this service instance end as cancelled.
			cancelled = true;
			
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
