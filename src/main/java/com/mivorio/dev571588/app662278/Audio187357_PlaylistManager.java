/*
 * Runs playlist loading, expansion and saving as a background IntentService, picking the job from
 * the incoming intent's action and reporting each outcome as a local broadcast. Every status
 * change is kept in the volatile field and also committed to private shared preferences under
 * "STATUS", so the static helpers such as isLoading can read it from any ContextWrapper without a
 * service instance. The static lastPlaylist links the jobs: a successful load or expand stores the
 * playlist there, and EXPAND and SAVE read it, so one of those must come first or they report an
 * error. A CANCEL intent is handled at once in onStartCommand, which sets flags that the worker
 * checks after each step.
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

public class Audio187357_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; it is written by a successful load or
     * expand and by setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;
    /**
     * In-memory copy of the status last passed to setStatus; the broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing in this
     * class resets it, so once set it affects every later intent this instance handles.
     */
    private volatile boolean cancelled = false;

    /**
     * The worker objects currently in use, kept in fields so onStartCommand and onDestroy can
     * cancel them from the main thread; loader is replaced for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager";

    /**
     * Intents sent to this service must carry one of these actions; any other action is ignored by
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    private static final String BROADCAST_BASE = "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    /**
     * Keys for the extras on both incoming intents and outgoing broadcasts; senders and receivers
     * must use these exact strings.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev571588.app662278.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio187357_PlaylistManager() {
        super("Audio187357_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent localIntent = new Intent(ACTION_LOAD, null, context, Audio187357_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        // The zero is set explicitly because, when the extra is missing, onHandleIntent falls back
        // to a one-day limit of 86400000 ms.
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return localIntent;
    }

    /**
     * Equals PREFS_NAME plus a trailing dot; the action names begin with it, but the extra keys do
     * not.
     */
    public static String getPrefix() {
        return "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.";
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here, and it also counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Only setStatus writes the key, always
     * with name(), so valueOf gets back a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast below uses this manager, which the framework sets up here before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left to finish; a load is cancelled by setting its state
        // directly, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so isLoading reports true during the whole
                // attempt.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name skips loading and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Any of the three cancel signals overrides the result, so a playlist that did
                    // load is still dropped and CANCELLED_LOADING is reported.
                    if (!cancelled && !(loader != null && loader.isCancelled())
                            && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getLastPlaylist sees the new playlist.
                                lastPlaylist = playlist;
                                intent1.putExtra(EXTRA_FILENAME, fileName);
                                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(intent1);
                            }
                        } else {
                            // Reached when nothing was cancelled but no playlist came back.
                            // EXTRA_STATUS then holds whatever loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING if the loader reported failure.
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static last playlist; if there is none it reports
                // ERROR_EXPANDING with neither a file name nor an id.
                Playlist currentPlaylist = Audio187357_PlaylistManager.getLastPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // All four ids are passed straight to Resources.getStringArray in
                    // expandPlaylist, so callers must supply valid array resources.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean autoSave = false;
                    // A null name passes this check and can turn on auto-save, but savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist;
                    // A cancel that arrived before this point skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId,
                                trackTypesResId);
                    }
                    // The expander's cancel flag is checked first, so a result built after
                    // cancellation is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist with the expanded one, so a later SAVE
                            // writes the expanded tracks.
                            lastPlaylist = playlist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        // Runs after the expanded broadcast; savePlaylist sets its own status and
                        // sends its own broadcast.
                        if (autoSave) {
                            savePlaylist(playlist, fileName);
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
                // SAVE writes whatever playlist is stored statically; a null playlist or file name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a CANCEL
     * reach the loader and expander while the worker thread is still busy with them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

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
                // Stopping the service runs onDestroy, which cancels again only work that is still
                // pending or running.
                stopSelf();
            }
        }

        // The superclass queues every intent, including CANCEL, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel from the main thread can reach it
        // mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load. With a one-day limit, a file stamped two
                // hours earlier has an age of 7200000 ms and is FRESH, while one stamped 25 hours
                // earlier is STALE.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // a non-positive max age accepts a playlist file of any age
                    long fileAge = currentTimeMillis - loader.timestamp;
                    // A negative age, meaning a timestamp later than the start time, is rejected
                    // unless the limit is non-positive.
                    if (maxAgeMillisecs <= 0
                            || (fileAge > -1 && fileAge <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale files return
                        // null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns null only if getResources returns null; otherwise it returns the built playlist.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist newPlaylist = null;
        Resources resources = this.getResources();
        if (resources != null) {
            // Stored in the field so onStartCommand and onDestroy can cancel it.
            expander =
                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
                // Copies shuffle, repeat, current index and position into the expander so the
                // expanded playlist keeps the playback state.
                expander.shuffleMode = playlist.shuffleMode;
                expander.currentIndex = playlist.currentIndex;
                expander.repeatMode = playlist.repeatMode;
                expander.currentPosition = playlist.currentPosition;
                newPlaylist =
                        expander.expand(resources.getStringArray(filesResId),
                                resources.getStringArray(titlesResId),
                                resources.getStringArray(descriptionsResId),
                                resources.getStringArray(trackTypesResId)).build();
            }
        }
        return newPlaylist;
    }

    /**
     * Only a successful save returns early. A null playlist, a null or empty name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so onDestroy, which sees SAVING, leaves this save alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(
                            BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);

    }

    /**
     * The field is updated first and the preferences second; commit writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the status set just before this call; the file name and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
