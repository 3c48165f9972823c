/*
 * Loads, expands and saves a playlist on the service's background worker thread, then reports each
 * result as a local broadcast. Requests arrive as intents whose actions are ACTION_PREFIX +
 * "PlaylistManager.action." followed by LOAD, EXPAND, SAVE or CANCEL, and onHandleIntent handles
 * them one at a time. Every step goes through setStatus, which keeps the status both in a field
 * and in SharedPreferences, so the static query methods can read it without a service instance.
 * The static currentPlaylist links the actions: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it. CANCEL is handled early in onStartCommand, which marks the active loader or expander as
 * cancelled while the worker is busy.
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
 * Implementation of loading playlist in a background thread
 */
public class Audio187354_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action names, the broadcast action names and the SharedPreferences
     * file name, so senders, receivers and getStatus all have to use the same prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev571588.app662278.Audio187354.";

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Playlist loader
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Cancellation flag
     */
    private volatile boolean cancelled;
    /**
     * Broadcaster
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates intent to load a playlist (load into Playlist only)
     *
     * @param context        reference to a context
     * @param filename       filename to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "PlaylistManager.action.LOAD", null, context,
                Audio187354_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
        // would fall back to the 86400000 ms (24 hour) default in onHandleIntent.
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist
     *
     * @param filename        name of file to load
     * @param maxAgeMillis    maximum file age but zero is don't care
     * @return loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can
        // mark this load as cancelled while it is in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before the load, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a loader timestamp two days back,
                    // age is 172800000, which is above the limit, so the result is STALE and null
                    // is returned; a timestamp in the future makes age negative and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks whether the load was cancelled.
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
        // Null when the file is stale, missing or unreadable, or when the loader was cancelled or
        // failed without throwing; in that last case the status is left unchanged.
        return playlist;
    }

    /**
     * Gets status of playlist manager service
     *
     * @param context        reference to the context
     * @return current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the status that setStatus stored, so it works from any ContextWrapper; a missing
        // key gives UNKNOWN.
        SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX + "PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {

        // Receivers can add "broadcast.PLAYLIST_LOADED" and the other suffixes to this string to
        // build the broadcast action names.
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * Sets the current playlist
     *
     * @param currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // The field is static, so a playlist set here is seen by every service instance and by
        // getCurrentPlaylist.
        Audio187354_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Constructor
     */
    public Audio187354_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio187354_PlaylistManager");
    }

    /**
     * Saves a playlist to a file
     *
     * @param playlist        to save
     * @param filename        filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a CANCEL at this point marks the save loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saveIntent = new Intent();
                saveIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(saveIntent);
                // Returning here keeps a successful save from reaching the error lines below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or after an IOException; the filename is passed on even if
        // it is null, and broadcastError leaves it out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets status
     *
     * @param status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made right after this already sees the
        // new value.
        SharedPreferences settings = getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     *
     * @param filename        filename or null
     * @param playlistId      id of playlist or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the status field as it is now, so every caller sets the
        // failure status before calling this method.
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets whether the service is expanding a playlist
     *
     * @param context    so can get status
     * @return whether expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the service is loading or expanding a playlist
     *
     * @param context        reference to the context
     * @return whether loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the service is saving or expanding a playlist
     *
     * @param context        reference to the context
     * @return whether saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lifecycle method called when this service is first created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set up here, before any intent is handled; every broadcast in this
        // class uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Lifecycle method called when this service is destroyed
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed, so a partly written
        // file is not abandoned by a cancel flag.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intent handler
     *
     * @param intent action to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "PlaylistManager.action.LOAD").equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra, files older than 24 hours count as stale;
                // createLoadIntent always sets 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A CANCEL that arrived during the load sets cancelled and marks the loader,
                    // so either check sends the request to CANCELLED_LOADING even if a playlist
                    // was read.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
                                loadIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(loadIntent);
                            }
                        } else {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            loadIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS", status.name());
                            loadIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((ACTION_PREFIX + "PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static playlist once, so the rest of the expansion works on one
                // instance even if another caller replaces it.
                Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist playlist = null;
                    String playlistId = current.id;
                    int fileId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test, so save can be true;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    // A CANCEL handled before this intent returns early, before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in a field so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descId);
                                String[] types = res.getStringArray(typesId);
                                // The expanded playlist keeps the source playlist's attributes,
                                // options, flags and settings.
                                expander.attributes = current.attributes;
                                expander.options = current.options;
                                expander.flags = current.flags;
                                expander.settings = current.settings;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation arriving through onStartCommand during expand or build is
                    // detected here, after the build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // A null result, for example when getResources returned null, leads to
                        // ERROR_EXPANDING instead.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(current);
                            if (playlist != null) {
                                Intent expansionIntent = new Intent();
                                expansionIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expansionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers that call getCurrentPlaylist get the new
                                // instance.
                                currentPlaylist = playlist;
                                expansionIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(expansionIntent);
                            }
                            if (save) {
                                // Saving runs after the EXPANDED broadcast, on the same worker
                                // thread, and sets its own SAVING, SAVED or ERROR_SAVING status.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast has neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If currentPlaylist is null, the save fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME"));
            } else if ((ACTION_PREFIX + "PlaylistManager.action.CANCEL").equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    /**
     * Called on every start command to process command
     *
     * @param intent  command intent
     * @param flags   intent flags
     * @param startId the start id
     * @return result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent may
        // still be busy with an earlier request, so a CANCEL can stop the active load or expansion
        // without waiting in the queue.
        if (intent != null &&
                (ACTION_PREFIX + "PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy once the work in progress ends.
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass and queued; onHandleIntent ignores
        // it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
