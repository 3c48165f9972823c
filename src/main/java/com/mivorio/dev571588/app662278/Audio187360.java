/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle, repeat and a seek
 * bar. Playback is delegated to a bound AudioService and downloads to a bound AudioCacheService.
 * Loading, expanding and saving the playlist go to Audio187360_PlaylistManager as started-service
 * requests, and the results come back as local broadcasts. onCreate builds or requests the
 * playlist, and onStart binds both services and registers three receivers. The connection
 * callbacks and receivers keep the field playlist, the service's playlist and the controls in
 * step, and onStop saves, cancels, unbinds and unregisters. Shuffle and repeat modes live in
 * shared preferences and are read back on each use.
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
 * Acts as its own click, row-click and row-context-menu listener. refreshAdapter passes this
 * instance three times to the PlaylistAdapter constructor, so row taps reach onItemClick and
 * long-presses reach onCreateItemContextMenu.
 */
public class Audio187360 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * A value of -1 means the app name resource is not resolved yet. onCreate fills it once from
	 * AppInfo, and the share actions use it to build their fallback text.
	 */
	int appNameRes = -1;
	/**
	 * Holds the pending request code (1, 2 or 3) and the playlist row across the rationale dialog,
	 * the system permission prompt and the write-settings screen. Every path that ends, declines
	 * or completes the flow sets both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private static boolean enabled = true;
	/**
	 * Static, so all instances share one checker. isParentReachable passes it this activity and
	 * the literal "material".
	 */
	private static MivorioActivity.NavigationChecker parentHelper = new MivorioActivity.NavigationChecker();
	
	private int toolbarColor;
	
	private Playlist playlist;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused, so quick repeated taps on shuffle or repeat replace the text shown
	 * instead of queueing one toast per tap.
	 */
	private Toast toast = null;
	
	/**
	 * Both start as a translucent white and are replaced by applyColorTheme. The active colour
	 * marks enabled controls; the inactive one marks shuffle or repeat when they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * These gate which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. showShareAction decides whether onCreateOptionsMenu
	 * keeps the toolbar share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	
	/**
	 * Builds "title (artist, album, year)" and lists only the non-empty parts. For title "Song",
	 * artist "A", no album and year "2001" the result is "Song (A, 2001)". For a remote item " "
	 * plus its URI is added. The whole string is then placed into the listening_to format.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		String s = "";
		
		if (audioItem != null)
		{
			String name = audioItem.title;
			if (name != null && name.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean bArtist = (artist != null && artist.length() > 0);
				boolean bAlbum = (album != null && album.length() > 0);
				boolean bYear = (year != null && year.length() > 0);
				
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty. With no artist but album "Best" and year "1999", the branches give
				// "Song (Best, 1999)".
				if (bArtist || bAlbum || bYear)
				{
					name += " (";
					if (bArtist)
					{
						name += artist;
						if (bAlbum)
							name += ", " + album;
						if (bYear)
							name += ", " + year;
					}
					else if (bAlbum)
					{
						name += album;
						if (bYear)
							name += ", " + year;
					}
					else if (bYear)
						name += year;
					
					name += ")";
				}
				
				s = name;
				
				// Only remote items get the URI appended. The length check keeps a leading space
				// out if the name part were ever empty.
				if (audioItem.isRemote())
				{
					if (s.length() > 0)
						s += " ";
					s += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				
				if (uri != null && uri.length() > 0)
					s = audioItem.uri;
			}
		}
		
		// Every path ends here, including a null item, so callers always receive the formatted
		// listening_to text rather than the raw name.
		s = getString(R.string.listening_to, s);
		return s;
	}
	
	/**
	 * This is the storage step of the set-as-sound flow. If WRITE_EXTERNAL_STORAGE is already
	 * granted, setAsSound runs at once. If not, the system prompt is shown, after a rationale
	 * dialog when Android asks for one, and the result arrives in onRequestPermissionsResult with
	 * the same request code. The code and row are stored first because that callback carries no
	 * row index.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int trackIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog's OK button requests the permission with
			// pendingPermissionRequest, which still equals requestCode unless the dialog flow
			// cleared it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio187360.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio187360.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							// Cancel and any other button both drop the pending state, so a later
							// permission result cannot apply to a stale row.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface d)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showPermissionDialog(getString(R.string.file_save_permission_request), click, cancel);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio187360.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
			}
			
		}
		else
		{
			// Codes 1, 2 and 3 are the same values as MENU_RINGTONE, MENU_NOTIFICATION and
			// MENU_ALARM, because onContextItemSelected passes the menu group id as the request
			// code.
			switch (requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);	
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);	
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);	
					break;
			}
			
			// The pending fields are cleared after a direct run, so onActivityResult or a late
			// permission result finds nothing left to repeat.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Maps request codes 1 to 3 to the three RingtoneManager types and uses the stored
	 * pendingTrackIndex for the row. The pending fields are cleared after every outcome, including
	 * a denial and codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
			case 1 :
			{
				// grantResults can be empty when the permission request is interrupted, so the
				// length is checked before index 0 is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					// Permission granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);	
				} 
			}	
			break;
			
			case 2 :
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					// Permission granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);	
				} 
			}	
			break;
			
			case 3 :
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					// Permission granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);	
				} 
			}	
			break;
			
			default :
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		
		
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	
	// Result of the write settings screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Code 50 is the request code used when the write-settings screen was opened. On return,
		// the permission is checked again, because the result code does not say whether the user
		// turned it on. If it is on, the flow moves on to the storage step with the saved row.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// If the user cancelled the dialog in the meantime, both fields are -1 and nothing
				// runs.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * This is the first step on devices where canWriteSettings is false. After the user confirms
	 * the dialog, the system ACTION_MANAGE_WRITE_SETTINGS screen for this package opens, and the
	 * flow resumes in onActivityResult under code 50.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
	{	 
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI is what makes the settings screen open directly on
						// this app's entry.
						intent.setData(Uri.parse("package:com.mivorio.dev571588.app662278"));
						Audio187360.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface d)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), click, cancel);
		
	}
	
	/**
	 * The same click listener is bound to both buttons and tells them apart by the which argument.
	 * Dismissing by back or touching outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which can be the
	 * same object after onServiceConnected adopts the service copy. It then updates the icon,
	 * stores the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		
		if (p != null)
		{
			p.shuffleMode = mode;
			
			// The service's list is shuffled only when there is no activity playlist or when
			// hasSameOrder returns false for it. When it returns true, the service's order is left
			// as it is.
			boolean sameList = true;
			if (playlist != null)
				sameList = !p.hasSameOrder(playlist);
			
			if (mode == Playlist.ShuffleMode.SHUFFLE && sameList)
			{
				p.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		// Stored as the enum name under SHUFFLE_MODE_PREF so getShuffleMode can read it back with
		// valueOf. commit writes it synchronously before the method returns.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		
		// The options-menu path passes null here and gets no toast; the shuffle and repeat buttons
		// pass a message.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Same pattern as setShuffleMode. The service is told through setRepeatMode, the local
	 * playlist field is set directly, and the enum name is stored under REPEAT_MODE_PREF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * The Toast is created lazily with empty text and then reused. setText followed by show
	 * replaces whatever it was already showing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Shows exactly one of the two buttons. Pause is visible only when the caller says playing and
	 * the service holds this playlist; in every other case, play is visible. The button views are
	 * looked up lazily because onStop does not clear them but they may not exist yet.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean bool = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (bool)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)					
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (bool)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * This is the running metadata lookup started by onPrepareDialog. The progress dialog's cancel
	 * listener and onDestroy cancel it, and showTrackInfo and refreshTrackInfo drop it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * isNewTrackInfoUrl compares against this value. It is saved and restored under the key
	 * "LastBad7Html", so it survives recreation.
	 */
	volatile String lastBadHtmlUrl;
	private View trackInfoView;
	/**
	 * These fields feed onPrepareDialog for DIALOG_TRACK_INFO and are written to and read from the
	 * instance state. This lets the info dialog show the same text after the activity is
	 * recreated.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * This is the item whose info is being fetched. If it is non-null in saved state, onCreate
	 * treats the lookup as still in progress.
	 */
	AudioItem trackItem;
	
	/**
	 * Called with the lookup result. The task fields are cleared at once, and the dialog work is
	 * posted to the handler so it runs on the main thread. The progress dialog is removed, the
	 * text fields are filled and DIALOG_TRACK_INFO is shown; onPrepareDialog then reads the
	 * fields.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult shoutcastInfo)
	{
		trackInfoTask = null;
		trackItem = null;
		
		if (handler == null)
			return;
		
		Runnable runnable = new Runnable()
		{
			public void run()
			{	
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				
				// Set title.
				String title = "";
				String shoutcast = "";
				
				// TrackResult.empty() is compared by reference, so only that exact instance counts
				// as "no station info".
				if (shoutcastInfo != null && shoutcastInfo != TrackResult.empty())
				{
					final String separator = System.getProperty("line.separator");
					// When the station reports a current song, it goes under the item title after
					// two line separators, e.g. "Radio X", blank line, "Some Song". Otherwise only
					// the item title is used.
					if (shoutcastInfo.getSongTitle().length() > 0)
						title = item.title + separator + separator + shoutcastInfo.getSongTitle();
					else
						title = item.title;
					
					// Builds five lines: online or offline (any non-zero status counts as online),
					// current and unique listeners, peak, maximum and bitrate, each formatted by
					// its string resource.
					shoutcast =
						getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners,
									shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
				}	
				else
				{
					title = item.title;
				}
				
				trackInfoTitle = title;
				trackInfoShoutcast = shoutcast;
				
				// Artist, album and year are blanked so that values from an earlier track are not
				// shown; in this path only the title, station block and description are filled.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				
				// A new result always opens scrolled to the top, and showingTrackInfo marks the
				// dialog as open so onPrepareDialog fills it and onSaveInstanceState records it.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				
				isNewTrackInfoUrl(item.uri);
			}
		};
		
		handler.post(runnable);
	}
	
	/**
	 * True for any non-null URL that differs from lastBadHtmlUrl. While lastBadHtmlUrl is null,
	 * every non-null URL counts as new. onPrepareDialog uses the result to choose between fetching
	 * live-stream info and showing what is already known.
	 */
	private boolean isNewTrackInfoUrl(String url)
	{
		return (url != null && !url.equals(lastBadHtmlUrl));
	}
	
	/**
	 * Ends the finished lookup, so that the dialog it fills is not taken for one still pending
	 * and opens scrolled to the top.
	 */
	void refreshTrackInfo()
	{
		trackInfoTask = null;
		trackItem = null;
		trackInfoScrollY = 0;
	}
	
	/**
	 * Posted rather than run inline when the progress dialog is prepared without an item. The
	 * dialog is then removed after the current prepare call returns, instead of during it.
	 */
	private final class TrackInfoCancelRunnable implements Runnable
	{
		public void run()
		{
			removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}
	
	/**
	 * autoStartPending asks for track 0 to play once both the playlist and the service exist, and
	 * autoPlayTrack asks for a specific row (-1 means none). Whichever of onServiceConnected and
	 * refreshAdapter first has both the playlist and the service uses them up.
	 */
	private boolean autoStartPending;
	private int autoPlayTrack = -1;
	
	/**
	 * The time views are looked up lazily and cached, and nothing happens when the layout lacks
	 * them. The same holds for setTotalTime below.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/**
	 * statusText is stored even if the title view is missing. That way it is saved in instance
	 * state and can later be compared against the no_track text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException. The result fills the "unable to set" toasts.
	 */
	private String getSoundTypeLabel(int soundType)
	{
		int resId = R.string.ringtone;
		
		switch (soundType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(resId);
	}
	
	/**
	 * The first argument is a playlist row index, since context-menu item ids carry row positions.
	 * The checks run in this order: external storage mounted, playlist present, index valid, not a
	 * live stream, telephony present for a ringtone. Only then is SetRingtoneService started with
	 * the item, the playlist folder and the tone type.
	 */
	private void setAsSound(int menuItemId, int toneType)
	{
		// The literal "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{	
				AudioItem item = null;
				
				if (playlist.isValidIndex(menuItemId))
					item = playlist.getItem(menuItemId);
				
				if (item != null)
				{
					// Disallow streams.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(toneType)),  Toast.LENGTH_LONG).show();
						return;
					}
					
					// Disallow ringtone without telephony.
					if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,  Toast.LENGTH_LONG).show();
						return;
					}
					
					
					// Hand the item to SetRingtoneService.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", toneType);
					
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,  Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(toneType)),
				Toast.LENGTH_LONG).show();
		}
	}
	
	private static String formatTime(int value)
	{
		return TimeFormatter.format(value);
	}
	
	// Fixed flags; callers ignore the result except where it is passed on.
	private static boolean isPlaybackRefreshEnabled()
	{
		return true;
	}
	
	private static boolean isSeekBarTraceEnabled()
	{
		return false;
	}
	
	private static boolean isNowPlayingTraceEnabled()
	{
		return true;
	}
	
	private static boolean isCacheSyncEnabled()
	{
		return false;
	}
	
	/**
	 * Evaluates to "audio_event".
	 */
	private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";
	
	private static String getEventName()
	{
		return EVENT_NAME;
	}
	
	/**
	 * These are the ids of managed dialogs created by onCreateDialog. Id 3 is the progress dialog
	 * shown while a lookup runs, and id 2 shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * On every connection, cacheConnection merges this file into the cache service.
	 */
	private static final String FILENAME_DATA = "Audio187360_cache.dat";
	
	/**
	 * These shared preferences hold the shuffle and repeat modes. The scroll and player state use
	 * getPreferences, which is a separate file private to the activity.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev571588.app662278.AudioActivity";
	
	/**
	 * The key "PLAYLIST_MODE" holds a ShuffleMode name and "REPEAT_MODE" holds a RepeatMode name.
	 */
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	
	private TextView titleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * The text last passed to setTrackTitle. The receiver and updatePlaybackUi compare it with the
	 * no_track string to decide whether to replace or blank the title.
	 */
	private String statusText;
	
	private boolean blinkVisible = false;
	
	/**
	 * Each tick flips the current-time view between visible and invisible, which makes the time
	 * blink while playback is paused. blinkVisible alternates on every run.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * After stopping, the time view is forced visible so a blink cannot leave it hidden. Nothing
	 * happens while the view has not been looked up.
	 */
	void stopBlinking()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * serviceBound is set once connected. serviceBinding marks a bind request made since the last
	 * onStop. onStart and onStop check both, so each bindService gets one unbindService.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private LocalBroadcastManager broadcastManager;
	
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// The service object comes from the binder's serviceRef. The controls are refreshed first,
		// and the title starts blinking if this playlist is paused. Then the two playlists are
		// reconciled and any pending autoplay request is used.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			updatePlaybackUi();
			isSeekBarTraceEnabled();
			
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null)
					titleBlinker.start();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// If the service already holds a non-empty list that isSameAs this one, its object
				// is adopted so both sides share index and state. If it holds nothing or an empty
				// list, it is given this playlist. Any other non-empty list is left alone.
				if (p != null && p.size() != 0)
				{
					// Take over the service's copy of the same playlist.
					if (playlist.isSameAs(p))
					{
						// From here on, the activity and the service reference one Playlist
						// object, so index and mode changes made on either side are visible to the
						// other.
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(isCacheSyncEnabled());
						isCacheSyncEnabled();
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isCacheSyncEnabled());
				}
				
				isCacheSyncEnabled();
				
				// autoPlayTrack takes precedence over autoStartPending. Both are cleared after
				// use, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					playTrackAt(0);
					autoStartPending = false;
				}
			}
			
			// The icons are read back from preferences rather than from either playlist, so they
			// match what the user last chose.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	private CacheClient cacheClient;
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On each connection, the cache service is pointed at "audio_cache.dat" and FILENAME_DATA
		// is merged into it. A new CacheSyncTask then reconciles every row's cache record with the
		// files on disk.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile(FILENAME_DATA);
			isCacheSyncEnabled();
			
			// Each connection brings the rows' cache records into step with the files.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio187360.this;
			cacheSyncTask.execute();
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheClient = null;
			isCacheSyncEnabled();
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service's playlist isSameAs this one, so playback
			// started from another screen does not change these controls.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
				intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
				
				// valueOf throws on a null or unknown name, so the STATE extra must be a
				// PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state)
				{
					// updatePlaybackUi reloads duration and position and starts the one-second
					// polling. Showing pause and stopping the blink mark active playback.
					case Playing:
					{
						isPlaybackRefreshEnabled();
						updatePlaybackUi();
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
					}
					
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						if (titleBlinker != null)
							titleBlinker.start();
						
						break;
					}
					
					// Resets the seek bar and time to zero. The title is blanked only when it does
					// not already read no_track, so the no_track text survives a stop.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						
						updatePlayPauseButtons(false);			
						
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					
					// Preparing already shows the pause button and the service's now-playing text,
					// so the controls look active while the track loads.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						
						stopBlinking();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					
					default:
						break;
				}
				
				// Every state change redraws all rows, so per-row indicators follow the player.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
				
			}
			else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only update on progress changed if the seekbar is visible.
				if (seekBar != null)
				{
					// The same value drives the seek bar and the time label. This works because
					// updatePlaybackUi sets the bar's max from getDuration, which is in the same
					// unit.
					int pos = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(pos);
					setCurrentTime(formatTime(pos));
				}
				else
				{
					isSeekBarTraceEnabled();
				}
			}
			else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTraceEnabled();
				
				// An empty or missing text becomes no_track. When the service is stopped and the
				// title is not no_track, the title is blanked instead, matching the Stopped
				// branch.
				String text = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null)
				{
					if ((audioService.getState() == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action))
			{
				// Error messages from the player take the title slot; a missing message leaves the
				// title unchanged.
				String text = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheSyncEnabled();
		}
	}
	
	/**
	 * Registered in onStart and unregistered and nulled in onStop. A null value means it is not
	 * registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev571588.app662278.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * progressPending asks for the refresh spinner to be expanded once the menu item exists.
	 * needRefresh decides whether the menu keeps the refresh item. playlistExpandable records
	 * Playlist.isExpandable for the resource arrays. All three are saved in instance state.
	 */
	private boolean progressPending;
	private boolean needRefresh;
	private MenuItem refreshItem;
	private boolean playlistExpandable;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio187360_PlaylistManager. The new list is taken from the manager's static current
	 * playlist, because the broadcast itself carries only the action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced. The flag is true when the service
				// has no playlist or its playlist isSameAs the old one, so a different list
				// playing elsewhere is not swapped out.
				boolean updateService = false;
				
				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					
					if (p == null || p.isSameAs(playlist))
						updateService = true;
				}
				
				// The stored modes are stamped onto the newly loaded list, so modes inside the
				// saved file cannot override the user's last choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist p = Audio187360_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// The freshly loaded list is sent back to be saved, with the stored modes
					// applied.
					savePlaylistToService();
					
					// updateService can only be true when audioService was non-null above, so this
					// dereference relies on that check.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					isPlaybackRefreshEnabled();
					updatePlaybackUi();
					isSeekBarTraceEnabled();
					
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
					
					isCacheSyncEnabled();
				}
			}
			else if ("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist was found, so the list is rebuilt from the resource
				// arrays. The answer arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except that no save request or playback refresh
				// follows, since the expand request already asked for saving afterwards. The
				// spinner is collapsed even when no playlist came back.
				boolean updateService = false;
				
				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					
					if (p == null || p.isSameAs(playlist))
						updateService = true;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist p = Audio187360_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					isCacheSyncEnabled();
				}
				
				collapseRefreshAction();
			}
			else if ("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
				
				if (statusName != null)
				{
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING changes
					// anything here: it collapses the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							collapseRefreshAction();
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	// Brings the service's playlist position over to the newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				
				// The index is carried over only when the service's list is not equal to the old
				// playlist but isSameAs the new one. The service's own index is kept if its item
				// matches the service's current item; otherwise the item is searched by identity,
				// then by URI. For example, a track at row 4 of the old order found at row 2 makes
				// row 2 current.
				if (!current.isEqualTo(playlist))
				{
					// Returning here leaves the service's playlist untouched, so a different list
					// it is playing is not replaced.
					if (!current.isSameAs(newPlaylist))
						return;
					
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// The new list copies the service's player state, so rows and saved state reflect
				// playback that began before the reload.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Places an empty list built with the current modes into the manager, then starts EXPAND with
	 * the four resource arrays and asks for a save afterwards. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR broadcast collapses it.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio187360/playlist_662278_571588_187360";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The id is the activity's class name. MENU_DOWNLOAD passes this id in the play intent so
		// the service can recognise this playlist.
		expander.id = getClass().getName();
		
		Audio187360_PlaylistManager.setCurrentPlaylist(expander.build());
		
		Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio187360_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187360_track_files);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187360_track_titles);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187360_track_descriptions);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187360_track_types);
		
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		expandRefreshAction();
	}
	
	/**
	 * When the menu has not been created yet, only a flag is set, and onCreateOptionsMenu expands
	 * the item once it exists.
	 */
	private void expandRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			// Started again once the menu item exists.
			progressPending = true;
		}
	}
	
	/**
	 * The flag is cleared even without a menu item, so a menu created later does not start a
	 * spinner for finished work.
	 */
	private void collapseRefreshAction()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		
		progressPending = false;
	}
	
	private int displayRotation = -1;
	
	/**
	 * The adapter is created on the first call and only re-pointed at the new playlist afterwards.
	 * The scroll position saved by savePlaylistState is then restored. Finally any autoplay
	 * request is used, but only when the service is stopped or is paused on a different list, so
	 * ongoing playback is never interrupted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187360);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		final String LIST_INDEX_KEY = "listIndex";
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrackAt(autoPlayTrack);
				// autoPlayTrack is cleared even when the condition kept playback from starting, so
				// the request is tried only once.
				autoPlayTrack = -1;
			}
			else if (autoStartPending)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrackAt(0);
			}
			else
			{
				// Nothing pending; returning skips the reset below, which would be a no-op anyway.
				return;
			}
			
			autoStartPending = false;
		}
	}
	
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * A missing preference reads as OFF. valueOf throws if a stored name is not a RepeatMode
	 * constant. Because valueOf returns a constant or throws, the fallback to the playlist, the
	 * service or OFF runs only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * Mirrors getRepeatMode with SEQUENTIAL as the default when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	private SeekBar seekBar;
	
	/**
	 * Polls the service once a second while it plays and reposts itself through the seek bar. The
	 * chain stops on the first run that finds the service gone, the seek bar null or playback not
	 * running. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			
			if (seekBar == null)
			{
				isSeekBarTraceEnabled();
				return;
			}
			
			int pos = audioService.getCurrentPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTime(formatTime(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};
	
	/**
	 * Stores the first fully visible row (0 if none) as "listIndex", and when a playlist exists
	 * also its player state name and current index. refreshAdapter reads "listIndex" back to
	 * restore the scroll.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			
			final String LIST_INDEX_PREF = "listIndex";
			final String PLAYER_STATE_PREF = "playerState";
			final String CURRENT_TRACK_PREF = "currentTrack";
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_PREF, position);
					
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service's playlist isSameAs this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean bool = false;
		
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			bool = true;
		
		return bool;
	}
	
	/**
	 * False while the cache service is unbound or the path is null or empty. Otherwise the cache
	 * service resolves the path and the file's existence is checked.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
	 * one. A Wi-Fi-only tablet reports PHONE_TYPE_NONE, so the ringtone entry is hidden there and
	 * setAsSound refuses it.
	 */
	private boolean hasTelephony()
	{
		boolean bool = false;
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			bool = true;
		
		return bool;
	}
	
	/**
	 * Settings.System.canWrite exists from API 23 (M) on. Earlier versions report true, so only
	 * newer devices go through the write-settings screen.
	 */
	private boolean canWriteSettings()
	{
		boolean bool = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			bool = Settings.System.canWrite(this);
		
		return bool;
	}
	
	private static final String FILENAME_PLAYLIST = "Audio187360_playlist.json";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the controls and list are set up before saved state restores the title
		// and flags. The intent's autoplay extras are read before the playlist is built or
		// requested, because refreshAdapter may use them at once.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio187360_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// one set here.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null)
			b.setOnClickListener(this);
		
		b = (ImageButton)findViewById(R.id.next);
		if (b != null)
			b.setOnClickListener(this);
		
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null)
			b.setOnClickListener(this);
		
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null)
			b.setOnClickListener(this);
		
		// The recycler is required. It is not null-checked here, and later code such as the
		// receivers and playTrackAt dereferences it directly.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameRes(this);
		
		boolean gotTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			// These keys must match the literals written in onSaveInstanceState.
			final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
			final String GETTING_METADATA_FOR_ITEM = "GettingTrackInfo";
			final String LAST_BAD_HTML_URL = "LastBad7Html";
			final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
			final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
			final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
			final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
			final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
			final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
			final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
			
			final String START_PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
			final String NEED_REFRESH_KEY = "NeedRefreshAction";
			final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
			final String STATUS_TEXT_KEY = "StatusText";
			
			gotTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = gotTrackInfo;
			
			lastBadHtmlUrl = savedInstanceState.getString(LAST_BAD_HTML_URL);
			// A saved trackItem means a lookup was in progress. Setting gotTrackInfo makes the
			// playlist load below pass 0 instead of the 24-hour age.
			trackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_METADATA_FOR_ITEM);
			if (trackItem != null)
				gotTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_PENDING_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		
		if (intent != null)
		{
			final String AUTOPLAY_KEY = "AutoPlayTrack";
			
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_KEY, -1);
			
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Track 0 starts on a fresh launch, but not when the notification reopens the screen.
		autoStartPending = savedInstanceState == null && !fromNotification;
		
		// If the manager is idle, this decides between loading a saved expandable list and
		// building a fixed list from resources at once. If it is busy, results arrive through the
		// receiver registered in onStart, and only the spinner is restored here.
		if (!Audio187360_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio187360_track_types, R.array.Audio187360_track_files);
			
			if (playlistExpandable)
			{
				// Load the saved playlist.
				needRefresh = true;
				
				// 86400000 ms is 24 hours. While a track info dialog is being restored, 0 is
				// passed instead.
				loadPlaylist(!showingTrackInfo && !gotTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A list that cannot be expanded is built synchronously from the four resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio187360/playlist_662278_571588_187360";
				Playlist.PlaylistExpander pe = expander.fromResources(this, R.array.Audio187360_track_files,
					R.array.Audio187360_track_titles, R.array.Audio187360_track_descriptions, R.array.Audio187360_track_types);
				pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.id = getClass().getName();
				
				playlist = pe.build();
				
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio187360_track_types, R.array.Audio187360_track_files);
				
				// needRefresh is decided only on a fresh launch; after recreation, the restored
				// value stands.
				needRefresh = playlistExpandable;
			}
			
			if (Audio187360_PlaylistManager.isExpanding(this))
			{
				// The expander service is running.
				expandRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Save screen rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 asks applyColorTheme to take its colour from the toolbar theme.
		applyColorTheme(-1);
	}
	
	/**
	 * With -1, the foreground colour of the toolbar theme becomes the active colour; if that theme
	 * attribute is missing, activeColor keeps its earlier value. The inactive colour is the
	 * theme's secondary colour derived from the active one. Since -1 is also opaque white
	 * (0xFFFFFFFF), passing white takes the theme path too.
	 */
	private void applyColorTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		// Shuffle and repeat start out dimmed here; updateShuffleIcon and updateRepeatIcon
		// recolour them when they are on.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}
	
	/**
	 * SHUFFLE only recolours the button and keeps its current drawable. SEQUENTIAL and any other
	 * value reset the standard shuffle icon and dim it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (b != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				
				case SHUFFLE:
				{
					b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				default:
				{
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS uses the plain repeat icon in the active
	 * colour, and OFF uses it dimmed.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView b = (ImageView)findViewById(R.id.indicator_repeat);
		if (b == null)
			return;
		
			switch (mode)
			{
				case OFF:
				{
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				
				case ONE_TRACK:
				{
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				
				case ALL_TRACKS:
				{
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				
				default:
				{
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
	}
	
	// Brings the cache state of each playlist item in line with the files and the service.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute. doInBackground reads the owner's fields from the
		 * worker thread, and onPostExecute redraws the rows on the main thread only when something
		 * changed and the task was not cancelled.
		 */
		Audio187360 owner;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean dirty = (Boolean)result;
			
			if (!isCancelled() && dirty && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean dirty = false;
			// The playlist is captured once. If the activity replaces its playlist during the run,
			// this pass still walks the old list.
			Playlist list = owner.playlist;
			
			if (list == null || owner.audioCacheService == null)
			{
				if (owner.playlist != null)
				{
					AudioCacheService s = owner.audioCacheService;
				}
				
				return new Boolean(false);
			}
			
			// deleteDownloads holds CacheSettings.isCacheEnabled(); when it is false, every
			// downloaded record is reset as if its file were missing. playQueued holds
			// isAutoDownloadEnabled() and controls whether QUEUED items are started.
			boolean deleteDownloads = CacheSettings.isCacheEnabled();
			boolean playQueued = CacheSettings.isAutoDownloadEnabled();
			
			if (owner.audioService != null)
			{
				boolean playlistIsActive = list.isSameAs(owner.audioService.getPlaylist());
				// When another list is active, an empty item is used so that no row matches the
				// current item.
				AudioItem currentItem = playlistIsActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
				
				int count = list.size();
				
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = list.getItem(i);
					if (item == null)
						continue;
					
					final String uri = item.uri;
					boolean isCurrentItem = item.matches(currentItem);
					
					if (owner.audioCacheService.isTracked(uri))
					{
						// If the cached file is gone, bring the cache item up to date.
						
						CacheItem info = owner.audioCacheService.getCacheItem(uri);
						
						// The downloaded flag is kept only if caching is enabled and the file
						// exists; otherwise it is cleared.
						if (info.downloaded)
						{
							if (!(deleteDownloads && owner.isCachedFilePresent(info.fileName)))
							{
								owner.audioCacheService.setDownloaded(uri, false);
								dirty = true;
							}
						}
						else if (info.state == CacheItem.CacheState.DOWNLOADED)
						{
							if (deleteDownloads && owner.isCachedFilePresent(info.fileName))
								owner.audioCacheService.setDownloaded(uri, true);
							else
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							
							dirty = true;
						}
						
						CacheItem.CacheState cacheState = info.state;
						
						// Check for queued files and start them if playQueued is true.
						if (playQueued && cacheState == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
							{
								owner.audioCacheService.queueDownload(item.uri);
							}
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							&& (!playlistIsActive || !isCurrentItem))
						{
							// Flag streaming or playing files as stopped unless they are the service's current track.
							owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
							dirty = true;
						}
						
					}
					
					// Check the current item against the service.
					if (playlistIsActive && isCurrentItem)
					{
						if (owner.audioService.isPlaying())
						{
							if (owner.audioService.isStreaming())
							{
								// Buffering a stream.
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							}
							else
							{
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							
							dirty = true;
						}
						else if (owner.audioService.isPaused())
						{
							owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							dirty = true;
						}
					}
				}
			}
			else // No AudioService.
			{
				int count = list.size();
				
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = list.getItem(i);
					if (item == null)
						continue;
					
					String uri = item.uri;
					
					if (owner.audioCacheService.isTracked(uri))
					{
						CacheItem info = owner.audioCacheService.getCacheItem(uri);
						
						if (info.downloaded)
						{
							// continue skips the dirty flag when the record already matches the
							// disk, so an unchanged pass causes no redraw.
							if (deleteDownloads && owner.isCachedFilePresent(info.fileName))
								continue;
							
							owner.audioCacheService.setDownloaded(uri, false);
						}
						else
						{
							if (info.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							
							if (deleteDownloads && owner.isCachedFilePresent(info.fileName))
								owner.audioCacheService.setDownloaded(uri, true);
							else
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
						}
						
						dirty = true;
					}
					
				}
			}
			
			return new Boolean(dirty);
		}
		
	}
	
	private CacheSyncTask cacheSyncTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Binds the playback service with the START action, binds the cache service and registers
	 * three local receivers. Each step is guarded, so a second onStart without an onStop does not
	 * bind or register twice. updatePlaybackUi then shows the idle state until the service
	 * connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			// The action and the PLAYER_TYPE extra travel only in the bind intent. bindService
			// alone does not deliver them to onStartCommand.
			Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		
		updatePlaybackUi();
	}
	
	/**
	 * True while the track info dialog is up. It is cleared by its OK button or by cancelling, and
	 * saved in instance state so the dialog is filled again after recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Keeps the share item only when showShareAction is set. Keeps the refresh item only when
	 * needRefresh is set, and caches it so expandRefreshAction and collapseRefreshAction can reach
	 * it. A spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction)
		{	
			// Show the share action if configured to.
			MenuItem item = menu.findItem(R.id.share);
			
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (needRefresh)
		{
			// Show the refresh action if configured to.
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressPending)
			{
				expandRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		// Play hands the service this playlist and its current row. Previous and next go through
		// the service only when it holds this playlist; otherwise they just move the local current
		// index and redraw the rows.
		int viewId = v.getId();
		
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the service is told to start at row 0.
				i.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
				startService(i);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}
		
		if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			
			return;
		}
		
		if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			
			return;
		}
		
		if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}	
			
			return;
		}
		
		if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
			return;
		}
		
		if (viewId == R.id.indicator_shuffle)
		{
			// A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}
		
		if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
			// mode.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			return;
		}
	}
	
	/**
	 * The current index is set before the adapter check, so a rejected index still moves the local
	 * selection. The play request then carries the row index, after the service has been given
	 * this playlist.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		
		AudioItem item = null;
		if (a != null)
			item = (AudioItem)a.getItem(index);
		// An index the adapter cannot resolve, or an unbound service, ends here without starting
		// playback.
		if (item == null || audioService == null)
			return;
		
		// Make sure the service has the correct playlist before this track starts.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;		
		audioService.setAutoResume(false);
		
		Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		i.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
		
		startService(i);
		
		// Clearing titleView makes updatePlaybackUi take the title from the service on its next
		// run, since that branch checks for a null view.
		titleView = null;
		
		// When not yet bound, the same play intent is used to bind. onServiceConnected then
		// refreshes the controls instead of this method.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}
	
	private void updatePlaybackUi()
	{	
		// The seek bar is looked up on every call because onStop clears it. Without a seek bar the
		// method does nothing, including the idle-state reset.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		if (audioService != null && isPlayingThisPlaylist())
		{	
			seekBar.setEnabled(true);
			
			// The bar's max comes from getDuration, which keeps it in the same unit as the
			// positions the receiver and progressRunnable pass to setProgress.
			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				
				int pos = audioService.getCurrentPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int maxPos = audioService.getDuration();
				if (maxPos != -1)
					setTotalTime(TimeFormatter.format(maxPos));
				else
					setTotalTime("0:00");
				
				// Polling starts only while the player is running; progressRunnable stops itself
				// once playback ends.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek. The fromUser check keeps setProgress calls from
					// polling and broadcasts from seeking back into the track.
					if (fromUser && audioService != null)
					{
						// The seek goes to the player only if it still holds this playlist, but
						// the time label follows the drag either way.
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						
						setCurrentTime(formatTime(progress));
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
			
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			
			stopBlinking();
			
			RecyclerView.Adapter a = recyclerView.getAdapter();
			if (a != null)
				a.notifyDataSetChanged();
		}
	}
	
	/**
	 * The intent carries only the file name, so the list to save is handed over through the
	 * manager's static current playlist just before the service starts.
	 */
	private void savePlaylistToService()
	{
		Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.action.SAVE", null, this, Audio187360_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		
		Audio187360_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
	 * which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187360.PlaylistManager.action.LOAD", null, this, Audio187360_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0)
			return;
		
		playTrackAt(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's group id names the action and its item id is the row position;
	 * onContextItemSelected decodes both. Track info appears only for a non-null item, and
	 * download entries only for downloadable non-live items. Reset appears for every valid row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasTelephony())
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationAllowed)
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmAllowed)
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareAllowed)
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			
			if (item != null && item.isDownloadable() && !item.type.isLiveStream())
			{
				menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_cache_and_play);
				menu.add(MENU_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_cache);
				menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_uncache);
				menu.add(MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
			}
			menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_reset);
		}
	}
	
	/**
	 * The values 1 to 3 also serve as permission request codes in requestStoragePermissionThenSet
	 * and onRequestPermissionsResult, so they must stay in step with the cases there.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD_ONLY = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NOW = 15;
	
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;
	
	private static final int MENU_TRACK_INFO = 6;
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are row positions from onCreateItemContextMenu. -1 marks an item from
		// elsewhere, which goes straight to super.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		
		if (groupId == MENU_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// Only the item is stored here. Showing the progress dialog triggers
					// onPrepareDialog, which starts the actual lookup for trackItem.
					trackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		
		boolean sendPlayEvent = false;
		
		switch (groupId)
		{
			case MENU_RINGTONE:
			case MENU_NOTIFICATION:
			case MENU_ALARM:
			{
				boolean allowed = groupId == MENU_RINGTONE ? ringtoneAllowed
					: groupId == MENU_NOTIFICATION ? notificationAllowed : alarmAllowed;
				if (allowed)
				{
					// The flow runs write-settings, then storage permission, then setAsSound. For
					// example, on API 23 or later without write access: dialog, settings screen
					// (code 50), onActivityResult, requestStoragePermissionThenSet, permission
					// prompt, onRequestPermissionsResult, setAsSound.
					if (canWriteSettings())
						requestStoragePermissionThenSet(groupId, itemId);
					else
						requestWriteSettingsThenSet(groupId, itemId);
					return true;
				}
				break;
			}
			
			case MENU_SHARE:
			{
				if (shareAllowed)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = buildShareText(audioItem);
							// If the built text comes out empty, the listening_to text with the
							// app name is shared instead.
							String shareText = text.length() == 0
								? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : text;
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			
			case MENU_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// The play intent and the nested load intent each take their own
						// RequestCodes.next() value, so the two PendingIntents are not matched as
						// the same one.
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = audioItem.title;
						
						// Plays the track once the download is done.
						Intent playIntent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
						if (list != null)
							playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", list.id);
						playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX", Audio187360_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
						
						Intent loadIntent = Audio187360_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
						playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						
						// A bound cache service is called directly. Otherwise an explicit DOWNLOAD
						// request with the URI and the autoplay PendingIntent starts the service.
						if (audioCacheService != null)
						{
							audioCacheService.downloadAudio(audioItem.uri, false, true, service);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", service);
							startService(downloadIntent);
						}
						
						sendPlayEvent = true;
					}
				}
				break;
			}
			
			case MENU_DOWNLOAD_ONLY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Queue-only downloads pass no autoplay intent; when unbound, the
							// DOWNLOAD request sets AUTOPLAY to false.
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						
						Intent downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			}
			
			case MENU_CANCEL_DOWNLOAD:
			{
				// Cancelling needs a bound cache service. When it is unbound, the case breaks out
				// and the method still returns true.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			
			case MENU_PLAY:
			case MENU_PLAY_NOW:
			{
				playTrackAt(itemId);
				sendPlayEvent = true;
				break;
			}
			
			case MENU_PAUSE:
			{
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			
			case MENU_STOP:
			{
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			
			case MENU_REWIND:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					
					// For the row now current in the service's list, playback seeks to 0 and the
					// cached progress is reset. Other rows only have their cached progress reset,
					// which needs a bound cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			
			case MENU_DELETE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// A bound cache service deletes the file directly; otherwise an explicit
						// DELETE request with the URI is started.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						
						Intent deleteIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		if (sendPlayEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}
		
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio187360_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Managed dialogs are created once and then reused until removeDialog. The progress dialog is
	 * removed after each lookup, so both onCreateDialog and onPrepareDialog run again for the next
	 * one. The track info view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						// The dialog is removed here only when a task is running; otherwise the
						// normal cancel handling dismisses it.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackItem = null;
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
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled and the references dropped so a late task result does not act on
		// this activity's fields.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch (item.getItemId())
		{
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshAdapter can
				// restore it when PLAYLIST_EXPANDED arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.share:
			{
				String text = "";
				
				// A prepared player supplies the text: its now-playing text, plus its current
				// item's URI if remote, even when it is playing another playlist. Otherwise the
				// current row of this playlist is used.
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);
					
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildShareText(playlist.getCurrentItem());
				}
				
				String shareText = text.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : text;
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle submenu items report unhandled, so super also receives them after
				// the mode has been set.
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
				
			default:
				handled = false;
				break;
		}
		
		if (!handled)
			return super.onOptionsItemSelected(item);
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll and player state are saved on every pause, so refreshAdapter can restore the
		// list position even if the process ends.
		savePlaylistState();
		retainingInstance = false;
	}
	
	// Shows or hides a heading, divider and text row of the track info dialog.
	private void showTrackInfoRow(View heading, View line, TextView text, String value)
	{
		// A null or empty value hides the heading, divider and text together, so no empty section
		// is left in the dialog.
		if (value != null && value.length() > 0)
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (text != null)
				text.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Runs each time a managed dialog is shown, including after recreation. The info dialog is
		// filled from the stored fields. The progress dialog starts the lookup for trackItem, so a
		// lookup interrupted by rotation starts again.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				
				showTrackInfoRow(trackInfoView.findViewById(R.id.artist_heading), trackInfoView.findViewById(R.id.artist_line),
					(TextView)trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
				
				showTrackInfoRow(trackInfoView.findViewById(R.id.album_heading), trackInfoView.findViewById(R.id.album_line),
					(TextView)trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
				
				showTrackInfoRow(trackInfoView.findViewById(R.id.year_heading), trackInfoView.findViewById(R.id.year_line),
					(TextView)trackInfoView.findViewById(R.id.year_text), trackInfoYear);
				
				showTrackInfoRow(trackInfoView.findViewById(R.id.shoutcast_heading), trackInfoView.findViewById(R.id.shoutcast_line),
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
				
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				showTrackInfoRow(trackInfoView.findViewById(R.id.description_heading), trackInfoView.findViewById(R.id.description_line),
					description, trackInfoDescription);
				
				// The scroll is posted so it runs after the dialog's layout; the restored offset
				// then lands on laid-out text.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0 && description != null)
				{
					// Restore the scroll position.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem item = trackItem;
			
			// No item to look up: the progress dialog is removed through a posted runnable.
			if (item == null)
			{
				if (handler != null)
					handler.post(new TrackInfoCancelRunnable());
				return;
			}
			
			// A live stream with a new URL is queried by LoadListener. A live stream whose URL
			// equals lastBadHtmlUrl skips the fetch and shows the known details through a posted
			// runnable.
			if (item.type.isLiveStream())
			{
				if (isNewTrackInfoUrl(item.uri))
				{
					trackItem = item;
					LoadListener task = new LoadListener(new Audio187360TrackResultCallback(this, item));
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}
				
				if (handler != null)
					handler.post(new Audio187360ShowTrackInfoRunnable(this, item));
				return;
			}
			
			trackItem = item;
			TrackInfoCallback callback = new Audio187360TrackInfoLoadedCallback(this, item);
			
			if (item.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(callback);
				trackInfoTask = task;
				
				try
				{
					String uri = item.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					// The playlist folder and the URI are joined with "/". For example, folder
					// "music" and URI "a.mp3" open "music/a.mp3", while a null or empty folder
					// opens "a.mp3".
					String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
				}
				catch (IOException e)
				{
					// openFd throws for a missing or compressed asset. The task state is then
					// cleared and an error runnable is posted, so the progress dialog does not
					// stay up.
					e.printStackTrace();
					
					trackInfoTask = null;
					trackItem = null;
					
					if (handler != null)
						handler.post(new Audio187360TrackInfoErrorRunnable(this));
				}
				return;
			}
			
			// Items that are neither live streams nor assets are looked up from their URI by
			// StreamInfoTask.
			StreamInfoTask task = new StreamInfoTask(callback);
			trackInfoTask = task;
			task.execute(new String[]{item.uri});
		}
	}
	
	/**
	 * On every menu display, ticks the shuffle and repeat submenu entries that match the stored
	 * modes; any repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null)
					checked.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				
				switch (mode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem checked = subMenu.findItem(checkedId);
				if (checked != null)
					checked.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For expandable lists coming back from the stopped state, an EXPANDED status leads to a fresh
	 * expansion and a SAVED status to a reload with the 24-hour age limit. Other statuses leave
	 * the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.reset();
			
			PlaylistStatus status = Audio187360_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Marks that a configuration change is keeping this instance's data; onPause sets it back to
	 * false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Written only while a lookup is running, so a non-null value on restore means the lookup
		// must start again.
		if (trackItem != null)
			outState.putParcelable("GettingTrackInfo", trackItem);
		
		outState.putString("LastBad7Html", lastBadHtmlUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while the info dialog is shown.
		// Otherwise the value last stored in trackInfoScrollY is kept, and that field is not
		// written to the bundle.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The list is saved here unless the manager is already saving or expanding, since those
		// operations save when they finish.
		if (playlistExpandable && !Audio187360_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToService();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding on either flag covers a bind still in progress. The flags are reset so the
		// next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Each receiver is unregistered and nulled, so the null checks in onStart register it
		// again next time.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// stopBlinking needs the time view, so without it the blinker is stopped directly.
		if (currentTimeView != null)
			stopBlinking();
		else if (titleBlinker != null)
			titleBlinker.stop();
		
		// Cached views are cleared so later calls look them up afresh, and updatePlaybackUi
		// returns early until the seek bar is found again.
		titleView = null;
		seekBar = null;
		
		// The refresh spinner is collapsed and any pending expansion dropped, so a restarted
		// screen begins without a stale spinner.
		collapseRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls' background unchanged. The foreground is passed
		// on, where -1 again means "take it from the toolbar theme".
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		
		applyColorTheme(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * The parent activity calls this hook to set the layout; audio_main must contain the views
	 * that onCreate looks up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
