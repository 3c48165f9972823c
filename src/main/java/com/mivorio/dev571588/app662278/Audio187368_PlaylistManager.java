/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through local broadcasts. onHandleIntent picks a branch by the intent
 * action. The load and save branches use a Playlist.PlaylistLoader; the expand branch uses a
 * Playlist.PlaylistExpander fed with string-array resources. A successful load or expand puts its
 * playlist in the static loadedPlaylist, which later expand and save requests and other classes
 * read. Each step writes its status to SharedPreferences, so the static query helpers can check
 * progress without a reference to the running service.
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

public class Audio187368_PlaylistManager extends IntentService {
	
	/**
	 * Holds the loader of the latest load or save and the expander of the latest expansion; both
	 * are volatile because onStartCommand and onDestroy cancel them from the main thread while the
	 * worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader fileStore = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent; the load and expand branches read it after their work to choose
	 * the cancelled status.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and error broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster = null;	
	private static String ACTION_PREFIX = "com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev571588.app662278.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev571588.app662278.Audio187368.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit used when a load intent carries no
	 * max-age extra.
	 */
	private static final long DAY_MILLISECS = 24L * 60L * 60L * 1000L;
	private static final long DEFAULT_MAX_AGE_MILLISECS = DAY_MILLISECS; 
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Static, so it outlives a single service instance; it is replaced after each successful load
	 * or expansion.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Sets max age to 0, which makes loadPlaylist skip the freshness check, so a playlist built by
	 * this intent loads whatever its age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio187368_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
    /**
     * Called when the service needs to perform work. The Intent <var>intent</var> is
     * provided by Android.
     */
	@Override
    protected void onHandleIntent(Intent intent) {	
		Intent broadcastIntent = null;
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				 // Statuses are persisted before the work starts, so isLoadingOrExpanding sees
				 // LOADING while the file is read.
				 setStatus(PlaylistStatus.LOADING);
	             String filename = intent.getStringExtra(EXTRA_FILENAME);
	             long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	             if (filename != null && !"".equals(filename)) {
	            	 
	            	 // Load file
	            	 playlist = loadPlaylist(filename, maxAgeMillis);

	            	 // A cancel can arrive while loading; the expander is checked as well because
	            	 // it may have been cancelled by the same request.
	            	 if (cancelled 
	            			 || (fileStore != null && fileStore.isCancelled())
	            			 || (expander != null && expander.isCancelled())) {
	            		 setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		 broadcastError(filename, null);
	            	 }
	            	 else if (playlist != null) {
		            	 if (playlist != null) {
		            		 
		            		 // Broadcast success
		            		 broadcastIntent = new Intent(); 
		            		 broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
		            		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		            		 loadedPlaylist = playlist;
		            		 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            		 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		 broadcaster.sendBroadcast(broadcastIntent); 
		            	 }
	            	 }
	            	 else {
	            		 
	            		 // Load failed
	            		 broadcastIntent = new Intent(); 
	            		 // Here status holds what loadPlaylist set, such as STALE or NOT_FOUND, or
	            		 // still LOADING when the loader reported cancellation or failure.
	            		 broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
	            		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
	            		 broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            		 broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
	            		 broadcaster.sendBroadcast(broadcastIntent);
	            	 }
	             }
	             else {
	            	 // A missing or empty filename fails at once, without creating a loader.
	            	 setStatus(PlaylistStatus.ERROR_LOADING);
	            	 broadcastError(filename, null);	             
	             }
			 }
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	            String playlistId = null;
	            boolean saveAfterExpanding = false;
				// Expansion works on the playlist kept by an earlier successful load or expansion;
				// with none, the request ends as ERROR_EXPANDING.
				Playlist srcPlaylist = loadedPlaylist;

				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;

					// Each extra names a string-array resource, read by index in the matching
					// order files, titles, descriptions, track types; absent extras give 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						saveAfterExpanding = true;
		            	 
