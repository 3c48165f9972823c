/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a PlaylistStatus is recorded in private
 * SharedPreferences so other components can query it through the static helpers without a service
 * instance. A load reads a file through Playlist.PlaylistLoader and, when fresh enough, publishes
 * the result as the static current playlist. An expand builds on that current playlist from four
 * string-array resources, so a successful load must come first, and it may save the result.
 * Cancellation arrives through onStartCommand on the main thread, which sets volatile state that
 * the worker checks after each step.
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

// Background playlist manager (service)
public class Audio187370_PlaylistManager extends IntentService {
   
	/**
	 * Loader for the current load or save; volatile because onStartCommand and onDestroy, on the
	 * main thread, mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Last status given to setStatus, kept in memory so broadcastError and the NOT_LOADED
	 * broadcast can send its name without reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when an ACTION_CANCEL start arrives; the worker checks it before reporting a load and
	 * before starting an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it survives the service stopping between requests while the process lives;
	 * ACTION_EXPAND and ACTION_SAVE both read it.
	 */
	private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistExpander expander;
	    
    private static final String PACKAGE_NAME = "com.mivorio.dev571588.app662278.PlaylistManager";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
    
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";    
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    public static final String PREFS_NAME = "com.mivorio.dev571588.app662278.Audio187370.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";
    
    public static String getActionPrefix() 
    {
    	return "com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.";	    	
    }
    
