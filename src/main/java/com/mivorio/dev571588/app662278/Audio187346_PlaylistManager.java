/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast that carries a status name, filename or playlist
 * id. The last loaded or expanded playlist is kept in the static currentPlaylist, so an expand or
 * save request works on whatever an earlier load, expand or setCurrentPlaylist call left there.
 * Each request records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, which lets static helpers such as readStatus answer while the service is not
 * running. A cancel intent is caught in onStartCommand on the main thread, where it flags the
 * active loader and expander and stops the service, while onHandleIntent checks those flags after
 * each long step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio187346_PlaylistManager extends IntentService {
       
    // Constants

	/** Parameters **/
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME";	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";
	
	/** Actions done by the service **/
	public static final String ACTION_LOAD = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.action.CANCEL";

	/** Information broadcast by the service **/
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.ERROR";
	
	/** Internal keys for storing stuff **/
	private static final String PREFERENCES_NAME = "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	// Variables
	private static Playlist currentPlaylist = null;	
	private LocalBroadcastManager broadCastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Static helper method for creating an intent for loading a playlist.
	 * @param context The calling context.
	 * @param filename The playlist's filename.
	 * @return The Intent Object.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		// Explicit intent aimed at this service, so only this class receives ACTION_LOAD from it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio187346_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 replaces the one-day default that onHandleIntent would otherwise apply, so a
		// playlist loaded through this helper is never rejected as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 == no maximum age.
		return intent;
	}
	
	/**
	 * Reads the status preference for the PlaylistManager and returns the current status.
	 * @param context The context to get the SharedPreferences (and PlaylistStatus enum) from.
	 * @return The current status, or PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final SharedPreferences preferences = context.getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			// Only updateStatus writes this key, and it always stores an enum name, so valueOf
			// maps it back; a string that names no constant would make valueOf throw
			// IllegalArgumentException.
			String statusValue = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()); 
			return PlaylistStatus.valueOf(statusValue);				
		}
		return PlaylistStatus.UNKNOWN;
	}
	/**
	 * Matches the start of every ACTION_ constant, but not of the EXTRA_ keys, which lack the
	 * Audio187346 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev571588.app662278.Audio187346.PlaylistManager" + '.';
	}
	/**
	 * Plain static assignment with no locking; the next ACTION_EXPAND or ACTION_SAVE reads
	 * whatever playlist was set here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio187346_PlaylistManager.currentPlaylist = playlist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * These checks read SharedPreferences, not the instance field, so they report the last
	 * recorded status even after the service has been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus curStatus = readStatus(context);
		return (curStatus == PlaylistStatus.LOADING || 
				curStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus curStatus = readStatus(context);
		return (curStatus == PlaylistStatus.SAVING || 
				curStatus == PlaylistStatus.EXPANDING);
	}
    static Playlist getCurrentPlaylist() {
    	return Audio187346_PlaylistManager.currentPlaylist;
    }
    
	/**
	 * IntentService needs a no-argument constructor; the name is used for its worker thread.
	 */
	public Audio187346_PlaylistManager() {
        super("Audio187346_PlaylistManager");
    }

    // Methods
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set before any intent is handled, since every broadcast in this class goes through it.
		broadCastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		
		// Ask playlist loader to cancel
		if (status != PlaylistStatus.SAVING	&& playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// During a save, playlistLoader holds the saving loader, so the status test keeps
			// onDestroy from marking it CANCELLED; a pending or running load is cancelled by
			// setting its state directly.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Ask playlist expander to cancel
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
	    super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Handle Load a Playlist
            	
            	// Recorded first so isLoadingOrExpanding reports true for the whole load,
            	// including the early error exit below.
            	updateStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is missing the limit is one day: 24*60*60*1000 = 86,400,000 ms.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            	// broadcastError omits the filename extra when it is null, so the error broadcast
            	// then carries only the status.
            	if (filename == null || "".equals(filename)) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	
            	// Checked after loading ends, so a cancel that arrives mid-load discards even a
            	// successfully loaded playlist and leaves currentPlaylist unchanged.
            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            			(playlistExpander != null && playlistExpander.isCancelled()) ) {
            		updateStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// EXTRA_STATUS carries whatever loadPlaylist recorded: STALE, NOT_FOUND or
            	// ERROR_LOADING, or still LOADING when the loader reported failure without
            	// throwing.
            	if (playlist == null) {
                    // Broadcast a "not loaded" Intent.
                    Intent notLoadedBroadcastIntent = new Intent();
                    notLoadedBroadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadCastManager.sendBroadcast(notLoadedBroadcastIntent);
            	}
            	else {
            		// Send the loaded playlist
            		break_loaded : {
            			if (playlist == null) {
            				break break_loaded;
            			}
            			// Broadcast a "loaded" Intent.
                        final Intent loadedBroadcastIntent = new Intent();
                        loadedBroadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending because the broadcast carries only the id;
                        // receivers fetch the object through getCurrentPlaylist.
                        Audio187346_PlaylistManager.currentPlaylist = playlist;                		
                        loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadCastManager.sendBroadcast(loadedBroadcastIntent);
            		}
            	}
            	return;
            }
            else if (ACTION_EXPAND.equals(action)) { // Handle Expand a Playlist
            	
            	updateStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion needs a playlist already in memory; without a prior load or
            	// setCurrentPlaylist this request ends with ERROR_EXPANDING.
            	final Playlist inputPlaylist = Audio187346_PlaylistManager.currentPlaylist;
            	if (inputPlaylist == null) {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// Captured now so the cancel and error broadcasts below can name the playlist.
            	final String id = inputPlaylist.id;
            	
            	// Callers must supply all four ids; the default 0 names no resource, and
            	// getStringArray throws Resources.NotFoundException for it.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	final String curFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this test; savePlaylist then rejects it with
            	// ERROR_SAVING.
            	final boolean saveAfterExpanding = (!"".equals(curFilename) && 
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));            	
            	
            	// Expand the playlist
            	Playlist expandedPlaylist = null;
           		break_expand : {
           			// This handles a cancel that arrived before this intent was processed. In that
           			// case the request ends here.
           			if (cancelled) {
           				updateStatus(PlaylistStatus.CANCELLED_EXPANDING); 
           	            broadcastError(null, inputPlaylist.id);
           	            return;
           			}
            		if (inputPlaylist == null) {
            			break break_expand;
            		}         			
         			final Resources res = getResources();
         			if (res == null) {
         				break break_expand;
         			}
         			// Stored in the field before expand runs so onStartCommand and onDestroy, on
         			// the main thread, can call cancel on it while the worker thread is still
         			// expanding.
         			playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
         			if (playlistExpander == null) {
         				break break_expand;
         			}
         			final String[] files = res.getStringArray(filesResId);
         			final String[] titles =  res.getStringArray(titlesResId);
         			final String[] descriptions =  res.getStringArray(descriptionsResId);
         			final String[] trackTypes =  res.getStringArray(trackTypesResId);

         			// Only the track data comes from the resource arrays; the descriptive fields
         			// are copied over from the loaded playlist.
         			playlistExpander.description = inputPlaylist.description;
         			playlistExpander.imageUrl = inputPlaylist.imageUrl;
         			playlistExpander.author = inputPlaylist.author;
         			playlistExpander.link = inputPlaylist.link;
         			
         			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();         			
            	}
           		
            	// A cancel during expand discards the result, so currentPlaylist stays the
            	// unexpanded playlist.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING); 
       	            broadcastError(null, id);
       	            return;
            	}
            	if (expandedPlaylist != null) {
            		updateStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the input playlist, before the broadcast step replaces
            		// currentPlaylist with the expanded copy.
            		AudioService.onPlaylistExpanded(inputPlaylist);            		
            		break_expanded : {
            			// Send the expanded playlist
            			if (expandedPlaylist == null) {
            				break break_expanded;
            			}
            			// Broadcast an "expanded" Intent.
                        final Intent expandedBroadcastIntent = new Intent();
                        expandedBroadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending so receivers that look up the id get the
                        // expanded playlist.
                        Audio187346_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadCastManager.sendBroadcast(expandedBroadcastIntent);
            		}
            		// savePlaylist records SAVING and then SAVED or ERROR_SAVING, so after a save
            		// the stored status no longer reads EXPANDED.
            		if (saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, curFilename);
            		}
            	}
            	else {
              		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, id);
            	}            	
            	return;         
            }
            else if (ACTION_SAVE.equals(action)) { // Handle Save a Playlist
            	updateStatus(PlaylistStatus.SAVING);
            	
            	final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// With no current playlist or no filename, savePlaylist records ERROR_SAVING and
            	// broadcasts an error.
            	savePlaylist(Audio187346_PlaylistManager.currentPlaylist, newFilename);
            	return;
            }
            else if (ACTION_CANCEL.equals(action)) { // Handle cancelled
            	// Intent is handled in onStartCommand. No need to do anything here. 
            	return;
            }
        }
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
	        final String action = intent.getAction();
	        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
	        // takes effect while an earlier request is still running on the worker thread instead
	        // of waiting in its queue.
	        if (ACTION_CANCEL.equals(action)) { // Action was to Cancel	
	        	cancelled = true;
				// Ask playlist loader to cancel
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Ask playlist expander to cancel
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super below and queued, where
				// onHandleIntent treats it as a no-op.
				stopSelf();
	        }
		}		
		// The superclass queues the intent for the worker thread and supplies the restart mode.
		return super.onStartCommand(intent, flags, startId);
	}	
	private Playlist loadPlaylist (String filename, long maxAgeMilliSecs) {
		Playlist retVal = null;
    	// Kept in the field rather than a local so a cancel can reach the loader during load.
    	this.playlistLoader = new Playlist.PlaylistLoader ();
    	final PlaylistStatus status2;
    	if (playlistLoader != null) {
	    	try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the file's age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load (this, filename);
				// Returns null without changing the status; onHandleIntent then reports the cancel
				// or the not-loaded result.
				if (playlistLoader.isCancelled () || playlistLoader.isFailed()) {
					return retVal;
				}
				final long fileAgeMilliSecs = currentTimeMillisecs - playlistLoader.timestamp;
				// Example: with a limit of 86,400,000 ms and a file written 90,000,000 ms ago, the
				// age exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
					updateStatus(PlaylistStatus.STALE);
					return retVal;
				}
				retVal = playlistLoader.getPlaylist (this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(retVal);
				
				return retVal;
			} catch (FileNotFoundException e) {
				status2 = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {			
				e.printStackTrace();
				status2 = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(status2);
    	}
		return retVal;
	}
	private void savePlaylist (Playlist playlist, String newFilename) {
		if (playlist == null || newFilename == null || "".equals(newFilename)) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(newFilename, null);
    		return;
    	}
		
		// Setting SAVING before the loader field is replaced means onDestroy's status test already
		// excludes this loader from cancellation.
		updateStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist in memory; save writes it to newFilename and throws
		// IOException on failure.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, newFilename);
        	
	        updateStatus(PlaylistStatus.SAVED);
	        // Broadcast an "saved" Intent.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
            broadCastManager.sendBroadcast(broadcastIntent);
            return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(newFilename, null);
	}
	
	/**
	 * Update the status of the PlaylistManager. The new status is saved in preferences, in case
	 * the service isn't running at the moment.
	 * @param status2 The updated service status.
	 */
	private void updateStatus(PlaylistStatus status2) {
		// The field is updated first because broadcastError reads status.name() for its STATUS
		// extra.
		this.status = status2;
		
		// Save the status in preferences in case no one is listening
		final SharedPreferences preferences = getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}
	/**
	 * The STATUS extra is always sent; the filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error Intent.
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(ACTION_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadCastManager.sendBroadcast(errorBroadcastIntent);
		return;
	}
}
