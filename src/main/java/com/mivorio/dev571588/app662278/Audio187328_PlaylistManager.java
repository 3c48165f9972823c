/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It records progress as a
 * status name in private shared preferences and reports each outcome through local broadcasts. A
 * load reads a file through Playlist.PlaylistLoader, rejects it as stale when it is too old, and
 * keeps the result in a static current playlist. Later expand and save requests work on that
 * playlist. Cancel intents are seen on the main thread in onStartCommand, so they can flag loader
 * or expander work that is already running. Static helpers let other components read the persisted
 * status.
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

public class Audio187328_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below is built from this prefix at class initialisation, so
	 * changing getActionPrefix renames all of them together.
	 */
	private final static String actionPrefix = Audio187328_PlaylistManager.getActionPrefix();
	private final static String prefsName = "com.mivorio.dev571588.app662278.Audio187328.PlaylistManager";
	public final static String actionLoadPlaylist = actionPrefix+"action.LOAD"; //$NON-NLS-1$
	public final static String actionExpandPlaylist = actionPrefix+"action.EXPAND"; 
	public final static String actionSavePlaylist = actionPrefix+"action.SAVE"; 
	public final static String actionCancel = actionPrefix+"action.CANCEL"; 
	public final static String broadcastPlaylistLoaded = actionPrefix+"broadcast.PLAYLIST_LOADED";
	public final static String broadcastPlaylistNotLoaded = actionPrefix+"broadcast.PLAYLIST_NOT_LOADED";
	public final static String broadcastPlaylistExpanded = actionPrefix+"broadcast.PLAYLIST_EXPANDED";
	public final static String broadcastPlaylistSaved = actionPrefix+"broadcast.PLAYLIST_SAVED";
	public final static String broadcastError = actionPrefix+"broadcast.ERROR";

	public final static String extraStatus = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";
	public final static String extraFileName = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME";
	public final static String extraPlaylistId = "com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID"; 
	public final static String extraFilesResId = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID"; 
	public final static String extraTitlesResId = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID"; 
	public final static String extraDescriptionsResId = "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	public final static String extraTrackTypesResId = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	public final static String extraSaveAfterExpanding = "com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String extraMaxAgeMillisecs = "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * readStatus parses the value stored under this key with valueOf, so only enum constant names
	 * may be written here, as setStatus does.
	 */
	private final static String statusKey = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives this service instance and is shared by load, expand and
	 * save requests and by setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio187328_PlaylistManager() {
		super("Audio187328_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only applies it when the
	 * limit is above zero. Without this extra, onHandleIntent falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(actionLoadPlaylist, null, context, Audio187328_PlaylistManager.class);
		i.putExtra(extraFileName, fileName);
		i.putExtra(extraMaxAgeMillisecs, 0L);
		return i;
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, the file is missing, reading throws, or
	 * the playlist is stale. Most of these cases leave a matching status. Example: with a 86400000
	 * ms limit and a timestamp 25 hours old, age is 90000000, which is over the limit, so the
	 * status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
	    if (loader != null) {
	    	try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check playlist age
					long age = now - loader.timestamp;
					// A negative age means the saved timestamp is later than now; that case is
					// treated as stale too.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(statusKey)) {
				status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() { return "com.mivorio.dev571588.app662278.Audio187328.PlaylistManager."; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; };

	/**
	 * Needs a non-null playlist and a non-empty file name. Otherwise, or when save throws
	 * IOException, it sets ERROR_SAVING and sends an error broadcast carrying the file name. On
	 * success it sends broadcastPlaylistSaved instead.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					
					Intent intent = new Intent();
					
					intent.setAction(broadcastPlaylistSaved);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(extraFileName, fileName);
					
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		
	}

	/**
	 * The status is kept in memory for broadcasts and persisted with a synchronous commit. Because
	 * of that, the static is* helpers called by other components see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(statusKey, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by the status name added here. The file name and playlist id
	 * are only attached when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());
		
		if (fileName != null) {
			intent.putExtra(extraFileName, fileName);
		}
		
		if (playlistId != null) {
			intent.putExtra(extraPlaylistId, playlistId);
		}
			
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path in this class uses this manager, so it must be created before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (this.actionCancel.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so stopping the service does not mark a save in
		// progress as cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent broadcastIntent;
			final String action = intent.getAction();
			
			if (actionLoadPlaylist.equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(extraFileName);
				long maxAgeMilliseconds = intent.getLongExtra(extraMaxAgeMillisecs, 86400000); // 24 hours

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliseconds);	
					
					// The expander checked here may be left over from an earlier expand request on
					// this instance.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						
						if (playlist != null) {
							// Broadcast the loaded playlist
							broadcastIntent = new Intent();
							
							broadcastIntent.setAction(broadcastPlaylistLoaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist get the one named in the broadcast.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(extraFileName, fileName);
							broadcastIntent.putExtra(extraPlaylistId, playlist.id);
							
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast playlist not loaded message
						broadcastIntent = new Intent();
						
						broadcastIntent.setAction(broadcastPlaylistNotLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left. It is STALE, NOT_FOUND or
						// ERROR_LOADING after those cases, and still LOADING when the loader
						// failed without throwing.
						broadcastIntent.putExtra(extraStatus, status.name());
						broadcastIntent.putExtra(extraFileName, fileName);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (actionExpandPlaylist.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				
				// Expansion starts from the current static playlist, so a load or
				// setCurrentPlaylist must come first. Otherwise the request ends in
				// ERROR_EXPANDING with an error broadcast that has no ids.
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// All four array resources are read with getStringArray, so callers must
					// supply a valid id for each one.
					int filesResId = intent.getIntExtra(extraFilesResId, 0);
					int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
					int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
					int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
					String fileName = intent.getStringExtra(extraFileName);
					// A null file name passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING after the expansion broadcast.
					boolean saveAfterExtracting = !"".equals(fileName) 
							&& intent.getBooleanExtra(extraSaveAfterExpanding, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.copyright = playlist.copyright;
								
								// Expand the tracks and get the expanded playlist
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A null expander, which happens when getResources returned null, counts as
					// not cancelled. It then ends in ERROR_EXPANDING because no expanded playlist
					// was built.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Notify the AudioService about the expanded playlist
							AudioService.onPlaylistExpanded(playlist);
							
							if (expandedPlaylist != null) {
								// Broadcast the expanded playlist
								broadcastIntent = new Intent();
								
								broadcastIntent.setAction(broadcastPlaylistExpanded);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast and before the optional save, so a later save request
								// writes the expanded version.
								currentPlaylist = expandedPlaylist;
								
								broadcastIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
								
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							if (saveAfterExtracting) {
								this.savePlaylist(expandedPlaylist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);					
				}
			} else if (actionSavePlaylist.equals(action)) {
				// SAVING is set here and again inside savePlaylist once the arguments pass its
				// check.
				setStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra(extraFileName);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, fileName);
			}
			else if (actionCancel.equals(action)) {
				// Nothing to do...
			}
		}
	}
}
