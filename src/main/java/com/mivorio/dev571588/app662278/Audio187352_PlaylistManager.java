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

/******************************************************************************
 * Name:
 * Audio187352_PlaylistManager.java
 *
 * Description:
 * Service to load, expand and save playlists in the background.
 *
 *****************************************************************************/
public class Audio187352_PlaylistManager extends IntentService {

  /******************************************************************************
   * Private constants
   *****************************************************************************/

  private static final String ACTION_LOAD = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.action.LOAD";
  /**
   * Cancel requests are acted on in onStartCommand, not in onHandleIntent, so a CANCEL can reach a
   * load or expand that is already running.
   */
  private static final String ACTION_CANCEL = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.action.SAVE";

  /**
   * Every broadcast is sent only through the local broadcast manager with category DEFAULT, so it
   * reaches only receivers inside this app's process.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys use a different prefix from the action and broadcast names, so senders and
   * receivers must use these constants rather than rebuild the strings.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * The status is kept here so other components can read it through getStatus without a reference
   * to the running service.
   */
  private static final String PREFS_NAME = "com.mivorio.dev571588.app662278.Audio187352.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";

  /******************************************************************************
   * Private members
   *****************************************************************************/

  private static Playlist currentPlaylist;              // current playlist

  /**
   * Volatile because onStartCommand and onDestroy read and write it on the main thread while
   * onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager localBroadcastManager;
  // used to send broadcasts within app only

  private volatile Playlist.PlaylistLoader loader;           // current playlist loader
  /**
   * Volatile for the same reason as status: the main thread marks these cancelled while the worker
   * thread uses them.
   */
  private volatile Playlist.PlaylistExpander expander;           // current playlist expander

  /**
   * Nothing in this class ever resets this, so once set it stays true for the rest of this service
   * instance.
   */
  volatile private boolean cancelled;  // cancelled this operation?

