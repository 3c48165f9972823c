/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records its progress through setStatus, which
 * keeps the status in memory and also writes it to a private SharedPreferences file, so the static
 * isLoading, isExpanding and isSaving helpers can read it from any ContextWrapper. Results go out
 * as local broadcasts carrying the file name, playlist id or status. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND and SAVE work on, so a LOAD or a
 * setCurrentPlaylist call must come first. A CANCEL intent is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks and then stops the service.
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

public class Audio187367_PlaylistManager
        extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy and broadcastError, hence volatile; other
     * components read the persisted copy through readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL in onStartCommand and not cleared in this class; LOAD checks it after
     * loading, EXPAND before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Whichever expander or loader is working is kept here so onStartCommand and onDestroy on the
     * main thread can cancel it; each load, save or expand replaces the previous object.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Shared by all instances and package callers; replaced after a successful load or expand, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio187367_PlaylistManager() {
        super("Audio187367_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
     * accepted; without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.action.LOAD", null, context, Audio187367_PlaylistManager.class);
        i.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours, used only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;
                // A null or empty name fails at once with ERROR_LOADING, before any loader is
                // created.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation is checked after loading and wins over any result, so a playlist
                // that loaded just before a cancel never reaches currentPlaylist or a
                // PLAYLIST_LOADED broadcast.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist == null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why loading failed: NOT_FOUND, STALE or
                    // ERROR_LOADING from loadPlaylist, or still LOADING when the loader itself
                    // reported failure.
                    doneIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS", status.name());
                    doneIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(doneIntent);
                }
                else {         //playlist != null
                    if (playlist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only the success path replaces currentPlaylist, so a failed load keeps
                        // the previous playlist available.
                        currentPlaylist = playlist;

                        doneIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", fileName);
                        doneIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(doneIntent);
                    }
                }
            }
            else if ("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                // Expansion works only on a playlist already held in currentPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // The four resource ids must name string arrays; a missing extra becomes 0, which
                // getStringArray in expandPlaylist cannot resolve.
                int filesResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");
                // Only an empty name is ruled out here; savePlaylist repeats the null and empty
                // checks.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;
                // Checked before expanding so a cancelled run does not read resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    newPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }

                // A cancel that arrives during expandPlaylist is seen here through the expander's
                // own state.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist that was expanded, before currentPlaylist is
                // replaced by the result.
                AudioService.onPlaylistExpanded(playlist);

                if (newPlaylist != null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;

                    doneIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcaster.sendBroadcast(doneIntent);
                }

                // Saving runs after the EXPANDED broadcast, so listeners hear of the expansion
                // before any SAVED or ERROR broadcast from the save.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, fileName);
                }
            }
            else if ("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; a null playlist or name ends in
                // ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }
            else if ("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Carries the status that the caller set just before, so one ERROR action covers every failure
     * kind; file name and id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.broadcast.ERROR");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            doneIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            doneIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(doneIntent);
    }

    /**
     * Returns null on cancel, failure, staleness or an exception, and in every failure case except
     * a loader-reported cancel or failure, it sets a status saying why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age is measured from the start of this request.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return null;
                }

                final long age = now - playlistLoader.timestamp;

                // With now 10,000, a timestamp of 4,000 and a max age of 5,000, age is 6,000 and
                // the playlist is STALE; a timestamp after now gives a negative age and is stale
                // too, while a max age of 0 accepts any age.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // FRESH and the AudioService callback are reached only when the playlist passes
                // the age check.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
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
     * Builds a new playlist with the same id and name from four parallel string arrays, copying
     * artist, album, image URL and genre from the source; the source object is not changed here.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId,
                                    int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist newPlaylist = null;

        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (playlistExpander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.artist = playlist.artist;
                    playlistExpander.album = playlist.album;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    playlistExpander.genre = playlist.genre;

                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist for writing; storing it in playlistLoader lets
            // onDestroy see it, though a SAVING status keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            else {
                boolean savedOK = false;
                try {
                    playlistLoader.save(this, fileName);
                    savedOK = true;
                }
                catch (IOException e) {
                    savedOK = false;

                    e.printStackTrace();
                }

                if (savedOK) {
                    setStatus(PlaylistStatus.SAVED);
                    // send notification
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    doneIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(doneIntent);

                    return;
                }
            }
        }

        // Single failure exit for both bad input and an IOException from save; a successful save
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the value that setStatus persisted, so it works from any component without a service
     * instance; a stored name that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so the new status is on disk before the worker moves to the
     * next step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev571588.app662278.Audio187367.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The result is the preferences file name plus a dot, which is also the start of every action
     * and broadcast name used here.
     */
    public static String getPrefix() {
        return "com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any onHandleIntent, so broadcaster is set before the
        // first broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone, so destroying the service does not cancel a write
        // in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, so it works by setting the
        // volatile flags and loader and expander states that the worker checks.
        if (intent != null &&
                "com.mivorio.dev571588.app662278.Audio187367.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent is still queued by super and later reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
