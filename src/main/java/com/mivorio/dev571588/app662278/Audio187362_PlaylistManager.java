/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by the intent action in onHandleIntent. Each step records its progress as a
 * PlaylistStatus, held in a field and also committed to private SharedPreferences, so the static
 * is* helpers can check it from any Context. The loaded or expanded playlist is kept in a static
 * field that callers read through getCurrentPlaylist, and each outcome is announced as a local
 * broadcast carrying the filename, the playlist id or the status. A CANCEL intent is caught in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and cancels the active
 * loader or expander so the worker sees it at its next check.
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

/**
 * An {@link android.app.IntentService} that loads, expands and saves the current playlist
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audio187362_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service and by callers in the package; this class replaces
	 * it only after a successful load or expansion, so a failed step leaves the previous playlist
	 * in place.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so these intents stay
	 * inside the app's own process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; holds whichever loader the latest load or save created.
     */
    private volatile Playlist.PlaylistLoader fileStore;

    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created fresh for each EXPAND; cancel() may be called on it from the main thread while
     * expand() is still running on the worker.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status, read when building broadcasts; other components read the
     * persisted copy through readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio187362_PlaylistManager() {
		super("Audio187362_PlaylistManager");
	}

	/**
	 * Common prefix of the action and broadcast names used below, e.g. the LOAD action is this
	 * prefix followed by action.LOAD.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.";
	}
	
	/**
	 * Builds a LOAD request with a maximum age of 0; loadPlaylist checks age only when it is
	 * positive, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.action.LOAD", null,
				context, Audio187362_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio187362_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev571588.app662278.Audio187362.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Updates the field and commits synchronously, so a readStatus call made right afterwards
     * returns the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev571588.app662278.Audio187362.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS tells receivers which step failed, e.g. ERROR_LOADING versus CANCELLED_EXPANDING; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not touched; otherwise a pending or running load is marked
		// CANCELLED, and a pending or running expansion is cancelled before the service goes away.
		if (this.status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 24*60*60*1000 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading because a CANCEL can arrive on the main thread while
                // loadPlaylist runs; cancellation wins even when a playlist was read.
                if (this.cancelled || (fileStore != null && fileStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status already says why nothing was loaded (STALE, NOT_FOUND, ERROR_LOADING,
                // or still LOADING) and is sent in the STATUS extra.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    // Stored before broadcasting so receivers of PLAYLIST_LOADED can fetch it with
                    // getCurrentPlaylist.
                    Audio187362_PlaylistManager.setCurrentPlaylist(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                boolean doSave = false;

                // EXPAND works on the playlist stored by an earlier load; with none, it fails at
                // once.
                final Playlist playlist = Audio187362_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
				final String playlistId = playlist.id;
				
				Playlist expandedPlaylist = null;
				// Each extra is a string-array resource id; the four arrays are read and handed to
				// the expander together.
				final int filesResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String saveFileName = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");
				// A null filename also passes this test, so doSave may be true and savePlaylist
				// then reports ERROR_SAVING.
				if (!"".equals(saveFileName)) {
					doSave = intent.getBooleanExtra(
							"com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (this.cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
				} else if (playlist != null) {
					Resources res = getResources();
					
					if (res != null) {
	                    // A new expander per request, seeded with the playlist's id and name and,
	                    // below, with its artist, image URL, album and genre.
	                    this.expander = new Playlist.PlaylistExpander(playlist.id,
	                            playlist.name);
	    				
						if (expander != null) {
						    String[] files = res.getStringArray(filesResId);
						    String[] titles = res.getStringArray(titlesResId);
	                        String[] descriptions = res.getStringArray(descriptionsResId);
	                        String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.artist = playlist.artist;
							expander.imageUrl = playlist.imageUrl;
							expander.album = playlist.album;
							expander.genre = playlist.genre;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// cancel() from the main thread can land during expand(), so the cancelled state
				// is checked before any result is used.
				if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers of PLAYLIST_EXPANDED see the
                    // expanded playlist through getCurrentPlaylist.
                    Audio187362_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				    broadcastIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				    broadcaster.sendBroadcast(broadcastIntent);

                    // Saving runs on the same worker thread after the expand broadcast, so
                    // PLAYLIST_SAVED or a save error always follows PLAYLIST_EXPANDED.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
				} else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; a null playlist or an empty or missing
                // filename is rejected by savePlaylist.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio187362_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Shared by SAVE and by EXPAND with save-after-expanding; sets SAVING again because the expand
     * path arrives with status EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Kept in fileStore so onStartCommand can mark it cancelled; onDestroy leaves it alone
        // while the status is SAVING.
        fileStore = new Playlist.PlaylistLoader(playlist);
        if (fileStore == null) {
            return;
        }

        try {
            fileStore.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file; staleness and a missing file
     * set their own status, while cancel or failure leave it as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistLoader();
        if (fileStore == null) {
            return playlist;
        }

        try {
            // Taken before load, so the time spent reading does not add to the file's age.
            long targetTime = System.currentTimeMillis();
            fileStore.load(this, filename);
            if (fileStore.isCancelled() || fileStore.isFailed()) {
                return playlist;
            }
            long loadedTime = fileStore.timestamp;
            long deltaMillis = targetTime - loadedTime;

            // Example: with a maximum of 86,400,000 and a file stamped 90,000,000 ms before
            // targetTime, delta is 90,000,000 and the file is STALE; a timestamp after targetTime
            // gives a negative delta and is STALE too.
            if (maxAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = fileStore.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can interrupt work
            // onHandleIntent is doing now; super still queues the CANCEL intent, which
            // onHandleIntent then ignores.
            if ("com.mivorio.dev571588.app662278.Audio187362.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