  /******************************************************************************
   * Method:
   * PlaylistManager
   *
   * Arguments:
   * (none)
   *
   * Return:
   * (none)
   *
   * Description:
   * Constructor
   *
   *****************************************************************************/
  public Audio187352_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio187352_PlaylistManager");
  }

  /******************************************************************************
   * Method:
   * createLoadIntent
   *
   * Arguments:
   * ctx		Context
   * filename	Filename to load the playlist from
   *
   * Return:
   * Created intent
   *
   * Description:
   * Convenience function to create an Intent to load a playlist in the background.
   *
   * When the playlist is loaded, a message is broadcast using the local broadcast manager.
   * It will have the action BROADCAST_PLAYLIST_LOADED, category DEFAULT and
   * will have these extras:
   *
   * EXTRA_FILENAME = <filename> passed in above
   * EXTRA_PLAYLIST_ID = the playlist ID
   *
   * If no playlist could be loaded, the action is BROADCAST_PLAYLIST_NOT_LOADED with
   * the extras EXTRA_STATUS and EXTRA_FILENAME. If the operation was cancelled or
   * <filename> is empty, the action is BROADCAST_ERROR.
   *
   *****************************************************************************/
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio187352_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A value of 0 turns off the age check. If this extra is missing, onHandleIntent uses a
    // one-day default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = never stale

    return intent;
  }

  /******************************************************************************
   * Method:
   * getStatus
   *
   * Arguments:
   * wrap      ContextWrapper for the app
   *
   * Return:
   * Current status of the PlaylistManager
   *
   * Description:
   * Utility to get the status of the Playlist Manager
   *
   *****************************************************************************/
  static PlaylistStatus getStatus(ContextWrapper wrap) {
    // extract current status from Shared Preferences
    PlaylistStatus current = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrap.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
      String stat = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException for any name that is not a PlaylistStatus
      // constant. setStatus is the only writer here, and it stores stat.name().
      current = PlaylistStatus.valueOf(stat);
    }
    return current;
  }

  /******************************************************************************
   * Method:
   * getPrefsName
   *
   * Arguments:
   * (none)
   *
   * Return:
   * Name prefix used by this manager
   *
   * Description:
   * Returns the SharedPreferences name used by this manager, followed by a dot
   *
   *****************************************************************************/
  static public String getPrefsName() {
    // The result is PREFS_NAME with a trailing ".".
    return PREFS_NAME + ".";
  }

  /******************************************************************************
   * Method:
   * setCurrentPlaylist
   *
   * Arguments:
   * p      Playlist to set as current
   *
   * Return:
   * (none)
   *
   * Description:
   * Set the static member pointing to the currently loaded playlist
   *
   *****************************************************************************/
  static void setCurrentPlaylist(Playlist p) {
    // The field is static, so every instance shares it and it outlives the service for as long as
    // the process lives.
    currentPlaylist = p;
  }

  /******************************************************************************
   * Method:
   * isLoadingOrExpanding
   *
   * Arguments:
   * ctx		Base context
   *
   * Return:
   * TRUE if currently loading or expanding a playlist, otherwise FALSE
   *
   * Description:
   * Use this to quickly test if the PlaylistManager is currently loading or expanding.
   *
   *****************************************************************************/
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    // check the current status to see if we're loading or expanding
    PlaylistStatus s = getStatus(ctx);
    // Reads the persisted status, so it returns the last value setStatus wrote even when no
    // service is running.
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }

  /******************************************************************************
   * Method:
   * isExpanding
   *
   * Arguments:
   * ctx		Base context
   *
   * Return:
   * TRUE if currently expanding a playlist, otherwise FALSE
   *
   * Description:
   * Use this to quickly test if the PlaylistManager is currently expanding.
   *
   *****************************************************************************/
  static boolean isExpanding(ContextWrapper ctx) {
    // check the current status to see if we're expanding
    PlaylistStatus s = getStatus(ctx);
    return s == PlaylistStatus.EXPANDING;
  }

  /******************************************************************************
   * Method:
   * isSavingOrExpanding
   *
   * Arguments:
   * ctx		Base context
   *
   * Return:
   * TRUE if currently saving or expanding a playlist, otherwise FALSE
   *
   * Description:
   * Use this to quickly test if the PlaylistManager is currently saving or expanding.
   *
   *****************************************************************************/
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    // check the current status to see if we're saving or expanding
    PlaylistStatus s = getStatus(ctx);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }

  /******************************************************************************
   * Method:
   * loadPlaylist
   *
   * Arguments:
   * filename	Filename to load the playlist from
   * maxAge		How old (in milliseconds) the playlist may be before it is
   * 				considered "stale". 0 means never stale
   *
   * Return:
   * Loaded playlist, or <null> if none loaded
   *
   * Description:
   * Load a playlist from the given file and create a Playlist object.
   *
   *****************************************************************************/
  private Playlist loadPlaylist(String filename, long maxAge) {
    // load the playlist
    Playlist p = null;

    // This is a member so that onStartCommand and onDestroy on the main thread can mark it
    // CANCELLED.
    loader = new Playlist.PlaylistLoader(); // NOTE: we use a member instead of a local variable in case we need access from another thread
    if (loader == null) {
      return p;
    }

    try {
      // Taken before load(), so the time spent loading does not count toward the playlist's age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);

      // Returns null without changing the status, which is still LOADING. onHandleIntent then
      // chooses between CANCELLED_LOADING and NOT_LOADED.
      if (loader.isCancelled() || loader.isFailed()) {
        return p;
      }

      // compare timestamps (milliseconds)
      long age = now - loader.timestamp;
      // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives age 90,000,000 >
      // maxAge, so the result is STALE and null. A timestamp after now makes age negative and is
      // also STALE.
      if (maxAge > 0 && (age < 0 || age > maxAge)) {
        // current timestamp earlier than last time, or
        // it's too old. Treat as STALE.
        setStatus(PlaylistStatus.STALE);
        return p;
      }

      p = loader.getPlaylist(this);

      setStatus(PlaylistStatus.FRESH);

      // AudioService is told before onHandleIntent sets currentPlaylist and sends the LOADED
      // broadcast.
      AudioService.onPlaylistLoaded(p);
    }
    catch (FileNotFoundException e) {
      // This catch must stay before the IOException catch, because Java rejects a subclass catch
      // that follows its superclass.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return p;
  }

  /******************************************************************************
   * Method:
   * savePlaylist
   *
   * Arguments:
   * p		Playlist to save
   * fname	Name of file to save playlist to
   *
   * Return:
   * (none)
   *
   * Description:
   * Save a playlist to a file
   *
   *****************************************************************************/
  private void savePlaylist(Playlist p, String fname) {
    // With no playlist, no file is touched and the result is ERROR_SAVING plus an ERROR broadcast.
    if (p == null) {
      // no playlist to save
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fname, null);
      return;
    }

    // save the playlist to the file
    if (fname != null && !"".equals(fname)) {
      // While the status is SAVING, onDestroy leaves the loader running.
      setStatus(PlaylistStatus.SAVING);
      boolean saved = false;
      // This replaces any loader left over from an earlier load, so a later cancel acts on the
      // save loader.
      loader = new Playlist.PlaylistLoader(p); // NOTE: we use a member instead of a local variable in case we need access from another thread
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, fname);
        saved = true;
        setStatus(PlaylistStatus.SAVED);
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      // Only a successful save returns early. A null or empty fname, or an IOException, falls
      // through to ERROR_SAVING.
      if (saved) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fname);
        localBroadcastManager.sendBroadcast(intent);

        return;
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fname, null);
  }

  /******************************************************************************
   * Method:
   * setStatus
   *
   * Arguments:
   * stat        New status
   *
   * Return:
   * (none)
   *
   * Description:
   * Set the status of playlist manager operations.
   * Note that this saves the status in Shared Preferences.
   *
   *****************************************************************************/
  private void setStatus(PlaylistStatus stat) {
    // The field is set first because broadcastError reads it rather than taking a parameter.
    status = stat;
    // save current status in Shared Preferences
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // set the status
        editor.putString(PREFS_KEY_STATUS, stat.name());
        // commit writes synchronously on the worker thread and returns only after the status is
        // persisted.
        editor.commit();
      }
    }
  }

  /******************************************************************************
   * Method:
   * getCurrentPlaylist
   *
   * Arguments:
   * (none)
   *
   * Return:
   * Static member pointing to the currently loaded playlist
   *
   * Description:
   * Returns the current static member pointing to the currently loaded playlist
   *
   *****************************************************************************/
  static public Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /******************************************************************************
   * Method:
   * broadcastError
   *
   * Arguments:
   * filename        name of save/load file (can be null)
   * playlistId      ID of the playlist (can be null)
   *
   * Return:
   * (none)
   *
   * Description:
   * Broadcast an error message for the current status
   *
   *****************************************************************************/
  private void broadcastError(String filename, String playlistId) {
    // broadcast failure to listeners
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers must call setStatus before this so the broadcast carries the right status.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  // **** lifespan methods ****

  /******************************************************************************
   * Method:
   * onCreate
   *
   * Arguments:
   * (none)
   *
   * Return:
   * (none)
   *
   * Description:
   * Override of Service's onCreate method
   *
   *****************************************************************************/
  @Override
  public void onCreate() {
    // localBroadcastManager is set here, before any onHandleIntent call, because every broadcast
    // path uses it.
    super.onCreate();

    // get local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /******************************************************************************
   * Method:
   * onStartCommand
   *
   * Arguments:
   * intent      Intent
   * flags		Flags
   * startId		ID for this request
   *
   * Return:
   * Result of the IntentService's onStartCommand
   *
   * Description:
   * Override of Service's onStartCommand method
   *
   *****************************************************************************/
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // process any action sent in the intent
    if (intent != null) {
      final String action = intent.getAction();
      // onHandleIntent handles intents one at a time, so it would see a CANCEL only after the
      // running job ends. The flags are set here instead, immediately on the main thread.
      if (ACTION_CANCEL.equals(action)) {
        // cancel!
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels any running or pending loader and expander
        // again, except the loader while SAVING.
        stopSelf();
      }
    }

    // The CANCEL intent is still handed to super, so it gets queued and later ignored by
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  /******************************************************************************
   * Method:
   * onHandleIntent
   *
   * Arguments:
   * intent      Intent
   *
   * Return:
   * (none)
   *
   * Description:
   * Override of IntentService's onHandleIntent method
   *
   *****************************************************************************/
  @Override
  protected void onHandleIntent(Intent intent) {
    // All actions run one at a time on a single worker thread, so a load, an expand and a save
    // never overlap within this service.
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day. It applies only when the extra is
        // absent.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

        if (filename != null && !"".equals(filename)) {
          Playlist p = loadPlaylist(filename, maxAge);

          // Any cancel signal wins even when p was loaded. The loaded playlist is then dropped and
          // currentPlaylist is left unchanged.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (p != null) {
              if (p != null) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast so receivers that call getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = p;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else {
              // broadcast failure to listeners
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING or
              // LOADING.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);

              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          // A null or empty filename is reported as ERROR_LOADING without any attempt to load.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        //
        // Note: intent must contain the following extras:
        //
        // Integer containing res ID of string array of filenames
        // EXTRA_FILES_RES_ID
        //
        // Integer containing res ID of string array of titles
        // EXTRA_TITLES_RES_ID
        //
        // Integer containing res ID of string array of descriptions
        // EXTRA_DESCRIPTIONS_RES_ID
        //
        // Integer containing res ID of string array of track types
        // EXTRA_TRACK_TYPES_RES_ID
        //
        // String containing the filename to save the playlist to
        // EXTRA_FILENAME
        //
        // Boolean indicating whether to save the playlist after expanding
        // EXTRA_SAVE_AFTER_EXPANDING

        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null) {
          Playlist p = null;

          // The id is captured here so the error broadcasts below can name the playlist.
          final String currentPlaylistId = currentPlaylist.id;

          // All four IDs are required. With the 0 default, getStringArray throws
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename does not, and savePlaylist then
          // reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else {
            // expand the current playlist
            if (currentPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                // The expander takes its id and title from the current playlist, and the remaining
                // metadata is copied below.
                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                if (expander != null) {
                  String[] filenames = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);

                  // configure expander
                  expander.author = currentPlaylist.author;
                  expander.description = currentPlaylist.description;
                  expander.imageUrl = currentPlaylist.imageUrl;
                  expander.updated = currentPlaylist.updated;

                  // expand the playlist and build a playlist object
                  p = expander.expand(filenames, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // Checked after expand() returns, so a cancel that arrives during expansion is reported
          // here.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
          else {
            if (p != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // This receives the local currentPlaylist, which holds the playlist as it was before
              // expansion, not p.
              AudioService.onPlaylistExpanded(currentPlaylist);

              if (p != null) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The class-qualified name is needed because the local currentPlaylist shadows the
                // static field.
                Audio187352_PlaylistManager.currentPlaylist = p;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }

              if (saveAfterExpanding) {
                // The save runs after the EXPANDED broadcast and moves the status on to SAVING,
                // then SAVED or ERROR_SAVING.
                savePlaylist(p, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, currentPlaylistId);
            }
          }
        }
        else {
          // No playlist has been loaded or set yet, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        //
        // Note: intent must contain the following extras:
        //
        // String containing filename
        // EXTRA_FILENAME

        setStatus(PlaylistStatus.SAVING);

        // extract extras from intent
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /******************************************************************************
   * Method:
   * onDestroy
   *
   * Arguments:
   * (none)
   *
   * Return:
   * (none)
   *
   * Description:
   * Override of Service's onDestroy method.
   *
   *****************************************************************************/
  @Override
  public void onDestroy() {

    // cancel any active loader/expander
    // NOTE: the loader is not cancelled while SAVING
    if (status != PlaylistStatus.SAVING) {
      // While SAVING, the loader is skipped so the save can finish. Otherwise only a running or
      // pending loader is cancelled.
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status is.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

}
