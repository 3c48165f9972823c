/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the loaded
 * playlist with tracks from string-array resources, and saving it to a file. Requests arrive as
 * intents that onHandleIntent handles one at a time, while a cancel intent is caught earlier in
 * onStartCommand so it takes effect without waiting in the queue. The current playlist lives in a
 * static field shared by the load, expand and save steps, so expand and save act on whatever a
 * load or the static setter last stored. Each step records its status in SharedPreferences and
 * reports its result through local broadcasts.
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

public class Audio187329_PlaylistManager extends IntentService {

    	/**
    	 * Static, so the playlist outlives a single service instance within the process; LOAD
    	 * stores it, EXPAND reads and replaces it, SAVE reads it, and other classes reach it
    	 * through the static getter and setter at the end.
    	 */
    	private static Playlist sharedPlaylist;
	
        /**
         * Volatile because onStartCommand and onDestroy run on the main thread while
         * onHandleIntent runs on the worker thread; loadPlaylist and savePlaylist each replace
         * this field with a new loader.
         */
        private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in memory for the broadcasts and mirrored to SharedPreferences by setStatus, so the
     * static readers can see it from another component.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    public Audio187329_PlaylistManager() {
        super("Audio187329_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();

        // Cancel is handled here on the main thread because onHandleIntent processes intents one
        // at a time, so a cancel queued there would only run after the work it means to stop. The
        // intent is still passed to the superclass and reaches onHandleIntent, where it does
        // nothing.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use while status is SAVING is not cancelled, so a save under way is left to
        // finish; the expander is cancelled in every status if it is still running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Action and broadcast names all start with this prefix; extra keys use their own prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev571588.app662278.Audio187329.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Builds a LOAD request. The max age of 0 turns off the staleness check in loadPlaylist, whose
     * test needs a positive max age; an intent without this extra gets the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio187329_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev571588.app662278.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            Playlist p = null;
            // A null or empty filename fails at once with ERROR_LOADING and never creates a
            // loader.
            if (filename != null && !"".equals(filename)) {
                p = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A cancelled loader, or an earlier cancelled expander, is reported as a cancelled
            // load, not as "not loaded".
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (p != null) {
                if (p != null) {
                    Intent b = new Intent();
                    b.setAction(BROADCAST_PLAYLIST_LOADED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so a receiver that calls
					// getSharedPlaylist on receipt sees the new playlist.
					sharedPlaylist = p;
					
                    b.putExtra(EXTRA_FILENAME, filename);
                    b.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(b);
                }
            } else {
                // Reached when loadPlaylist returned null. The status sent tells why: STALE,
                // NOT_FOUND, or ERROR_LOADING, also when the file was empty or invalid.
                Intent b = new Intent();
                b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                b.putExtra(EXTRA_STATUS, status.name());
                b.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(b);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand works on whatever LOAD or setSharedPlaylist last stored; with nothing stored
            // it fails with ERROR_EXPANDING and no playlist ID in the broadcast.
            Playlist p = sharedPlaylist;
            if (p != null) {
                String pl = p.id;
                // A missing resource-ID extra reads as 0.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set saveAfter is
                // true and savePlaylist then reports ERROR_SAVING. Example: filename "" with the
                // flag true gives false, so no save is tried.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // A cancel that arrived before this step stops it before any expander is made, so
                // the error carries only the playlist ID.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, p.id);
                    return;
                } else if (p != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(p.id, p.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(fileResId);
                            String[] titles = r.getStringArray(titleResId);
                            String[] descriptions = r.getStringArray(descriptionResId);
                            String[] trackTypes = r.getStringArray(trackTypeResId);
                            // The source fields are copied from the loaded playlist so the built
                            // result keeps the same origin.
                            expander.sourceUrl = p.sourceUrl;
                            expander.sourceType = p.sourceType;
                            expander.sourceId = p.sourceId;
                            expander.sourcePath = p.sourcePath;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after building, so a cancel during expand throws
                // away any result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, pl);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives p, the playlist read before expanding; the shared
                    // field then takes the expanded result.
                    AudioService.onPlaylistExpanded(p);
                    if (expanded != null) {
                        Intent b = new Intent();
                        b.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expanded;
                        b.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(b);
                    }
                    // Saving runs within the same worker call, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, pl);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the current shared playlist; with none stored, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist source = sharedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(source, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The new loader is stored in the field before loading so a cancel from onStartCommand or
        // onDestroy can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the file is read. A negative age, meaning timestamp is later
                // than now, counts as stale. Example: maxAge 86,400,000 and a file loaded 25 hours
                // ago gives an age of 90,000,000, which is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves playlist null and the status unchanged here;
                // onHandleIntent then reports a cancel, or a not-loaded broadcast carrying the
                // status as it stands.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long timeSinceLoading = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (timeSinceLoading < 0 || timeSinceLoading > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev571588.app662278.Audio187329.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev571588.app662278.Audio187329.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // and sends its broadcast.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here, and as saving in isSaving, so a caller sees both as
        // busy while an expand runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Takes the status from the field, so each caller sets the status first. A null filename or ID
     * is left out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) b.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(b);
    }

    private void savePlaylist(Playlist source, String filename) {
        // Inputs are checked before a loader is made, so a bad request never replaces the loader
        // field.
        if (source == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping source; onDestroy skips cancelling it while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(source);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent b = new Intent();
            b.setAction(BROADCAST_PLAYLIST_SAVED);
            b.addCategory(Intent.CATEGORY_DEFAULT);
            b.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(b);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Gives other classes in the package the static playlist; setting it lets EXPAND and SAVE run
	 * without a prior LOAD.
	 */
	static Playlist getSharedPlaylist(){return sharedPlaylist;}
	
	static void setSharedPlaylist(Playlist p){sharedPlaylist = p;}

}