					// Expand file
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Parse items
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander builds a new playlist, so the source metadata is
								// copied onto it before build().
								expander.description = srcPlaylist.description;
								expander.author = srcPlaylist.author;
								expander.imageUrl = srcPlaylist.imageUrl;
								expander.copyright = srcPlaylist.copyright;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast success
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (playlist != null) {
							broadcastIntent = new Intent(); 
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							// The expanded playlist replaces the source one, so a following SAVE
							// action writes the expanded form.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					
						// Save expanded playlist
						if (saveAfterExpanding) {
							// Saving runs on the same worker thread after the expanded broadcast,
							// so listeners see EXPANDED before SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			             broadcastError(null, playlistId);
					}
				}
				else {
		             setStatus(PlaylistStatus.ERROR_EXPANDING);
		             broadcastError(null, null);
				}
            }
			else if (ACTION_SAVE.equals(action)) {
				 setStatus(PlaylistStatus.SAVING);
	             // SAVE takes no playlist in the intent; it writes loadedPlaylist, and a null
	             // playlist leads to ERROR_SAVING.
	             playlist = loadedPlaylist;
	             String filename = intent.getStringExtra(EXTRA_FILENAME);
	             savePlaylist(playlist, filename);
			}
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

	/**
	 * Load a playlist from a playlist file.
	 * @return The loaded playlist, or null.
	 */	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus;

		// Assigned to the field before loading starts, so a CANCEL arriving on the main thread can
		// mark this loader cancelled.
		fileStore = new Playlist.PlaylistLoader();

		if (fileStore != null) {
			try {
				// Load playlist
				long currentTimeMillis = System.currentTimeMillis();
				fileStore.load(this, filename);

				// Cancelled or failed loads leave the status unchanged
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					return playlist;
				}

				// Check freshness
				long ageMillis = currentTimeMillis - fileStore.timestamp;
				// With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms ago the age
				// exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative age and is also STALE; a limit of 0 or less disables the check.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Get final playlist from fileStore
				playlist = fileStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);	

				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Set error status
			setStatus(errorStatus);
		}
		return playlist;
	}

/**
 * Save a playlist in a playlist file.
 * @param playlist The playlist to save.
 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Save file
			fileStore = new Playlist.PlaylistLoader(playlist);
			
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A null playlist, a null or empty filename, or an IOException during the write all end
		// here with ERROR_SAVING and an error broadcast.
		if (!success) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {

			// Broadcast success
			 Intent broadcastIntent = new Intent(); 
			 broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED); 
			 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
			 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			 broadcaster.sendBroadcast(broadcastIntent);
		 }
    }
	

	/**
	 * Interrupt running load, save or expand operations on a CANCEL action.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (fileStore != null)
        			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null) {
            		expander.cancel();
            	}
            	// stopSelf ends the service once the current request returns, so onDestroy runs
            	// and cancels any remaining work.
            	stopSelf();
            }
        }
          return super.onStartCommand(intent,flags,startId);
    }  
        
	
		
	/**
	 * Sets the field and persists the status name under the key STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Store status in preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit(); 
			}
		}
	}
	
	/**
	 * Read status from preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		return status;
	}
	
	/**
	 * Broadcast error.
	 */	
	private void broadcastError(String filename, String playlistId) {
		 Intent broadcastIntent = new Intent(); 
		 broadcastIntent.setAction(BROADCAST_ERROR); 
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		 broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		 if (filename != null)
			 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		 if (playlistId != null)
			 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			 
		 // Relies on broadcaster having been set in onCreate, which Android calls before any
		 // intent reaches the service.
		 broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so it reports progress even when called from outside the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;

	}
	
	/**
	 * Callers may use this to avoid starting work that would change loadedPlaylist while a save or
	 * expansion uses it.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only within this app's process; every broadcast in this
		// class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless saving, cancel unfinished loader work; also cancel a running expansion
		if (status != PlaylistStatus.SAVING 
				&& fileStore != null
				&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audio187368_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio187368_PlaylistManager");
	}

	/**
	 * Exposes the prefix so other classes can build matching action strings.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
