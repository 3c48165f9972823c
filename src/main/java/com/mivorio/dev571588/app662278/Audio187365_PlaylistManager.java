/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work from the intent action. Each step records a status both in a field and in
 * private SharedPreferences, so the static helpers can query progress from any context. Outcomes
 * go out as local broadcasts carrying filename, playlist id or status extras. A successful load or
 * expand replaces the static loadedPlaylist, which later EXPAND and SAVE requests work on, so a
 * load must come first. A CANCEL intent is caught in onStartCommand on the main thread, where it
 * flags the running loader or expander.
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

public class Audio187365_PlaylistManager extends IntentService {
    
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; successful loads and expands and
     * setLoadedPlaylist set it, and EXPAND and SAVE read it.
     */
    static private Playlist loadedPlaylist;
    
    /**
     * A CANCEL intent sets this on the main thread, and the worker checks it after loading and
     * before expanding; nothing in this class resets it.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio187365_PlaylistManager() {
        super("Audio187365_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent addressed to this service. The max age of 0 turns off the staleness
     * check in loadPlaylist, because that check only applies when the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null, context,
                Audio187365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, the data is
     * stale, or reading threw. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, except on
     * cancel or failure, where it stays as the caller left it. Stale example: with maxAgeMillis
     * 86400000 and a timestamp 90000000 ms before now, the age exceeds the limit and null is
     * returned; a negative age, meaning a timestamp after now, also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the age is measured from when the load started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed())
                    return result;
                
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
    
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * still see the last written state; with nothing stored it returns UNKNOWN. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * it to match.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio187365_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * error starts true and is cleared only after save() returns. A null playlist, a null or empty
     * filename, or an IOException therefore all end in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !(filename.equals(""))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
    
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so when this returns, getStatus sees the new value from any
     * thread; the field is set first for code in this instance.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling this; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, so they reflect only the last value written by
     * setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast goes through it;
        // IntentService calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled, so a save in progress
        // continues; an expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is recorded before validation so queries see progress at once; a missing
                // or empty filename overwrites it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
        
                final String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
        
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a result: a playlist that did load is still dropped as
                // CANCELLED_LOADING if any cancel flag was raised meanwhile.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {                
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        resultIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else {
                    // Reached on stale, missing, failed or cancelled-loader results; the STATUS
                    // extra carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS", status.name());
                    resultIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpand = false;
                // Expansion works on the static playlist from an earlier load; with none, it
                // reports ERROR_EXPANDING with no filename or id.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is absent; all four arrays are
                    // passed together to the expander.
                    int textsResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int libraryTextTypesResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test, so with the flag set, savePlaylist
                    // receives null and reports ERROR_SAVING.
                    saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The id, name, description, image URL, author and link are copied
                            // from the loaded playlist onto the expander before expand() builds
                            // the new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(res.getStringArray(textsResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(libraryTextTypesResId)).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while expand() runs; in
                    // that case its result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
    
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so receivers calling getLoadedPlaylist see it.
                            loadedPlaylist = expandedPlaylist;
                            resultIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
    
                        // Saving happens after the EXPANDED broadcast, moving status to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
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
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself and treats a null loaded playlist as an
                // error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is busy rather than after it.
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel checks; the CANCEL intent
                // is still passed to super and later ignored by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