    public Audio187370_PlaylistManager() 
	{
        super("Audio187370_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist because that check only applies to a positive limit.
     */
    static Intent newLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio187370_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;    	
    }

    // Load playlist
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) 
    {
    	// Returns a playlist only when the loader neither cancelled nor failed and the data passes
    	// the age check; every other path returns null, and a cancelled or failed loader sets no
    	// status at all.
    	Playlist loadedPlaylist = null;
        PlaylistStatus tempStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
            	// The time is taken before loading, so age is measured against the start of the
            	// request. With maxAgeMillis 86400000, a timestamp 90000000 ms before now exceeds
            	// the limit and gives STALE; a timestamp later than now gives a negative
            	// difference and is also STALE.
            	long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                	// Loading cancelled
                } else if (maxAgeMillis > 0 && ((now - loader.timestamp) < 0 || (now - loader.timestamp) > maxAgeMillis)) {
                	// Data in playlist too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                	// Loaded ok
                	loadedPlaylist = loader.getPlaylist(this);                
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist before onHandleIntent stores it as
                    // current and sends BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(loadedPlaylist);                     
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, distinct from ERROR_LOADING for
                // other I/O failures.
                tempStatus = PlaylistStatus.NOT_FOUND;
                setStatus(tempStatus);
            } catch (IOException e) {
            	e.printStackTrace();
                tempStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(tempStatus);
            } 
        }
        return loadedPlaylist;
    }
    
    /**
     * Reads the value written by setStatus and returns UNKNOWN when nothing has been stored yet;
     * only a ContextWrapper is needed, so any component can call it.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        } 
        return status;    	
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }    
    
    /**
     * Each of the status checks below reads preferences afresh, so it reflects the latest
     * committed status even while the worker is in the middle of a request.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    // Save playlist
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	// A missing playlist (such as ACTION_SAVE before any load) or a null or empty file name
    	// ends as ERROR_SAVING with an error broadcast, and no loader is created.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces the previous loader, so a cancel from onStartCommand now targets this saving
    	// loader.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader != null) {
    		try {
    			loader.save(this, fileName);
    			// SAVED is committed before the broadcast, so receivers that call getStatus see
    			// it.
    			setStatus(PlaylistStatus.SAVED);
    			Intent bcIntent = new Intent();
    			bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			bcIntent.putExtra(EXTRA_FILENAME, fileName);
    			broadcaster.sendBroadcast(bcIntent);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(fileName, null);
    		}
    	}
    }
    
	/**
	 * Updates both the field and the persisted copy; commit() writes synchronously, so the stored
	 * value is current before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}
    
    /**
     * Sends the current status name, so callers must set the failure status first; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			bcIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcIntent);
    }
    
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    // Obtained here because every broadcast in this class is sent through it, from the worker
	    // thread.
	    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
    	// A loader still running or pending is marked cancelled, but one in use while the status
    	// is SAVING is left untouched.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		// Mark a loader that is still busy as cancelled
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}	    	
		super.onDestroy();
	}
	
	/** The IntentService calls this method from the default worker thread with
	 the intent that started the service. When this method returns, IntentService
	 stops the service, as appropriate. */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		        // LOADING is committed first; if the loader then fails without being cancelled,
		        // loadPlaylist sets nothing else, so LOADING is what the NOT_LOADED broadcast
		        // carries.
		        setStatus(PlaylistStatus.LOADING);
				// Loading playlist  
			    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			    // A missing extra defaults to 86400000 ms, one day; newLoadIntent passes 0 to
			    // disable the age check instead.
			    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			    if (fileName == null || "".equals(fileName)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);    	
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Don't send notification if intent cancelled while loading playlist or if playlist being expanded
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(fileName, null);    	
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Need to make playlist available now for use in expanding it
					    	Audio187370_PlaylistManager.setCurrentPlaylist(playlist);
							bcIntent.putExtra(EXTRA_FILENAME, fileName);							
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcIntent);
						}				
					} else {
						Intent bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load produced nothing: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING for a failed loader.
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(bcIntent);						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        Playlist playlist = Audio187370_PlaylistManager.getCurrentPlaylist();		        
		        // Without a current playlist, meaning no earlier successful load, the request ends
		        // as ERROR_EXPANDING with neither file name nor id.
		        if (playlist != null) {
			        String playlistId = playlist.id;
					// All four array resource ids are required; a missing extra becomes 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
				    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty file name turns saving off whatever EXTRA_SAVE_AFTER_EXPANDING
					// says.
					if (!"".equals(saveFileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
		    	    // A cancel that arrived before expansion starts ends the request here without
		    	    // building anything.
		    	    if (cancelled) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlist.id);    	
				    	return;
		    	    } else if (null != playlist) {					
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResourceId); 
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								// copy settings from playlist to expander
							    expander.description = playlist.description;
							    expander.imageUrl = playlist.imageUrl;
							    expander.author = playlist.author;
							    expander.link = playlist.link;
								// The expander is stored in the field before expand runs, so a
								// cancel from onStartCommand can reach it during expansion.
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
		    	    // Cancellation is checked before the result, so an expander cancelled part way
		    	    // reports CANCELLED_EXPANDING even if build returned a playlist.
		    	    if (expander != null && expander.isCancelled()) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);    	
				    } else if (expanded != null) {
				        setStatus(PlaylistStatus.EXPANDED);
				        AudioService.onPlaylistExpanded(playlist);				        
				        if (expanded != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The expanded playlist replaces the current one before the broadcast,
					    	// so receivers calling getCurrentPlaylist and any later ACTION_SAVE
					    	// get the expanded version.
					    	Audio187370_PlaylistManager.setCurrentPlaylist(expanded);							
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(bcIntent);
				        }				        
				        // Saving runs after the EXPANDED broadcast and moves the status on to
				        // SAVING, then SAVED or ERROR_SAVING.
				        if (saveAfterExpanding) {
				        	savePlaylist(expanded, saveFileName);
				        }
				    } else {
				        setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);    	
				    }
				} else {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);    	
				}
			    
			} else if (ACTION_SAVE.equals(action)) {
		        // Saves whatever playlist is current, which after an expand is the expanded one.
		        setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio187370_PlaylistManager.getCurrentPlaylist();				
			    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do as starting service with this intent will cause onStartCommand to be called 
			}
		}
   }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start, before the intent is queued for the worker, so
		// a cancel takes effect while an earlier request is still being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}		    	
		    	// stopSelf() leads to onDestroy, which also cancels any busy expander; the cancel
		    	// intent still goes to super.onStartCommand, and onHandleIntent takes no action
		    	// for it.
		    	stopSelf();                    
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
