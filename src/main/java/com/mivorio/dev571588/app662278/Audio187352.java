/*
 * Shows one playlist of audio tracks, plays it through a bound AudioService and keeps per-track
 * download records in step through a bound AudioCacheService. onCreate either builds the playlist
 * straight from resource arrays or asks Audio187352_PlaylistManager to load or expand it, and that
 * manager's broadcasts then replace the playlist field, hand it to the player and refresh the
 * RecyclerView. onStart binds both services and registers three local receivers, and onStop undoes
 * each of these, so bindings and receivers live only between those two callbacks. Player
 * broadcasts drive the seek bar, time labels, play/pause buttons and the blinking time shown while
 * paused. Row context menus set sounds after permission checks, manage downloads, or fetch track
 * info into a managed dialog whose text survives recreation through the saved Bundle.
 */
package com.mivorio.dev571588.app662278;

import android.Manifest;
import android.annotation.TargetApi;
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
import java.util.List;

/**
 * Acts as the click listener for the control buttons and as PlaylistAdapter's row-click and
 * context-menu listener; refreshPlaylistView passes this activity to the adapter in all three
 * roles.
 */
public class Audio187352 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean logEnabled = true;

	/**
	 * The list index, player state and current track go to the activity's own getPreferences file
	 * through savePlaybackState, not to the file returned by getModePreferences.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * The shuffle and repeat keys live in the getModePreferences file and hold enum names that
	 * getShuffleMode and getRepeatMode read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Bundle keys written by onSaveInstanceState and read in onCreate. INSTANCE_TRACK_INFO_TASK
	 * holds the pending AudioItem as a Parcelable, not a task object.
	 */
	private static final String INSTANCE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String INSTANCE_TRACK_INFO_TASK = "GettingTrackInfo";
	private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTANCE_STATUS_TEXT = "StatusText";
	private static final String INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String INSTANCE_NEED_REFRESH = "NeedRefreshAction";
	private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * These values are used as context-menu group ids; the item id of each entry carries the row
	 * position, and onContextItemSelected switches on the group.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_SKIP_CACHE = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_CONTEXT = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE_FILE = 19;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog and handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the stored
	 * pendingRequestCode, and each maps to one RingtoneManager type; 50 is only the
	 * startActivityForResult code for the write-settings screen.
	 */
	private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only use here.
	 */
	private static NavigationChecker parentLookup = new NavigationChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Filled from the binder in playerConnection and cleared in onDestroy; until the connection
	 * arrives it is null, which is why nearly every use is guarded.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set both from the return value of bindService in onStart and again when the connection
	 * arrives, and checked in onStart and onStop to avoid binding or unbinding twice.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started on every cache-service connection and cancelled in onStop, so at most one sync runs
	 * for the current binding.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Inflated anew each time onCreateDialog builds the track info dialog; onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Text of the track info dialog, set by setTrackInfo or the empty-info runnable, kept across
	 * recreation through the saved Bundle and shown by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is pending; it is saved so that a progress dialog
	 * restored after recreation can start the lookup again in onPrepareDialog.
	 */
	AudioItem pendingItem;
	MetadataTask trackInfoTask;
	/**
	 * Stream URI for which onPrepareDialog skips the HTML status fetch and shows the stored info
	 * at once; kept across recreation in the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need expanding through the playlist manager; it governs the
	 * refresh menu item, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; the first place that
	 * starts playback clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it; it is also saved across recreation.
	 */
	private boolean progressPending;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheClient cacheClient;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the app name resource has not been looked up; onCreate fills it once.
	 */
	int appNameRes = -1;
	/**
	 * The sound type request code and row index waiting on a permission answer; -1 in both means
	 * nothing is pending, and every path that ends the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionAction = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * serviceBinding is set before bindService returns a connection, so a second onStart or a
	 * playTrack before onServiceConnected does not bind twice; onStop unbinds when either flag is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshPlaylistView first has both playlist and service consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for the player service; it reconciles the activity's playlist with the one the
	 * service already holds, then performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through a reference whose get may yield null, so the
			// steps below check audioService again before use.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first, so the seek bar and title reflect the service even
			// when there is no playlist yet to reconcile.
			updateNowPlaying();
			// A service that is already paused on this playlist resumes the blinking time display,
			// matching what the Paused broadcast would do.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already holds this playlist, so take over its state.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet - hand it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track index wins over plain auto-play; both are cleared afterwards
				// so a later reconnect does not restart playback. Example: launched with
				// AutoPlayTrack 3, row 3 plays and autoPlayOnStart becomes false.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}

			// Indicators come from the stored preferences, which getShuffleMode and getRepeatMode
			// read before any playlist field.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; each connection starts a CacheSyncTask that compares the
	 * rows' cache records with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// These two calls run before the sync task starts, so the task reads the records after
			// the activity's own cache file has been merged in.
			cacheService.changeCurrentFile("audio_cache.dat");
			cacheService.mergeFile("Audio187352_cache.dat");
			// Each connection brings the rows' cache records into step with the files.
			syncTask = new CacheSyncTask();
			// The task reads the activity's fields from its background thread, so this must be set
			// before execute.
			syncTask.activity = Audio187352.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; stopBlinking stops the
	 * ticks and forces the label visible so it never stays hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the player once a second and reposts itself only while the service reports playing, so
	 * the loop ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position is known, so the label falls
					// back to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "audio_event", the lower-cased type name plus a suffix.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio187352_activity_title);
	}

	/**
	 * A named preferences file separate from getPreferences, so the modes stay shared under one
	 * name while the list position stays private to the activity.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mivorio.dev571588.app662278.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * When the preferences file is there, the stored name, or "SEQUENTIAL" when none is stored,
	 * decides the mode; valueOf throws IllegalArgumentException for an unknown stored name, and
	 * the fallbacks below run only if no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same order as getShuffleMode: the stored name or "OFF" first, then the playlist, the
	 * service, and finally OFF when neither exists.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Runs the checks in order (external storage mounted, playlist present, valid index, not a
	 * live stream, telephony for ringtones), toasting and returning at the first failure;
	 * otherwise SetRingtoneService does the work and reports back by local broadcast.
	 */
	private void setAsSound(int trackIndex, int type) {
		String status = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if (!"mounted".equals(status)) {
			String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else {
			if (item.type.isLiveStream()) {
				String error = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				return;
			}

			// Only ringtones need a phone radio; notification and alarm sounds still go ahead on
			// such a device.
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// The service gets the whole item plus the playlist folder, so it can locate the track
			// without access to this activity's playlist.
			Intent intent = new Intent(this, SetRingtoneService.class);

			intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", type);

			startService(intent);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class and throws
	 * IllegalArgumentException for any other.
	 */
	private String getSoundTypeLabel(int type) {
		int resId = 0;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Builds the share text for an item. Example: title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)"; a remote item then gets a space and its URI appended. All of this
	 * goes into the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String selectedLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, and the present ones are joined with ", " in that order.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveArtist) {
							title += artist;
							if (haveYear) {
								title += ", " + year;
							}
						} else if (haveYear) {
							title += year;
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				selectedLabel = title;
			} else {
				// With no title the URI stands alone, with no parentheses and no metadata; a null
				// item or empty title and URI leave the label empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					selectedLabel = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, selectedLabel);
	}

	/**
	 * One listener serves both buttons and must switch on the button id; cancelling by back or
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the request first, because the answer arrives later in onRequestPermissionsResult or
	 * a dialog callback that only sees the fields. If storage writing is already allowed, the
	 * sound is set at once and the pending fields are cleared.
	 */
	@TargetApi(23)
	private void requestSetAudioWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingPermissionAction = trackIndex;

		final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the system prompt is asked for only
			// after the user confirms the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								// default sits above BUTTON_NEGATIVE, so any button other than OK
								// drops the pending request.
								switch (button) {
								default:
								case DialogInterface.BUTTON_NEGATIVE: {
									Audio187352.this.pendingRequestCode = -1;
									Audio187352.this.pendingPermissionAction = -1;
									break;
								}
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio187352.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											Audio187352.this.pendingRequestCode);
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio187352.this.pendingRequestCode = -1;
								Audio187352.this.pendingPermissionAction = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Maps the stored request code to its RingtoneManager type; any other code leaves type
			// 0 and nothing is set.
			int type = 0;
			switch (this.pendingRequestCode) {
			case REQUEST_WRITE_PERMISSION_RINGTONE:
				type = RingtoneManager.TYPE_RINGTONE;
				break;
			case REQUEST_WRITE_PERMISSION_NOTIFICATION:
				type = RingtoneManager.TYPE_NOTIFICATION;
				break;
			case REQUEST_WRITE_PERMISSION_ALARM:
				type = RingtoneManager.TYPE_ALARM;
				break;
			default:
				break;
			}
			if (type != 0) {
				setAsSound(this.pendingPermissionAction, type);
			}
			this.pendingRequestCode = -1;
			this.pendingPermissionAction = -1;
		}
	}

	/**
	 * Below API 23 there is no per-app write-settings permission, so this reports true.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
			return true;
		}

		return false;
	}

	/**
	 * Sends the user to the system write-settings screen for this package; onActivityResult with
	 * code 50 then resumes the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingPermissionAction = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.mivorio.dev571588.app662278");
							intent.setData(uri);
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						}
						default:
						case DialogInterface.BUTTON_NEGATIVE: {
							Audio187352.this.pendingRequestCode = -1;
							Audio187352.this.pendingPermissionAction = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio187352.this.pendingRequestCode = -1;
						Audio187352.this.pendingPermissionAction = -1;
					}
				}
		);
	}

	/**
	 * After returning from the settings screen the stored request re-enters
	 * requestSetAudioWithPermission, so the storage permission is still checked before the sound
	 * is set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION: {
			if (canWriteSettings()) {
				// Both fields must still be set; a cancelled confirmation dialog has already reset
				// them to -1.
				if (this.pendingRequestCode != -1 && this.pendingPermissionAction != -1) {
					requestSetAudioWithPermission(this.pendingRequestCode, this.pendingPermissionAction);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingPermissionAction = -1;
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Results for the three sound request codes set the sound only when the first result is a
	 * grant; an empty grantResults array means the request was interrupted and is treated as a
	 * refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_PERMISSION_ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.pendingPermissionAction, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared for every request code, including ones passed to super, so a stale track index
		// cannot be reused later.
		pendingRequestCode = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * Both the blinker and the label must exist; without the label there is nothing to make
	 * visible again.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file; it replies with
	 * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand from resources
	 * instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.action.LOAD", null, this, Audio187352_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187352_playlist.json");
		// maxAge is in milliseconds; callers pass 86400000 (24 hours) or 0.
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Expands the playlist from the resource arrays in the manager service, which saves the result
	 * and broadcasts PLAYLIST_EXPANDED or ERROR; the refresh animation started here is stopped by
	 * either of those.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187352_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio187352/playlist_662278_571588_187352";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// Playlist objects travel to and from the manager through this static slot, while the
		// intent carries only resource ids and the file name; the receiver reads the result back
		// with getCurrentPlaylist.
		Audio187352_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187352_track_files);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187352_track_titles);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187352_track_descriptions);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187352_track_types);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187352_playlist.json");
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// If the options menu does not exist yet, this only sets progressPending for
		// onCreateOptionsMenu.
		startRefreshAnimation();
	}

	/**
	 * Uses the same static slot as expandPlaylist, so the manager saves exactly the object held in
	 * the playlist field.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.action.SAVE", null, this, Audio187352_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187352_playlist.json");
		// The static slot must hold the list before the intent is sent.
		Audio187352_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * True only when the service is bound, a playlist exists and the playlist's isSameAs accepts
	 * the service's list; most controls and the AudioServiceReceiver check this first.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Checks the actual file on disk, so a record can be corrected when the file has gone;
	 * CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track where the lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no list in the service, the new list is simply handed over; the playerState copy
		// and the hand-off below run in every other case that does not return.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// Callers assign the new list to the playlist field before calling, so this
				// usually compares the service's list with the new list itself.
				if (!currentPlaylist.isEqualTo((Object)playlist)) {
					// A service list that is neither equal to the field nor the same as the new
					// list belongs to other content, so it is left in place and nothing is handed
					// over.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item still matches the item being
					// played; otherwise the playing item is looked up in the new list, first as an
					// item and then by URI. Example: the playing track sits at index 2 in the old
					// list and at 5 in the new one, so index becomes 5.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// -1 or an out-of-range result leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so savePlaybackState later
				// stores what is really happening.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, updates the indicator,
	 * stores the name synchronously with commit and shows the optional toast.
	 */
	private void setShuffleModeInternal(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// Only reshuffle the service's list when it differs from this one.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds the same list object, playlist.shuffle already ran and
				// hasSameOrder is true, so the list is not shuffled a second time.
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on only recolours the button with the active tint; every other mode also resets the
	 * drawable and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SHUFFLE:
				button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service takes the mode through setRepeatMode while the playlist field is set directly;
	 * both are skipped when absent, and the preference is stored either way.
	 */
	private void setRepeatModeInternal(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The view keeps the last filter set, which is the active tint with SRC_IN.
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog, so per-show content
	 * belongs in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// A fresh view per creation, so trackInfoView always refers to the view inside the
			// current dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup, forgets the pending item and
			// removes the dialog, so the next request builds and prepares a new one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface arg0) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is shown as an action when shareVisible and removed otherwise; the refresh
	 * item survives only when needRefresh, and it is kept in refreshItem for the animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Starts an animation that was asked for while no menu existed.
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument variant rather than the framework's one-argument
		// method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Fills the track info fields from the item and an optional lookup result; artist, album and
	 * year are always cleared, so only title, stream statistics and description can show.
	 */
	private void setTrackInfo(AudioItem item, TrackResult info) {
		String shoutcast;
		if (info != null && info != TrackResult.empty()) {
			// TrackResult.empty() is compared by identity, so only that shared instance counts
			// as no data. Example: title "Radio" and song "News" give "Radio", two line breaks,
			// then "News".
			String lineBreak = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status picks the online text; the statistics lines are then joined with
			// the platform line separator, one line each for listeners, peak, maximum and bitrate.
			String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast = status + lineBreak +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task references at once, then posts the dialog changes to the handler, which was
	 * created on the thread that built the activity, so the dialog work runs there.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult info) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		// The progress dialog is removed before the info dialog is shown, so only one of the two
		// is on screen.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio187352.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					Audio187352.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the finished lookup, so that a saved state does not start it again.
	 */
	void resetTrackInfoViews() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Drops the info dialog made for an earlier track, so that showDialog makes it anew.
	 */
	void updateTrackInfoDisplay() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * The new dialog opens scrolled to the top.
	 */
	void fillTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Items that set handled to false fall through to the base class, which decides the return
	 * value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// The scroll position and player state are stored before the list is rebuilt from
		// resources.
		case R.id.refresh: {
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		}
		// The three repeat items do nothing without a playlist and then pass to the base class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatModeInternal(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatModeInternal(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatModeInternal(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		// Share text comes from the service's now-playing text plus the URI of a remote current
		// item; without a prepared service it describes the playlist's current row, and with
		// neither it names the app.
		case R.id.share: {
			String track = "";
			if (audioService != null && audioService.isPrepared()) {
				String text = audioService.getNowPlayingText();
				// The "no track" placeholder text is not treated as a title to share.
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					track = getString(R.string.listening_to, text);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track = track + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				track = describeItem(playlist.getCurrentItem());
			}

			if (track.length() == 0) {
				track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, track);
			startActivity(shareIntent);
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleModeInternal(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleModeInternal(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks the radio items that match the stored modes each time the menu is shown, since the
	 * modes can change from the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int childId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem child = subMenu.findItem(childId);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int childId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					childId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					childId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem child = subMenu.findItem(childId);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the controls, restores the track info and refresh state, reads the auto-play
	 * extras, then either loads the playlist through the manager or builds it directly; playback
	 * waits for the service connection made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio187352_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its layout file instead of taking the
			// stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached here so updatePlayPauseButtons does not look them up again.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The adapter is attached later by refreshPlaylistView, once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		// True when the track info dialog was showing or a lookup was pending; either case passes
		// a max age of 0 to loadPlaylist.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_TRACK_INFO_SHOWING);
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
			// A non-null item means a lookup was running; the restored progress dialog's
			// onPrepareDialog starts it again.
			pendingItem = (AudioItem)savedInstanceState.getParcelable(INSTANCE_TRACK_INFO_TASK);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
			// The saved title is shown at once, before the service connection can supply a newer
			// one.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS);
			needRefresh = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: after a rotation savedInstanceState is non-null, so nothing auto-plays; a fresh
		// launch from the launcher auto-plays, and one from the notification does not.
		autoPlayOnStart = (savedInstanceState == null && fromNotification == false);

		// While the manager is busy, its coming broadcast delivers the playlist, so only the flags
		// are set below.
		if (Audio187352_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio187352_track_types, R.array.Audio187352_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed when track info is showing or being
				// restored.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			} else {
				// Non-expandable arrays are built into a playlist here, with no manager involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio187352/playlist_662278_571588_187352";
				expander = expander.fromResources(this, R.array.Audio187352_track_files, R.array.Audio187352_track_titles, R.array.Audio187352_track_descriptions, R.array.Audio187352_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start computes the flags; a recreated activity keeps the restored
			// values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio187352_track_types, R.array.Audio187352_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already under way shows the refresh animation, deferred through
			// progressPending if the menu is not built yet.
			if (Audio187352_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so colours come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyColors(-1);
	}

	/**
	 * -1 for background leaves the controls' background unchanged; the foreground is passed on,
	 * and -1 there again means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(foreground);
	}

	/**
	 * Sets the active tint from the swatch or theme, derives the inactive tint from it, then tints
	 * the controls; the shuffle and repeat indicators start inactive until their update methods
	 * run.
	 */
	private void applyColors(int foreground) {
		if (foreground == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeTint = foreground;
		}
		// Starts equal to the active tint so it still has a value when the theme attribute is
		// missing.
		inactiveTint = activeTint;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeTint);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * Play hands the whole playlist to the service, while previous and next go to the service only
	 * when this playlist is active; otherwise they move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The index sent is the playlist's current index, or 0 with no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				controlIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				controlIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
				startService(controlIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				// Without an active player only the highlighted row changes; nothing starts
				// playing.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleModeInternal(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleModeInternal(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then ALL_TRACKS, then
			// OFF again.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatModeInternal(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatModeInternal(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatModeInternal(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row's menu with the action as group id and the row position as item id; nothing
	 * is added for an invalid position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone is offered only on devices with a phone radio, the same rule
			// setAsSound enforces.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// The four cache entries appear only for downloadable items that are not live streams.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_cache_and_play);
				menu.add(MENU_ITEM_DOWNLOAD, position, 0, R.string.audio_context_menu_cache);
				menu.add(MENU_ITEM_SKIP_CACHE, position, 0, R.string.audio_context_menu_uncache);
				menu.add(MENU_ITEM_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
			}
			menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_reset);
		}
	}

	/**
	 * Reads the row position from the item id and the action from the group id; id -1 and unknown
	 * groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
		case MENU_ITEM_TRACK_INFO:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					// Only the item is stored here; showing the progress dialog runs
					// onPrepareDialog, which starts the lookup.
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case MENU_ITEM_RINGTONE:
			if (ringtoneAllowed) {
				// Where write-settings access is missing, that flow runs first and its result
				// resumes the storage permission check.
				if (canWriteSettings()) {
					requestSetAudioWithPermission(REQUEST_WRITE_PERMISSION_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, position);
				}
			}
			break;
		case MENU_ITEM_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestSetAudioWithPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, position);
				}
			}
			break;
		case MENU_ITEM_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestSetAudioWithPermission(REQUEST_WRITE_PERMISSION_ALARM, position);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, position);
				}
			}
			break;
		// Shares the text describeItem builds for the chosen row, falling back to the app name
		// when that text is empty.
		case MENU_ITEM_SHARE: {
			if (shareAllowed) {
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null) {
						String selectedLabel = describeItem(selectedItem);

						if (selectedLabel.length() == 0) {
							selectedLabel = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, selectedLabel);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		// Builds a play intent for this row and playlist, wraps it in a PendingIntent and hands it
		// to the cache download, so playback starts once the file is stored.
		case MENU_ITEM_DOWNLOAD_AND_PLAY: {
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = selectedItem.title;
					// The action is spelt out rather than taken from audioService, so this works
					// while the player is not bound.
					Intent autoPlayIntent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY", null, this, AudioService.class);
					autoPlayIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", position);
					autoPlayIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						autoPlayIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", playlist.id);
					}
					// The playlist id and the manager's preferences name let the player locate
					// this playlist without the activity.
					autoPlayIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX", Audio187352_PlaylistManager.getPrefsName());
					if (title != null && !title.isEmpty()) {
						autoPlayIntent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
					}
					Intent loadPlaylistIntent = Audio187352_PlaylistManager.createLoadIntent(this, "Audio187352_playlist.json");
					// Each PendingIntent gets its own request code from RequestCodes. With flags 0,
					// a matching earlier PendingIntent (same request code and an equal intent,
					// extras not counted) would be handed back with its old extras, and the wrong
					// track or playlist would play.
					autoPlayIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
					PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
					// If no PendingIntent comes back, the user is told and no download starts.
					if (autoPlayPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// The bound cache service takes the request directly; otherwise the same
					// request is sent as an intent that starts the service.
					if (cacheService != null) {
						cacheService.downloadAudio(selectedItem.uri, false, true, autoPlayPendingIntent);
					} else {
						Intent intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
						startService(intent);
					}
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			break;
		}
		// Queues a download without auto-play, through the bound service or a start intent.
		case MENU_ITEM_DOWNLOAD: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(selectedItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}
		// Cancelling needs the bound cache service; there is no intent fallback for it.
		case MENU_ITEM_SKIP_CACHE: {
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		}
		case MENU_ITEM_PLAY:
		case MENU_ITEM_PLAY_CONTEXT:
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when this row is the current track of the active playlist.
		case MENU_ITEM_PAUSE: {
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		}
		case MENU_ITEM_STOP: {
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		}
		// Rewinding the current track also seeks the player to 0; any other row only has its
		// stored progress reset, which needs the cache service. Rows are redrawn only when
		// something changed.
		case MENU_ITEM_REWIND: {
			boolean changed = false;
			if (audioService != null && playlist != null) {
				// Example: long-pressing row 4 while row 4 plays from this playlist seeks to 0;
				// long-pressing row 2 only resets row 2's saved progress.
				boolean current = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (current) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Deletes the cached file through the bound service, or through a start intent when it is
		// not bound.
		case MENU_ITEM_DELETE_FILE: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(selectedItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the scroll position and player state on every pause so refreshPlaylistView can
	 * restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Returns false for null or for the URI stored in lastBadHtml. Example: lastBadHtml null and a
	 * URI "x" give true.
	 */
	private boolean isNewHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on every showDialog, including for reused dialogs, so the info text and the lookup
	 * start belong here rather than in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is filled only while showingTrackInfo is set, which the OK and cancel
			// handlers clear.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section (artist, album, year, stream statistics, description) has a
				// heading, a divider and a text view, all hidden together when the value is null
				// or empty.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the new text has been laid out, so
							// the restored offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Three fetch paths follow. Streams get an HTML status fetch unless their URL was already
		// rejected. Assets are read through a file descriptor. Everything else goes through
		// StreamInfoTask. With no pending item, an empty info dialog is shown.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem selectedItem = pendingItem;
			if (selectedItem != null) {
				// Live streams never use the asset or stream readers below; they either fetch
				// status HTML or show what is known.
				if (selectedItem.type.isLiveStream()) {
					if (isNewHtml(selectedItem.uri)) {
						this.pendingItem = selectedItem;
						LoadListener task = new LoadListener(new Audio187352TrackResultCallback(this, selectedItem));
						this.trackInfoTask = task;
						task.execute(new String[]{selectedItem.uri});
						return;
					}
					if (handler != null) {
						// A rejected URL skips the fetch and shows the info from the item alone.
						handler.post(new Audio187352ShowTrackInfoRunnable(this, selectedItem));
					}
					return;
				}

				this.pendingItem = selectedItem;
				TrackInfoCallback callback = new Audio187352TrackInfoLoadedCallback(this, selectedItem);

				// Assets are passed as file descriptors; the path is prefixed with the playlist
				// folder when one is set.
				if (selectedItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String uri = selectedItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						// openFd throws IOException for a missing asset or one stored compressed.
						// The catch then closes the progress dialog with a message.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						// Both references are cleared so a saved state does not restart the failed
						// lookup.
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio187352TrackInfoErrorRunnable(this));
						}
					}
					return;
				}

				StreamInfoTask task = new StreamInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{selectedItem.uri});
				return;
			}

			// With no pending item the progress dialog is swapped for an info dialog with every
			// field empty.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = "";
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * Only records that a configuration change is keeping state; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is written only when set; the scroll offset is read from the live dialog
	 * only while it shows, otherwise no offset is saved and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(INSTANCE_TRACK_INFO_TASK, pendingItem);
		}
		outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(INSTANCE_TRACK_INFO_SHOWING, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(INSTANCE_START_PROGRESS, progressPending);
		outState.putBoolean(INSTANCE_NEED_REFRESH, needRefresh);
		outState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(INSTANCE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player and cache services and registers the receivers, each only if not already
	 * done, then shows the idle controls until the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding keeps a repeated onStart from binding while the first connection is still
		// pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and player type ride on the bind intent.
			Intent startIntent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService's return value is stored, so a failed bind is retried on the next onStart.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// onStop sets each receiver to null, so every start registers fresh instances.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Only expandable playlists are refreshed: an expanded status expands again, a saved one
	 * reloads with a 24-hour max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio187352_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Undoes what onStart set up, after saving an expandable playlist and cancelling the cache
	 * sync.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written out before leaving, unless the manager is saving or
		// expanding it.
		if (playlistExpandable && !(Audio187352_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// A pending bind is unbound too, since bindService already registered the connection.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// stopBlinking needs the label; without it only the blinker is stopped.
		if (currentTimeView != null) {
			stopBlinking();
		} else if (blinker != null) {
			blinker.stop();
		}
		// The cached views are dropped so later updates look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running track info lookup so its result is not delivered after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shows pause only when playing and this playlist is active, otherwise play; the two buttons
	 * are never visible together.
	 */
	private void updatePlayPauseButtons(boolean continuePlaying) {
		boolean visible = continuePlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-reads the seek bar and fills the whole control area from the service when this playlist
	 * is active; otherwise it shows idle values and redraws the rows.
	 */
	private void updateNowPlaying() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no text is stored,
					// or the stored text is the "no track" placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the once-a-second progress loop only while the service reports
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Dragging updates the time label at once, but the player seeks only while this
				// playlist is active.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: disabled seek bar, zero times, the "no track" title and no blinking.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Looks the view up once and reuses it.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is saved across recreation and compared in updateNowPlaying, so every title
	 * change must go through this method.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Expands the refresh item's action view; without the item it only records the request in
	 * progressPending.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the pending flag even when no menu item exists, so a later menu does not start the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the playlist's index, hands the list to the service and sends a play intent for the
	 * row; nothing is sent when the adapter has no item there or the service is not bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter must be a PlaylistAdapter, as refreshPlaylistView creates it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached title view makes updateNowPlaying take the new now-playing text.
			trackTitleView = null;
			// When unbound, the play intent is reused to bind, and onServiceConnected refreshes
			// the controls.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restores the saved scroll index,
	 * then runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187352));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the player is stopped, or paused on another playlist,
				// so it never interrupts this playlist's paused track.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The track index is consumed even if nothing played, while autoPlayOnStart is
				// cleared below only when one of these branches ran.
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method ends here; with no bound service nothing is
				// consumed, and onServiceConnected handles it later.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Stores the first fully visible row, and the playlist's player state and current index when a
	 * playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With no TelephonyManager the device is assumed to have a phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm != null) ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
	}

	/**
	 * Reconciles each row's cache record with the files on disk and the player's state on a worker
	 * thread, and redraws the rows on the main thread if any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheConnection before execute; all fields are read through it from the
		 * background thread.
		 */
		Audio187352 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist list = activity.playlist;
			if (list != null && activity.cacheService != null) {
				// Works on a snapshot of the items, so changes to the playlist during the sync do
				// not affect the loop.
				List<AudioItem> items = list.snapshot();
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the player bound, playing states are reconciled as well; the else branch
				// fixes only the downloaded flags.
				if (activity.audioService != null) {
					boolean currentPlaylist = list.isSameAs(activity.audioService.getPlaylist());
					// When another playlist plays, currentPlaylist is already false, so the
					// current-item branch below cannot run.
					AudioItem currentItem = (currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = items.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = items.get(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A record marked downloaded whose file is missing, or with
								// caching disabled, loses its flag. Example: cache disabled and
								// downloaded true gives setDownloaded(false) and changed true.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag either gains the flag
									// when the file exists or falls back to NONE.
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// state was read before the calls above, so it reflects the record
								// as it was at the start of this item.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are queued again only when auto-download is on and
								// the item is downloadable and not live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentItem)) {
									// A record still marked playing or streaming for a track that
									// is not playing now is set to STOPPED.
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the player: streaming or playing
							// while it plays, paused while paused, and unchanged when stopped.
							if (currentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = items.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = items.get(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Example: a downloaded record whose file still exists is skipped
								// by continue and changed stays as it was.
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean result reaches onPostExecute on the main thread.
			return new Boolean(changed);
		}

		/**
		 * Redraws only when a record changed and the task was not cancelled, since onStop cancels
		 * it before unbinding.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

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
	 * Applies the manager's results: a loaded or expanded list replaces the playlist field, takes
	 * the stored modes and goes to the service; a missing saved list triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, so the comparison uses the old list; a
				// service with no list counts as current.
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The stored modes are read first and applied to the new list, so the user's
				// choices override whatever the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updated = Audio187352_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Must run after the field is set, since syncServicePlaylist compares the
					// service's list with that field.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list, with its modes now applied, is written back through the
					// manager.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateNowPlaying();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was saved to load, so the playlist is built from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updated = Audio187352_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev571588.app662278.Audio187352.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for an unknown status name; only an
					// expanding error stops the animation.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch (state) {
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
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
	 * Updates the controls from the player's broadcasts, but only while this activity's playlist
	 * is the one in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!(isPlaylistActive())) {
				return;
			}
			if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
				intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title and the pause button at once and resets the time
				// to zero before playback begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped finds the seek bar if needed, zeroes the controls and blanks the title
				// unless it shows the "no track" text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing refreshes everything through updateNowPlaying, which also starts the
				// progress loop.
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and starts the blinking time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so row state shown by the adapter follows
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while no seek bar has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the "no track" placeholder; text that arrives while stopped
				// blanks a real title instead.
				String text = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// was.
				String text = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
}
