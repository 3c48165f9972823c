/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle, repeat
 * and a seek bar, and drives a separately running AudioService that does the playing. onStart
 * binds the audio service and an AudioCacheService and registers local broadcast receivers, and
 * onStop undoes all of it, so service callbacks and broadcasts only reach this screen while it is
 * started. The playlist either comes straight from resource arrays or is loaded or expanded by
 * Audio187350_PlaylistManager, which answers with broadcasts and hands the list over through a
 * static field. The playlist field is shared with the list adapter and, when both hold the same
 * list, with the service. A long press on a row opens a context menu for track info, system
 * sounds, sharing and caching, with track info fetched asynchronously behind a progress dialog.
 */
package com.mivorio.dev571588.app662278;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; the adapter is created with this instance in updateAdapter.
 */
public class Audio187350 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set only from onToolbarSwatchReady, where it becomes the background of the music controls
	 * bar.
	 */
	private int toolbarColor;
	
    /**
     * Follows the audio service's playback broadcasts. onStart registers it through
     * LocalBroadcastManager for the state, position, now-playing text, track and error actions,
     * and onStop unregisters it, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service broadcasts about whatever playlist it holds, so while it plays another
            // list every broadcast is dropped and this screen's controls stay idle.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the state extra is absent.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is starting: the pause button shows, the seek bar and elapsed
                    // time go back to 0:00, and blinking stops so the time label stays visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // The elapsed time label blinks while paused; any other state stops the
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // The title is blanked only when it does not already read as the no-track
                    // text, so that text survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service and
                        // starts the one-second progress polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the row that shows the playing state
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // refreshPlaybackUi takes from the service's getDuration.
                    int seekTo = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A non-empty text is
                // blanked while the service is stopped, unless the title already shows the
                // no-track text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED is received but changes
                // nothing here. A missing message leaves the title as it is.
                String error = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Audio187350_PlaylistManager. The list itself never travels in the
     * intent: it is read from the manager's static getCurrentPlaylist, which expandPlaylist and
     * savePlaylist also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;
                Playlist.ShuffleMode order;
                Playlist.RepeatMode repeatMode;
                boolean connected;

                AudioService service = audioService;
                // Worked out before the playlist field is replaced: true when the service holds no
                // list or holds the one this screen showed until now. Only then is the service
                // handed the new list, so a service busy with another playlist keeps it.
                connected = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
                // The stored repeat and shuffle modes override whatever the loaded list carries,
                // so the user's last choice wins over the saved file.
                repeatMode = getRepeatModePref();
                order = getShuffleModePref();

                newPlaylist = Audio187350_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    // applyPlaylist may carry the service's current track and player state over
                    // into the new list before the rows are rebuilt.
                    applyPlaylist(playlist);
                    updateAdapter();
                    refreshIndicators();
                    // The loaded list, now carrying the preference modes, is written back through
                    // the manager's SAVE action.
                    savePlaylist();

                    if (connected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    AudioService service2 = audioService;
                    // After a reload the screen has just redrawn its controls, so a service paused
                    // on this playlist needs the blinking restarted.
                    if (service2 != null && isPlayingThisPlaylist() && service2.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list the manager is asked to expand the resource arrays
                // again; it answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except that nothing is saved here
                // (expandPlaylist asks the manager to save after expanding) and the playback
                // controls are not refreshed.
                Playlist newPlaylist;
                Playlist.ShuffleMode order;
                Playlist.RepeatMode repeatMode;
                boolean connected;

                AudioService service = audioService;
                connected = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatModePref();
                order = getShuffleModePref();

                newPlaylist = Audio187350_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    applyPlaylist(playlist);
                    updateAdapter();
                    refreshIndicators();

                    if (connected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list arrived, so the refresh spinner never stays on after
                // an expansion ends.
                stopRefreshIcon();
            } else if ("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws for a status name that is not a PlaylistStatus constant.
                    // Of the error statuses only ERROR_EXPANDING has an effect, stopping the
                    // refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records for every row into step with the files on disk and with what the
     * service is playing, on a background thread. The activity field must be set before execute,
     * as cacheConnection does. It returns a Boolean that tells onPostExecute whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio187350 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            boolean fileAvailable;
            boolean cacheAvailable;
            boolean allowAutoDownload;
            // The list is read once, so a playlist swapped in while the task runs does not affect
            // this pass.
            Playlist list = activity.playlist;

            if (list != null && activity.audioCacheService != null) {
                cacheAvailable = CacheSettings.isCacheEnabled();

                allowAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, current is AudioItem.empty(), so no row
                    // of this list counts as playing.
                    boolean connected = list.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = connected ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = list.size();

                    // The loop checks isCancelled on each step; onStop cancels the task, which
                    // ends the pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean playing = item.matches(current);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(uri);

                                // A downloaded record whose file is gone, or whose cache is
                                // unavailable, is marked not downloaded.
                                if (info.downloaded) {
                                    // The file counts as present only while the cache is enabled
                                    // and isFileCached finds it at the path the cache service
                                    // gives for the name.
                                    fileAvailable = cacheAvailable && activity.isFileCached(info.fileName);

                                    if (!fileAvailable) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Only other records marked DOWNLOADED are checked. A
                                    // file still present is confirmed as downloaded, and a missing
                                    // one drops to NONE.
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileAvailable = cacheAvailable && activity.isFileCached(info.fileName);
                                        if (fileAvailable) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = info.state;

                                // With auto-download on, a QUEUED record of a downloadable,
                                // non-live item is handed to the download queue. Otherwise a
                                // PLAYING or STREAMING mark on any row that is not the service's
                                // current item of this list is turned into STOPPED.
                                if (allowAutoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                        if (!connected || !playing) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The row the service is playing from this list, whether or not it has
                            // a cache record, is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other service state its record is left
                            // unchanged.
                            if (connected && playing) {
                                if (activity.audioService.isPlaying()) {
                                    changed = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service no row can be known to play, so only the
                    // file-presence checks run.
                    int n = list.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {

                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(uri);

                                if (info.downloaded) {
                                    fileAvailable = cacheAvailable && activity.isFileCached(info.fileName);
                                    // A downloaded record whose file is still there needs no
                                    // change and skips the changed flag.
                                    if (fileAvailable) continue;

                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue; // Ignore if it's not supposed to be downloaded
                                    }
                                    fileAvailable = cacheAvailable && activity.isFileCached(info.fileName);
                                    if (fileAvailable) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above, so changed is true
                                // exactly when some record was rewritten in this branch.
                                changed = true;
                            }
                        }
                    }

                }
            }

            // AsyncTask is used without type parameters here, so the flag is boxed and cast back
            // in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. The rows are redrawn only when a record changed and the
            // task was not cancelled, which onStop does before the views are released.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

    private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound in onStart through cacheConnection. Rows, the sync task and the context menu's cache
	 * actions use it when set, and several of them fall back to starting AudioCacheService with an
	 * intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set both from bindService's return value in onStart and by the connection callbacks, so a
	 * failed bind stays false and is tried again on the next start.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The running sync task; onStop cancels it and clears the field, and each new cache connection
	 * starts a fresh one.
	 */
	private CacheSyncTask assetTask;

	/**
	 * The running track-info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when a result arrives.
	 */
	MetadataTask pendingLoad;
	/**
	 * Compared with a live stream's URI in differsFromLastBad and kept across recreation under the
	 * key LastBad7Html; volatile makes a value written on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * True while the info dialog is meant to be up. The dialog's OK button and cancel clear it,
	 * and onCreate restores it so the dialog can be shown again after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Saved scroll offset of the info dialog's scroll view; onPrepareDialog scrolls back to it,
	 * and a newly shown result sets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once, and
	 * sharing falls back to that name.
	 */
	int defaultTitleRes = -1;
	/**
	 * These two hold a system-sound request while a permission prompt or the system settings
	 * screen is open; -1 in both means none is pending. Every outcome of the prompts resets both.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestType = -1;
	/**
	 * True when the resource arrays must be expanded by the playlist manager instead of being
	 * built in place; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not started from a notification; it asks for track 0 to play once
	 * both playlist and service are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * The item whose details are being fetched. A non-null value is saved with the instance state
	 * so a recreated screen carries it into the progress dialog's onPrepareDialog.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * These six fields hold the text shown in the info dialog's sections and are saved and
	 * restored with the instance state; an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Refreshed from PodcastPreferences on every start.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * starts it once the menu item is found.
	 */
	private boolean showRefreshProgress;
	private MenuItem refreshItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
    private CacheClient cacheClient;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
    /**
     * Both colours start at the same fixed value and are replaced by applyToolbarColor at the end
     * of onCreate and whenever a toolbar swatch arrives.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
	/**
	 * serviceBinding marks a bind call that has not yet reached onServiceConnected, so onStart and
	 * playTrack don't bind a second time; onStop clears both flags and unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Mirror of the title text, kept even when the title view is missing, so it can be compared
	 * with the no-track text and saved with the instance state.
	 */
	private String statusText;
    /**
     * These flags gate the matching context menu entries; the handlers in onContextItemSelected
     * check them again, so an entry and its action stay in step.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the options menu and shows as
     * an action.
     */
    private boolean shareMenuVisible = false;
	/**
	 * Flips on every blinker tick, so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity on the main thread, so results posted to it from lookup callbacks
	 * run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is used at most
     * once, by updateAdapter or onServiceConnected, whichever sees both a playlist and a service
     * first.
     */
    private int autoPlayTrack = -1;

	/**
	 * Builds the text shared for one item. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)"; a remote item adds a space and its URI. With no title the URI
	 * alone is used, and a null item gives an empty text. The result is always wrapped in the
	 * listening_to format string.
	 */
	private String nowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) title = title + ", " + album;
						if (hasYear) title = title + ", " + year;
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) title = title + ", " + year;
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * False for a null argument, so a missing URI never counts as different.
	 */
	private boolean differsFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shows a stream lookup's result: the pending lookup is cleared at once, and the posted step
	 * swaps the progress dialog for the info dialog with the scroll back at the top.
	 */
	void showInfoFor(final AudioItem item, final TrackResult trackResult) {
		pendingLoad = null;
		gettingTrackInfo = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the finished lookup, so that a saved state does not start it again.
	 */
	void clearTrackInfo() {
		pendingLoad = null;
		gettingTrackInfo = null;
	}

	/**
	 * Drops the info dialog made for an earlier track, so that showDialog makes it anew.
	 */
	void prepareTrackInfoView() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * The new dialog opens scrolled to the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with themeColor; SEQUENTIAL resets the
	 * drawable and uses the dimmer secondaryColor. Any other mode sets the drawable and the
	 * secondary tint and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode order) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (order) {
				case SHUFFLE:
					color = themeColor;
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the order to this screen's list and to the service's list, which may be the same
	 * object or another one. A list is shuffled again each time SHUFFLE is chosen.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode order, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = order;
			if (order == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
			if (order == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order now differs from this
				// screen's list; when both are one object it was shuffled a moment ago and
				// hasSameOrder prevents a second shuffle. With no list on this screen it is always
				// shuffled.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(order);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE with commit, which writes synchronously, so
				// getShuffleModePref reads the new value at once.
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS use themeColor with the repeat-one and repeat-all drawables; OFF
	 * uses the repeat-all drawable with secondaryColor. Any other mode sets the drawable and
	 * secondary tint and returns early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color;
			switch (mode) {
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = themeColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = themeColor;
					break;
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service and this screen's list, then to the REPEAT_MODE preference,
	 * which getRepeatModePref and the menu read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Dialog ids for showDialog and removeDialog; the progress dialog's preparation starts the
	 * lookup, which later replaces it with the info dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	// The same listener handles both the positive and the negative button.
	private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The cancel listener covers the back key and touches outside the dialog, which do not
		// reach the click listener.
		new AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * These codes are both the sound type chosen in onContextItemSelected and the permission
	 * request code, so onRequestPermissionsResult can tell which sound to set when the answer
	 * comes back.
	 */
	private static final int REQUEST_CODE_RINGTONE   = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM      = 3;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * The pause button shows only when isPlaying is true and the service holds this playlist;
	 * otherwise the play button shows. The buttons are looked up lazily because onStop does not
	 * keep them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (thisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (thisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onItemClick(int idx) {
		// Negative positions come from rows without a valid index and are ignored.
		if (idx < 0) return;
        playTrack(idx);
        getEventName();
        getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a telephony-capable device, which hasTelephony checks.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The four cache entries only appear for downloadable items that are not live streams, the
        // same condition the handlers for groups 11 and 12 check.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_cache);
            menu.add(13, position, 0, R.string.audio_context_menu_uncache);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_reset);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187350_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable when the shared checker accepts this activity for the material
        // style key.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; get() can return null, and the checks
			// below allow for it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// serviceBinding is not cleared here; onStop clears it together with serviceBound.
			serviceBound = true;
            refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one is given this screen's list. If it
				// already holds this same playlist, this screen adopts the service's instance so
				// both share one object, and the adapter shows it; a service busy with another
				// playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
                    audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over the first-launch play of track 0,
                // and both requests are consumed here so updateAdapter does not repeat them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
			}
			refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// audioCacheService is used without a null check on the next line, unlike the audio
			// service reference above.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// changeCurrentFile runs before mergeFile, so the merge is applied with
			// audio_cache.dat as the current file.
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio187350_cache.dat");
			// Each connection brings the rows' cache records into step with the files.
			assetTask = new CacheSyncTask();
			assetTask.activity = Audio187350.this;
			assetTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
            cacheClient = null;
		}
	};

	/**
	 * Marks the index on this screen's list, then reads the item from the adapter, which shows
	 * that same list after updateAdapter. Without an item or a bound service nothing else happens,
	 * so the service is never handed a track it cannot find.
	 */
	private void playTrack(int idx) {
		if (playlist != null) playlist.setCurrentIndex(idx);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(idx) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
            audioService.setAutoResume(false);

			// The play action names the track by index; the service plays from the list it was
			// just given.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", idx);
			startService(intent);

			// Dropping the cached title view makes refreshPlaybackUi take the title from the
			// service again, since it replaces the title whenever the view reference is null.
			trackTitleView = null;

			// The bind reuses the play intent; refreshPlaybackUi then runs from
			// onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The text is kept in statusText even when the view is not found, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    private void setCurrentTime(String textValue) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(textValue);
        }
    }

    private void setTotalTime(String textValue) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(textValue);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio187350_activity_title);

        // The stub is filled with the music controls layout; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// The layout must contain this list; it is used without a null check here and in later
		// methods.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppInfo.getAppNameRes(this);
		}

		// True while the track info dialog is shown or its data is being fetched.
		boolean trackInfoPending;
		// The keys match those written by onSaveInstanceState. trackInfoPending becomes true when
		// the info dialog was showing or a lookup item was saved.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

        boolean notificationLaunch = false;
		Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start; fromNotification marks a launch from the
            // playback notification, which must not start playing by itself.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            notificationLaunch = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !notificationLaunch;

        // When the manager is not already loading or expanding, this screen asks for the list
        // itself; otherwise its pending broadcast delivers it.
        if (!Audio187350_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187350_track_types, R.array.Audio187350_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list may be up to 86400000 ms (one day) old; while track info is shown
                // or being fetched the maximum age passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays
                // with the stored modes, and its id is this class's name, which the play intents
                // and playlist comparisons carry.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio187350/playlist_662278_571588_187350";
                Playlist.PlaylistExpander arrayBuilder = builder.fromResources(this, R.array.Audio187350_track_files, R.array.Audio187350_track_titles, R.array.Audio187350_track_descriptions, R.array.Audio187350_track_types);
                arrayBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                arrayBuilder.shuffleMode = getShuffleModePref();
                arrayBuilder.repeatMode = getRepeatModePref();
                arrayBuilder.id = this.getClass().getName();
                playlist = arrayBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio187350_track_types, R.array.Audio187350_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner until PLAYLIST_EXPANDED or
            // ERROR_EXPANDING arrives.
            if (Audio187350_PlaylistManager.isExpanding(this)) {
                startRefreshIcon();
            }
        }

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 means no swatch yet, so the colours come from the toolbar theme.
        applyToolbarColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the running lookup, clears the
						// item so a recreated screen does not restart it, and removes the dialog
						// so the next request builds it anew.
						if (pendingLoad != null) {
							pendingLoad.cancel(true);
							pendingLoad = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return pd;
			}
			case DIALOG_TRACK_INFO: {
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item shows as an action with its icon only when shareMenuVisible is set;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// Only expandable playlists keep the refresh item. A spinner requested before the menu
		// existed starts here, once refreshItem is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
                startRefreshIcon();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled so its callback does not touch a destroyed screen; unbinding was
		// already done in onStop.
		if (pendingLoad != null) {
			pendingLoad.cancel(true);
			pendingLoad = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
			break;
		case R.id.refresh:
            // Refresh saves the list position and state, then asks the manager to expand the
            // resource arrays again.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
        case R.id.share:
            String text = "";
            // The share text prefers what the service reports: listening_to with the now-playing
            // text, plus the URI for a remote item. Without a prepared service the current item of
            // this list is used, and if everything is empty the app name is shared.
            if (audioService != null && audioService.isPrepared()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, track);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = nowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(send);
			handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
			handled = true;
            break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The list position, player state and current index are saved on each pause, so
		// updateAdapter can scroll back on the next creation.
		super.onPause();

        savePreferences();
        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
            if (!showingTrackInfo || trackInfoView == null) return;

            String title;
            title = trackInfoTitle;
            if (title == null || title.length() <= 0) {
                title = getString(R.string.track_has_no_title);
            }
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) text.setText(title);

            View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeaderView != null) artistHeaderView.setVisibility(View.VISIBLE);
                if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeaderView != null) artistHeaderView.setVisibility(View.GONE);
                if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeaderView != null) albumHeaderView.setVisibility(View.VISIBLE);
                if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeaderView != null) albumHeaderView.setVisibility(View.GONE);
                if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeaderView != null) yearHeaderView.setVisibility(View.VISIBLE);
                if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeaderView != null) yearHeaderView.setVisibility(View.GONE);
                if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeaderView != null) shoutcastHeaderView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeaderView != null) shoutcastHeaderView.setVisibility(View.GONE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeaderView != null) descriptionHeaderView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after layout, when the scroll view
                    // knows its content height. It sits inside the description branch, so the
                    // saved offset is restored only when a description is shown.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeaderView != null) descriptionHeaderView.setVisibility(View.GONE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            break;

		// The query runs each time this dialog is prepared. Live streams go through LoadListener,
		// unless the URI equals lastBadHtml, in which case an empty result is shown at once.
		// Assets are read through an asset file descriptor, and other items through
		// StreamInfoTask. A failed stream fetch shows the title alone; every other failure removes
		// the progress dialog and shows a toast.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem itemBeingQueried = gettingTrackInfo;
			if (itemBeingQueried != null) {
				if (itemBeingQueried.type.isLiveStream()) {
					if (differsFromLastBad(itemBeingQueried.uri)) {
						gettingTrackInfo = itemBeingQueried;
						// A failed fetch keeps the stream's uri, so differsFromLastBad skips the
						// network request next time.
						LoadListener task = new LoadListener(new TrackLoadCallback(this, itemBeingQueried));
						pendingLoad = task;
						task.execute(new String[]{itemBeingQueried.uri});
					} else if (mainHandler != null) {
						mainHandler.post(new TrackInfoFallbackTask(this, itemBeingQueried));
					}
					return;
				}
				gettingTrackInfo = itemBeingQueried;
				// A non-null result shows the item's own title and description plus the artist,
				// album and year read from the file; null removes the progress dialog and shows a
				// failure toast on the main thread.
				final TrackInfoCallback query = new TrackInfoCallback() {
					@Override
					public final void onTrackInfo(final TrackInfo result) {
						pendingLoad = null;
						if (result != null) {
							// The tags are shown with the item's own title and description.
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							// TrackResult.empty() makes setTrackInfo skip the stream block, so the
							// stream section stays hidden for files.
							setTrackInfo(itemBeingQueried, TrackResult.empty());
							trackInfoArtist = result.artist;
							trackInfoAlbum = result.album;
							trackInfoYear = result.year;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						} else {
							gettingTrackInfo = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio187350.this, R.string.failed_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				};
				if (itemBeingQueried.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(query);
					pendingLoad = task;
					try {
                        String filename = itemBeingQueried.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // An asset lives under the playlist folder when one is set: folder "music"
                        // and URI "a.mp3" give "music/a.mp3", while a null or empty folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						// openFd throws IOException when the asset is missing or cannot be opened
						// as a descriptor; the handler below clears the lookup and posts an error.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException ex) {
						ex.printStackTrace();
						pendingLoad = null;
						gettingTrackInfo = null;
						if (mainHandler != null) {
							mainHandler.post(new TrackInfoErrorTask(this));
						}
					}
					return;
				}
				StreamInfoTask task = new StreamInfoTask(query);
				pendingLoad = task;
				task.execute(new String[]{itemBeingQueried.uri});
			} else {
				// With no item to look up, for example after a recreation that saved none, the
				// progress dialog goes away with a not-found toast.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio187350.this, R.string.failed_to_find_track, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int id;

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				id = getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatModePref();
				id = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    	switch (requestCode) {
    	case REQUEST_CODE_RINGTONE: // WRITE_EXTERNAL_STORAGE
   			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
   	   			setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    		}
   			break;
    	case REQUEST_CODE_NOTIFICATION: // WRITE_EXTERNAL_STORAGE
   			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
   	   			setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    		}
   			break;
    	case REQUEST_CODE_ALARM: // WRITE_EXTERNAL_STORAGE
   			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
   	   			setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    		}
   			break;
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}

		// The pending request is cleared after every answer, including codes passed on to the base
		// class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio187350_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (gettingTrackInfo != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

    private boolean isPlayingThisPlaylist() {
        // False when no service or no list is present; otherwise Playlist.isSameAs decides whether
        // the service's list is this one.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The audio service is bound with its START action and player type 0;
			// onServiceConnected hands it the list or adopts its own.
			Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
			this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's result is kept, so a failed bind is tried again on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are drawn from the current service reference now and again in
        // onServiceConnected.
        this.refreshPlaybackUi();
	}

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user act. The service seeks only when it plays this playlist, but
            // the time label follows the drag either way.
            if (fromUser && audioService != null) {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio187350_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if (assetTask != null) {
			assetTask.cancel(true);
			assetTask = null;
		}

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // stopBlink needs the time view; without it the blinker is still stopped directly.
        if (timeCurrentView != null) {
            stopBlink();
        }
        else if (blinker != null) {
            blinker.stop();
        }
        trackTitleView = null;

        // A null seek bar ends progressRunnable's polling on its next tick.
        seekBar = null;
        stopRefreshIcon();
    }

    private static final int PLAYLIST_HEADER_POSITION = 0;

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences,
     * separate from the file getPrefs opens. NO_POSITION, for example with an empty list, is
     * stored as 0. The player state name and current index are stored only when a list exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = PLAYLIST_HEADER_POSITION;
            final String listIndexTag = "listIndex";

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(listIndexTag, position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Enum.valueOf throws if the stored name is not a ShuffleMode constant. The fallbacks below
     * apply only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
		Playlist.ShuffleMode order = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL.
			order = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
    }

	private SharedPreferences getPrefs() {
		// Shared file holding PLAYLIST_MODE and REPEAT_MODE; the list position lives in
		// getPreferences instead.
		return getSharedPreferences("com.mivorio.dev571588.app662278.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key reads as OFF; Enum.valueOf throws for a stored name that is not a
			// RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private boolean isFileCached(String fileName) {
		// The cache service maps a file name to its path. A null or empty name, or an unbound
		// service, counts as not cached. CacheSyncTask calls this from its background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device whose TelephonyManager cannot be obtained counts as having telephony;
		// PHONE_TYPE_NONE means no phone radio.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateAdapter() {
		if (recyclerView == null) return;

		// The adapter is created once, with this activity as its click and context-menu listener,
		// and later calls only swap in the current list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist,
				R.layout.audio_list_row_audio187350));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePreferences, defaulting to the top.
			int idx = prefs.getInt("listIndex", PLAYLIST_HEADER_POSITION);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(idx);
			}
		}

        // Auto-play needs both a list and a service; if either is missing, onServiceConnected
        // makes the attempt later.
        if (playlist == null || audioService == null) return;

        // The intent's auto-play track is used once, whether or not playback starts. Playback
        // starts only while the service is stopped, or is paused on another playlist.
        if (autoPlayTrack >= 0) {
            boolean connected = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped()
                || (audioService.isPaused() && !connected)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without an explicit track only the first-launch request plays track 0, and whichever
            // of this method and onServiceConnected sees both list and service first uses it.
            if (!autoPlayPending) return;

            boolean connected = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped()
                || (audioService.isPaused() && !connected)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
	}

	private void setTrackInfo(AudioItem item, TrackResult result) {
		String shoutcast;
		// A result counts only when it is not the TrackResult.empty() instance. Example: item
		// "Radio X" whose stream reports song "Tune" gets the title "Radio X", two line breaks,
		// then "Tune"; an empty song title leaves "Radio X".
		if (result != null && result != TrackResult.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + newline + newline + result.getSongTitle() : item.title;

			// A non-zero status reads as online. The stream block is five lines: status, current
			// and unique listeners, peak, maximum and bitrate.
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared here; the file lookup fills them in afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void startRefreshIcon() {
		boolean pending;
		// expandActionView on the refresh item starts its action view.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// The menu isn't ready yet; start the progress once it is.
			pending = true;
		}
		showRefreshProgress = pending;
	}

	private void resetProgress() {
		// The seek bar is looked up again because onStop releases it.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Draws the controls from the service. The seek bar is looked up on every call because onStop
	 * drops it, and nothing is drawn when the layout has none. When the service is not playing
	 * this list the controls show the idle state and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			int position;

			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// A prepared track sets the seek bar maximum to its duration, and a position or
				// duration of -1 shows as 0:00. The service's title replaces the current one only
				// when no title view is cached, no text is set, or the text is the no-track
				// string.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					setTotalTime(position != -1 ?
							TimeFormatter.format(position) : "0:00");
					// Polling starts only while playing, one second after this call.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Updates the seek bar and time label and posts itself again every 1000 ms while the service
     * plays. Pausing stops the chain; refreshPlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void startBlink() {
		if (blinker != null) blinker.start();
	}

	/**
	 * Stopping also makes the time visible, so a blink stopped midway does not leave it hidden;
	 * with no time view nothing is stopped here.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

    private boolean canWriteSettings() {
		// Before API level 23 (M) there is no runtime write-settings permission to check, so it
		// counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

    /**
     * Kept apart from the three sound codes because onActivityResult only recognises this one.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Each tick shows or hides the elapsed time; the tick timing belongs to Blinker, which
	 * startBlink and stopBlink drive.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
        }
    });

	/**
	 * Decides whether the service gets the new list. A service with no list gets it directly. If
	 * the service's list matches the playlist field, which the receivers have already set to
	 * newPlaylist, it gets the list and player state. If the service holds another version of the
	 * same playlist, its current item is located in the new list first. A different playlist
	 * leaves the service untouched.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (servicePlaylist.isSameAs(newPlaylist)) {
                        int idx = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only if it still points at the item
                        // being played. Otherwise the item is searched for in the new list, first
                        // as an item and then by URI; for example, a track at index 3 in the old
                        // order that sits at index 5 now gives index 5.
                        if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                idx = newPlaylist.indexOf(item);
                                if (idx == -1) idx = newPlaylist.indexOfUri(item.uri);
                            } else {
                                idx = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(idx)) {
                            newPlaylist.setCurrentIndex(idx);
                        }
                    } else {
                        return; // Don't replace it
                    }
                }

                // The new list takes over the service's playback state, so the rows show the same
                // state the service is in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so quick repeated presses replace its text instead of queueing several
	 * messages.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no swatch colour; the text colour is passed on even then, and
		// -1 there falls back to the theme.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

    /**
     * Sets themeColor from the argument or, for -1, from the toolbar theme's foreground, and
     * derives secondaryColor from the theme. Playback buttons, title and times get themeColor;
     * shuffle and repeat get the secondary colour until refreshIndicators retints them.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, baseTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        secondaryColor = themeColor;
        int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, baseTheme), themeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * The manager is first given an empty list that carries only the name, stored modes and id,
     * then asked to fill it from the four resource arrays. It saves the result to
     * Audio187350_playlist.json and broadcasts PLAYLIST_EXPANDED. The application context keeps
     * the request from holding this activity, and the spinner runs until the answer arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio187350_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio187350/playlist_662278_571588_187350";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.id = this.getClass().getName();
        Audio187350_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187350_track_files);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187350_track_titles);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187350_track_descriptions);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187350_track_types);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187350_playlist.json");
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshIcon();
    }

    /**
     * The manager reads Audio187350_playlist.json and answers with PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or an error broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.action.LOAD", null,
                this, Audio187350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187350_playlist.json");
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187350.PlaylistManager.action.SAVE", null,
                this, Audio187350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187350_playlist.json");
        // The list to save is handed over through the manager's static field before the service
        // starts, so the SAVE request finds it there.
        Audio187350_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

	/**
	 * The pending fields are set before any prompt, because the answers come back through
	 * onRequestPermissionsResult or the dialog listeners, which read them.
	 */
	private void setSoundWithPermission(int type, int idx) {
		pendingRequestType = type;
		pendingTrackIndex = idx;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from pendingRequestType, which this
								// method set to type a moment earlier.
								ActivityCompat.requestPermissions(Audio187350.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// With storage permission already granted the sound is set at once and the request
				// is cleared.
				case REQUEST_CODE_RINGTONE:
					setRingtoneForTrack(idx, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION:
					setRingtoneForTrack(idx, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM:
					setRingtoneForTrack(idx, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains why the system settings screen is needed and opens it for this package; its result
	 * returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which resumes the stored
	 * request.
	 */
	private void requestWriteSettings(int type, int idx) {
		pendingRequestType = type;
		pendingTrackIndex = idx;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev571588.app662278"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Checks mounted external storage, a playlist, a valid item, a non-live item and, for
     * ringtones, telephony, in that order, with a toast on the first failure. The work itself runs
     * in SetRingtoneService, which gets the item, the playlist folder and the type.
     */
    private void setRingtoneForTrack(int idx, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(idx) ? playlist.getItem(idx) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int idx = item.getItemId();

		// -1 marks items not built by onCreateItemContextMenu, which go to the base class.
		if (idx == -1) {
			return super.onContextItemSelected(item);
		}

		int type = item.getGroupId();
        // Opening the progress dialog starts the lookup in onPrepareDialog, which reads
        // gettingTrackInfo.
        if (type == 6) { // Show track info
            if (playlist != null) {
                AudioItem ai = playlist.getItem(idx);
                if (ai != null) {
                    ai.type.isLiveStream();
                    gettingTrackInfo = ai;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;
        // The group ID selects the action and the item ID is the playlist position set in
        // onCreateItemContextMenu. A plain "break" inside the inner switch ends only that switch, so the
        // analytics calls and "return true" below still run. "break groups" leaves the outer
        // switch and skips them.
        groups:
        switch (type) {
            case 1: // Set track as ringtone
                // Without write-settings permission the system settings screen comes first; with
                // it the storage permission step follows at once. Each of the three sound cases
                // does the same with its own code.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_RINGTONE, idx);
                    } else {
                        requestWriteSettings(REQUEST_CODE_RINGTONE, idx);
                    }
                    return true;
                }
                break;
            case 2: // Set track as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_NOTIFICATION, idx);
                    } else {
                        requestWriteSettings(REQUEST_CODE_NOTIFICATION, idx);
                    }
                    return true;
                }
                break;
            case 3: // Set track as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_ALARM, idx);
                    } else {
                        requestWriteSettings(REQUEST_CODE_ALARM, idx);
                    }
                    return true;
                }
                break;
            case 4: // Share track
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(idx);
                        if (audioItem2 != null) {
                            String text = nowPlayingText(audioItem2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (type) {
                    case 11: // Download the track, then play it
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next(). With flags 0, an existing matching
                                // PendingIntent would be returned with its old extras, so fresh
                                // codes keep this request's track index and title.
                                int requestCode = RequestCodes.next();

                                // This intent will start the AudioService for playing.
                                Playlist playlist2 = playlist;
                                String title = audioItem.title;

                                // The play intent names the track by index and playlist id, and
                                // carries a PendingIntent that reloads Audio187350_playlist.json
                                // through the manager.
                                Intent playIntent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", idx);
                                playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                                if (playlist2 != null) {
                                    playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", playlist2.id);
                                }
                                playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio187350_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio187350_PlaylistManager.createLoadIntent(this, "Audio187350_playlist.json");
                                playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (playPendingIntent != null) {
                                    // A bound cache service downloads directly and fires the play
                                    // intent once the file is cached; otherwise the same request
                                    // goes to AudioCacheService as a DOWNLOAD intent with autoplay
                                    // on.
                                    if (audioCacheService != null) {
                                        // This intent will execute when the mp3 has been cached.
                                        audioCacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;

                    case 12: // Cache the track
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Queues the download with the bound service, or starts
                                // AudioCacheService with a DOWNLOAD intent and autoplay off when
                                // it is not bound.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break groups;

                    case 13:
                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break groups;

                    case 14:
                    case 15: // Play the item
                        playTrack(idx);
                        break;

                    case 16: // Pause the track
                        // Pausing only acts on the row the service is currently playing from this
                        // playlist.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;

                    case 17: // Stop the track
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;

                    case 18: // Rewind the track to the start
                        // The current row of this playlist is rewound in the service and its saved
                        // cache progress reset; any other row only has its cache progress reset,
                        // which needs the cache service. Rows are redrawn when something was
                        // reset.
                        if (audioService != null && playlist != null) {
                            boolean restarted = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUri(idx), 0);
                                restarted = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(idx), 0);
                                restarted = true;
                            }
                            if (restarted) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;

                    case 19: // Delete the cached file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                // The bound service deletes the file directly; otherwise
                                // AudioCacheService is started with a DELETE intent for the URI.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break groups;

                    default:
                        return super.onContextItemSelected(item);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Both indicators follow the stored preferences, not the list's own modes.
	 */
	private void refreshIndicators() {
		updateShuffleIcon(getShuffleModePref());
		updateRepeatIcon(getRepeatModePref());
	}

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
        		}
        	} else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
        	} else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (viewId == R.id.prev) {
                // When the service plays this list it moves to the other track; otherwise only
                // this list's cursor moves, and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
                Playlist.ShuffleMode order = getShuffleModePref();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModePref();
                // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
