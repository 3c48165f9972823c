/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and mirrors progress in a status value persisted to
 * shared preferences, which the static helpers read back from any component. Load and expand
 * results are stored in a static shared playlist that expand and save then read, so a successful
 * LOAD (or setSharedPlaylist) must come before them. CANCEL is handled on the main thread in
 * onStartCommand and sets flags that the worker checks after each long step.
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

public class Audio187355_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current loader or saver, replaced by each load and save, so the main-thread cancel path
	 * reaches whichever is active.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays true for the life of this service instance, so any later LOAD it handles
	 * reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance and stays reachable through getSharedPlaylist
	 * after the service stops.
	 */
	private static Playlist sharedPlaylist;

	private static final String PREFS_NAME = "com.mivorio.dev571588.app662278.Audio187355.PlaylistManager";
	private static final String ACTION = PREFS_NAME + ".action.";
	private static final String BROADCAST = PREFS_NAME + ".broadcast.";
	/**
	 * Key prefix for every extra, used both on incoming request intents and on outgoing
	 * broadcasts.
	 */
	private static String extra = "com.mivorio.dev571588.app662278.PlaylistManager.extra.";
	private static final String KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Both the request actions and the broadcast actions start with this prefix.
	 */
	public static String getActionPrefix()
	{
		return PREFS_NAME + ".";
	}

	static void setSharedPlaylist(Playlist list)
	{
		sharedPlaylist = list;
	}

	public Audio187355_PlaylistManager()
	{
		super("Audio187355_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, which applies only when the age
	 * is above 0. The 24-hour default in onHandleIntent is used only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent serviceIntent = new Intent(ACTION + "LOAD", null, context, Audio187355_PlaylistManager.class);
		serviceIntent.putExtra(extra + "FILENAME", filename);
		serviceIntent.putExtra(extra + "MAX_AGE_MILLISECS", 0L);
		return serviceIntent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(Audio187355_PlaylistManager.this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy. The CANCEL intent is still passed to super, where onHandleIntent does nothing
	 * with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((ACTION + "CANCEL").equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					// Writes the loader's state directly so the isCancelled checks in
					// onHandleIntent see it.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// During SAVING the loader is left alone so destroying the service does not cancel a save
		// in progress; the expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so the new value is visible to readStatus as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(KEY_STATUS, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status with the error, so receivers can tell NOT_FOUND, ERROR_LOADING,
	 * cancellation and the other outcomes apart.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent bi = new Intent();
		bi.setAction(BROADCAST + "ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(extra + "STATUS", status.name());
		if (filename != null)
		{
			bi.putExtra(extra + "FILENAME", filename);
		}
		if (id != null)
		{
			bi.putExtra(extra + "PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING at once. Otherwise the status
	 * goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if save throws
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
		{
			return;
		}
		try
		{
			playlistStore.save(Audio187355_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent bi = new Intent();
			bi.setAction(BROADCAST + "PLAYLIST_SAVED");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra(extra + "FILENAME", filename);
			broadcastManager.sendBroadcast(bi);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
	 * cancelled or failed load sets no status, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// The time is taken before load, so time spent loading does not count toward the
				// age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(Audio187355_PlaylistManager.this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					long playlistAge = currentTime - playlistStore.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms earlier,
					// the age exceeds the limit and the result is STALE. A timestamp later than
					// now gives a negative age, which is also STALE.
					if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = playlistStore.getPlaylist(Audio187355_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException notFound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if ((ACTION + "LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(extra + "FILENAME");
			long maxAge = intent.getLongExtra(extra + "MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked first, so a playlist that finished loading before CANCEL arrived is
				// still reported as cancelled and is not stored.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist == null)
				{
					// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
					// loader failed or was cancelled.
					Intent bi = new Intent();
					bi.setAction(BROADCAST + "PLAYLIST_NOT_LOADED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(extra + "STATUS", status.name());
					bi.putExtra(extra + "FILENAME", filename);
					broadcastManager.sendBroadcast(bi);
				}
				else
				{
					if (playlist != null)
					{
						Intent bi = new Intent();
						bi.setAction(BROADCAST + "PLAYLIST_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success; receivers get it
						// through getSharedPlaylist and match it by the id sent here.
						setSharedPlaylist(playlist);
						bi.putExtra(extra + "FILENAME", filename);
						bi.putExtra(extra + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(bi);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ((ACTION + "EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// To cancel expansion sequence, simply send CANCEL action
			Playlist playlist = getSharedPlaylist();
			Playlist expanded = null;
			if (playlist != null)
			{
				String playlistId = playlist.id;
				// All four ids are needed, because getStringArray with 0 throws
				// Resources.NotFoundException, which is not caught here.
				int filesResId = intent.getIntExtra(extra + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(extra + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(extra + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(extra + "TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra(extra + "FILENAME");
				// An empty filename turns off saving. A null filename with the flag set still
				// calls savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(saveFilename)
												? false
												: intent.getBooleanExtra(extra + "SAVE_AFTER_EXPANDING",
																		false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.artist = playlist.artist;
							expander.genre = playlist.genre;
							expander.album = playlist.album;
							expander.imageUrl = playlist.imageUrl;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked even when expanded is non-null, so an expansion cancelled part way is
				// never published.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist from before expansion; the expanded
					// playlist is published below.
					AudioService.onPlaylistExpanded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null)
				{
					Intent bi = new Intent();
					bi.setAction(BROADCAST + "PLAYLIST_EXPANDED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one, so a later SAVE writes it.
					setSharedPlaylist(expanded);
					bi.putExtra(extra + "PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(bi);
				}
				// Runs after the broadcast, so the status moves from EXPANDED to SAVING, then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expanded, saveFilename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ((ACTION + "SAVE").equals(action))
		{
			// Saves whatever the shared playlist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String saveFilename = intent.getStringExtra(extra + "FILENAME");
			savePlaylist(getSharedPlaylist(), saveFilename);
		}
		else if ((ACTION + "CANCEL").equals(action))
		{
		}
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as busy both here and in isBusySaving, since an EXPAND request may finish
	 * with a save.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
