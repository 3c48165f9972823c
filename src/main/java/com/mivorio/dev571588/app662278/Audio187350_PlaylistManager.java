/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time on
 * the worker thread of an IntentService. Callers start it with action intents, and
 * createLoadIntent builds a load request. onHandleIntent dispatches on the action, drives a
 * Playlist.PlaylistLoader or Playlist.PlaylistExpander, stores the result in the static
 * currentPlaylist and reports outcomes as local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through readStatus and its helpers without binding to the service. Cancel requests are caught in
 * onStartCommand on the main thread and signal the running worker through volatile fields.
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

public class Audio187350_PlaylistManager extends IntentService
{
    /**
     * Request actions; these and the broadcast actions below all begin with the string returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions; PLAYLIST_NOT_LOADED and ERROR carry EXTRA_STATUS so a receiver can
     * tell which outcome occurred.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences file holding the last status under PREFS_STATUS_KEY, written by updateStatus and
     * read by readStatus.
     */
    private static final String PREFS = "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; expansion reads it as input, and both load and expand replace it on
     * success.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and these fields are how each side sees the other's progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by onStartCommand; the load and expand paths check it.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    public Audio187350_PlaylistManager()
    {
        super("Audio187350_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(Audio187350_PlaylistManager.ACTION_LOAD, null, context, Audio187350_PlaylistManager.class);
        intent.putExtra(Audio187350_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAge > 0, so whatever is on disk is accepted however old it is.
        intent.putExtra(Audio187350_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Stays UNKNOWN when nothing has been written yet, for example before the service has ever
        // run.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Common prefix of every ACTION_ constant above, for callers that match these actions.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Keeps broadcasts inside the app; every send below goes through this instance, and
        // onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Only stop the loader if the status is not saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null)
        {
            // A save also uses playlistLoader (see savePlaylist), so skipping cancellation while
            // SAVING lets a save in progress finish writing.
            if (playlistLoader.isPending() || playlistLoader.isRunning())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null)
        {
            // Unlike the loader, the expander is cancelled whatever the status.
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 86,400,000 ms, which is 24 hours;
                // createLoadIntent passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals (the service flag, the loader's state or the
                    // expander's state) turns a finished load into CANCELLED_LOADING plus an error
                    // broadcast, even if a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist == null)
                        {
                            // The status sent here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so a receiver that
                                // calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist already held; with none loaded it fails at
                // once with ERROR_EXPANDING and no id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null)
                {
                    String originalPlaylistId = originalPlaylist.id;
                    // Resource ids of four string arrays read from the app's resources; 0 is used
                    // when an extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename forces saveAfterExpanding to false, whatever the extra
                    // says.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while it is expanding.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander gets the original's id and name through its
                                // constructor and these fields by copy; only the track data comes
                                // from the arrays.
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.link = originalPlaylist.link;
                                playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a built result: a cancelled expander
                    // reports CANCELLED_EXPANDING even when playlist is non-null.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, before currentPlaylist is
                        // replaced by the expanded one just below.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; with nothing loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still running on the worker; the cancel intent is still passed to super,
     * and onHandleIntent does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistLoader != null)
                {
                    // The loader is cancelled by writing its state directly, while the expander
                    // has its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // After stopping, onDestroy applies its cancellation checks again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads filename through a new PlaylistLoader, kept in the field so it can be cancelled, and
     * returns a playlist only when the load was not cancelled, did not fail and is not stale; a
     * cancelled or failed load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // now is read before load, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // Example: with now 1,000,000 and timestamp 900,000 the age is 100,000; a
                    // maxAge of 50,000 makes it STALE and one of 200,000 makes it FRESH. A
                    // negative age, from a timestamp later than now, also counts as stale.
                    long expiry = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (expiry < 0 || expiry > maxAge))
                    {
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, separate from other read errors.
                updateStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Writes playlist to filename through a new PlaylistLoader wrapping it, then broadcasts
     * PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException each end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);

            // Replacing playlistLoader while the status is SAVING is what makes onDestroy leave
            // this save running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    error = false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error)
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status name, so each caller sets the status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so a readStatus
     * call made right afterwards sees the new value.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

}
