/*
 * Shows one playlist of audio tracks in a RecyclerView with transport buttons, a seek bar and
 * shuffle and repeat indicators. Playback runs through a bound AudioService and per-track
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio187365_PlaylistManager, whose local broadcasts reach
 * PlaylistManagerReceiver to install it, sync it to the service and redraw the list. Service state
 * comes back through AudioServiceReceiver, which acts only while the service's playlist is this
 * one, and through a seekUpdater that polls once a second. onStart binds and registers and onStop
 * undoes it, so both service fields can be null.
 */
package com.mivorio.dev571588.app662278;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity passes itself to PlaylistAdapter as both the row click listener and the row
 * context-menu listener, and to the transport buttons as their click listener, so taps on rows and
 * on controls all land in methods of this class.
 */
public class Audio187365 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the key material,
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and several paths compare it with the no_track string to
     * decide whether the shown title may be replaced.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected leaves it as it is and
     * onDestroy clears it, so it is null before the first connection and after destruction; nearly
     * every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and is unregistered and set to null in
     * onStop, so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService in onStart and becomes true again on connection; onStop
     * unbinds the cache service only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created afresh on each cache-service connection, then cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Text for the track info dialog. These fields are written by showTrackInfo or by the metadata
     * callback just before showDialog(2), saved in onSaveInstanceState and read back in onCreate,
     * so the dialog can be refilled after the activity is recreated; trackInfoScrollY restores the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up.
     * onContextItemSelected sets it before showDialog(3), and onPrepareDialog reads it to start
     * the fetch; it is saved under GettingTrackInfo so a recreated activity knows a fetch was
     * under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or onDestroy can
     * stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup reported error code -1 or -3. onPrepareDialog skips
     * the remote query for that uri, and the value survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need the manager service to expand them. It decides
     * whether onCreate loads through the manager, whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification, and cleared
     * by whichever of onServiceConnected or refreshList first finds both a playlist and a service.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as the busy indicator; null before the
     * options menu exists and whenever needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is created.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; it is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel; saved
     * so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After onServiceConnected adopts the service's list it is the
     * very object the service plays, so index changes made here reach playback directly.
     */
    private Playlist playlist;
    private CacheClient cacheClient;
    /**
     * Views looked up lazily with findViewById. onStop sets trackTitleView and seekBar back to
     * null and playTrack clears trackTitleView, so they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and share text falls back to the
     * app name it refers to.
     */
    int appNameResId = -1;
    /**
     * Carry a ringtone request across the permission dialogs and the settings screen: the type is
     * 1 for ringtone, 2 for notification sound and 3 for alarm, and the index is the playlist row.
     * Both are -1 when nothing is pending and are reset after every outcome.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls, replaced by applyToolbarColors during onCreate; indicatorColor
     * below tints the shuffle and repeat indicators while their mode is off.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it binds at most once, and onStop unbinds if either is set
     * and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches deciding which context menu entries and whether the share action appear;
     * while a switch is false the matching entry is left out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Next visibility for the current time label; each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing, from the AutoPlayTrack intent extra; -1 means none. When set it wins
     * over autoPlayFirstTrack and is cleared once used.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connection the service's playlist is compared with ours: if the service has none or
        // an empty one it receives ours; if it holds the same list, ours is swapped for the
        // service's object so both share one current index and state; if it holds a different list
        // that list is left playing. Pending auto-play then runs and the mode indicators are
        // redrawn.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio187365.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio187365.this.serviceBound = true;
            Audio187365.this.updateUi();
            // Resumes the blinking time label when the activity returns to a paused track of this
            // playlist.
            if (Audio187365.this.audioService != null && Audio187365.this.isPlayingCurrentPlaylist()
                    && Audio187365.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio187365.this.startBlinking();
            }
            if (Audio187365.this.playlist != null && Audio187365.this.audioService != null) {
                Playlist servicePlaylist = Audio187365.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio187365.this.audioService.setPlaylist(Audio187365.this.playlist);
                    Audio187365.this.audioService.startPosition = 0;
                    Audio187365.this.audioService.setAutoResume(false);
                } else if (Audio187365.this.playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means later index changes made here are seen
                    // by the service without another setPlaylist call.
                    Audio187365.this.playlist = servicePlaylist;
                    Audio187365.this.audioService.startPosition = 0;
                    Audio187365.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio187365.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The explicit track from the intent takes precedence; both flags are cleared so
                // auto-play runs once even though refreshList also checks them.
                if (Audio187365.this.autoPlayTrack >= 0) {
                    Audio187365.this.playTrack(Audio187365.this.autoPlayTrack);
                    Audio187365.this.autoPlayTrack = -1;
                    Audio187365.this.autoPlayFirstTrack = false;
                } else if (Audio187365.this.autoPlayFirstTrack) {
                    Audio187365.this.playTrack(0);
                    Audio187365.this.autoPlayFirstTrack = false;
                }
            }
            Audio187365.this.updateModeIndicators();
        }

        // Only serviceBound is cleared; audioService keeps its last value and serviceBinding is
        // left for onStop to reset.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio187365.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // changeCurrentFile and mergeFile are called before the sync task is started, so the
            // task only runs after both calls have returned.
            Audio187365.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio187365.this.cacheServiceBound = true;
            Audio187365.this.audioCacheService.changeCurrentFile("audio_cache.dat");
            Audio187365.this.audioCacheService.mergeFile("Audio187365_cache.dat");
            // Each connection brings the rows' cache records into step with the files.
            Audio187365.this.cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through host, so host has to be set
            // before execute.
            Audio187365.this.cacheSyncTask.host = Audio187365.this;
            Audio187365.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheClient is dropped along with the binding, so nothing keeps a handle to a
            // disconnected cache service.
            Audio187365.this.cacheServiceBound = false;
            Audio187365.this.cacheClient = null;
        }
    };
    // Toggles the current time label to make it blink while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is null until the first setCurrentTime lookup, so ticks before that
            // do nothing; stopBlinking later forces the label visible again.
            if (Audio187365.this.currentTimeView != null) {
                Audio187365.this.currentTimeView.setVisibility(Audio187365.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio187365.this.blinkVisible = !Audio187365.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position while it plays; a position of -1 shows 0:00. The runnable reposts
     * itself one second later only while isPlaying holds, so pausing or stopping ends the loop and
     * updateUi starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio187365.this.audioService != null) {
                if (Audio187365.this.seekBar != null) {
                    int position = Audio187365.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio187365.this.seekBar.setProgress(position);
                        Audio187365.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio187365.this.seekBar.setProgress(position);
                        Audio187365.this.setCurrentTime("0:00");
                    }
                    if (Audio187365.this.audioService.isPlaying()) {
                        Audio187365.this.seekBar.postDelayed(Audio187365.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a row. A non-empty title gets artist, album and year in brackets,
     * joined by commas, for whichever are present, and remote items add the uri after a space:
     * title Song, artist Ann, no album, year 1999 gives Song (Ann, 1999). Without a title the uri
     * alone is used, and with neither the label is empty. The result always passes through the
     * listening_to format.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        boolean hasYear = true;
        String label = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                }
                // Brackets are added only when at least one of the three parts exists; a bare
                // title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = (text + ", ") + album;
                        }
                        if (hasYear) {
                            text = (text + ", ") + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = (text + ", ") + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
                label = text;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                label = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Records the pending request, then asks for external storage write permission if it is not
     * held; a non-zero check result is anything other than PERMISSION_GRANTED. The request code
     * equals the request type so onRequestPermissionsResult can map it back. If the permission is
     * already held the ringtone is set at once and the pending fields are cleared.
     */
    private void requestStoragePermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, a confirm dialog explains first
            // and only its OK button starts the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -2 is the negative button and -1 the positive one; every answer
                                // other than OK, and a cancel, drops the pending request.
                                switch (which) {
                                    case -2:
                                        Audio187365.this.pendingRequestType = -1;
                                        Audio187365.this.pendingTrackIndex = -1;
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio187365.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio187365.this.pendingRequestType);
                                        return;
                                    default:
                                        Audio187365.this.pendingRequestType = -1;
                                        Audio187365.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio187365.this.pendingRequestType = -1;
                                Audio187365.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
                return;
            }
        }
        // Request types map to RingtoneManager constants here: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4; any other type does nothing.
        switch (requestType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver, and the latter starts an expansion; callers pass 0 or 86400000,
     * which is 24 hours.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.action.LOAD", null,
                this, Audio187365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187365_playlist.json");
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch fields first so no fetch counts as running, then posts the dialog
     * work to the main-thread handler. The posted step closes the progress dialog, fills the
     * dialog fields and shows dialog 2; artist, album and year are emptied so onPrepareDialog
     * hides those sections.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio187365.this.removeDialog(3);
                    String string;
                    // TrackResult.empty() counts as no result, the same as null: only the title is
                    // shown and the statistics block stays empty.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String property = System.getProperty("line.separator");
                        // Example: title Radio One and song title Tune give Radio One, two line
                        // separators, then Tune; an empty song title leaves the plain item title.
                        if (trackResult.getSongTitle().length() > 0) {
                            Audio187365.this.trackInfoTitle = audioItem.title + property + property + trackResult.getSongTitle();
                        } else {
                            Audio187365.this.trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status selects the online text. The block then lists current
                        // and unique listeners, peak, maximum and bitrate, one per line, with no
                        // separator after the last line.
                        string = Audio187365.this.getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        string = string + property;
                        string = (string + Audio187365.this.getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)) + property;
                        string = (string + Audio187365.this.getString(R.string.metadata_peak_listeners, trackResult.peakListeners)) + property;
                        string = (string + Audio187365.this.getString(R.string.metadata_max_listeners, trackResult.maxListeners)) + property;
                        string += Audio187365.this.getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        Audio187365.this.trackInfoTitle = audioItem.title;
                        string = "";
                    }
                    Audio187365.this.trackInfoShoutcast = string;
                    Audio187365.this.trackInfoArtist = "";
                    Audio187365.this.trackInfoAlbum = "";
                    Audio187365.this.trackInfoYear = "";
                    Audio187365.this.trackInfoDescription = audioItem.description;
                    Audio187365.this.trackInfoScrollY = 0;
                    Audio187365.this.showingTrackInfo = true;
                    Audio187365.this.showDialog(2);
                    Audio187365.this.isDifferentFromLastFailed(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sequential and any other mode draw the shuffle icon in indicatorColor; SHUFFLE tints the
     * icon already shown with controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playbackOrder) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playbackOrder) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on our playlist and on the service's, shuffling ours when shuffle is turned
     * on. The service's list is shuffled only when its order differs from ours, so a list both
     * sides already share in that order is not shuffled twice. The mode is saved as PLAYLIST_MODE,
     * and commit writes it before returning. A toast appears only for a non-empty message; menu
     * paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
     * controlColor and ALL_TRACKS the plain icon in controlColor; in that last case the second
     * setColorFilter call is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode to the service and to our playlist, redraws the indicator and saves the mode
     * as REPEAT_MODE. The repeat button in onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only while the service plays and its playlist is this one; otherwise play shows.
     * When both views exist, exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty file name; the check is made on the path the
     * cache service gives for that name. It is also called from the sync task's background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url; any non-null url counts as different while lastBadHtml is null.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Unlike the storage step there is no direct request here: OK opens the system screen for
     * managing write-settings access for this package with request code 50, and onActivityResult
     * picks up the pending fields from there.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio187365.this.pendingRequestType = -1;
                                Audio187365.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev571588.app662278"));
                                Audio187365.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                Audio187365.this.pendingRequestType = -1;
                                Audio187365.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio187365.this.pendingRequestType = -1;
                        Audio187365.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is handed over directly. With a service playlist
        // that isEqualTo reports equal to ours, only the player state is copied before handing
        // over. When isSameAs also fails the service plays another list, which is left alone.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when the item there is the service's
                    // current item; otherwise it finds that item in the new list, first by indexOf
                    // and then by uri. Example: service index -1 and current item at row 5 of the
                    // new list gives 5; an item found nowhere gives -1, which must pass
                    // isValidIndex before it is applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows of the new list draw the same playing or paused
                // indicator as before the reload.
                newPlaylist.playerState = this.audioService.getState();
            }
            // startPosition is reset to 0 after every hand-over, as in playTrack and onClick.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Creates the Toast once with empty text, then only changes its text; null or empty messages
     * are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * rgb -1 means take the foreground colour of the toolbar theme; if that theme attribute is
     * missing, controlColor keeps its previous value. indicatorColor starts as controlColor and
     * becomes the theme's secondary colour when the theme exists. Transport buttons, title and
     * times get controlColor and both indicators get indicatorColor; updateModeIndicators later
     * retints an active indicator with controlColor.
     */
    private void applyToolbarColors(int rgb) {
        if (rgb == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                rgb = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = rgb;
            }
        } else {
            this.controlColor = rgb;
        }
        this.indicatorColor = this.controlColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a real ringtone, that the device has telephony; each
     * failure shows its own toast. On success SetRingtoneService does the work, given the item,
     * its playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist's current index, then takes the item from the adapter; without an item or
     * a service nothing starts. The playlist is handed to the service and a play intent with
     * TRACK_INDEX is sent. If the service is not bound yet the same intent is used to bind and
     * onServiceConnected redraws; otherwise updateUi redraws now.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
            startService(intent);
            // A null trackTitleView makes updateUi call setTrackTitle with the service's
            // now-playing text, so the new track's title replaces the old one.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lower-cases the literal, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes the RingtoneManager type values 1, 2 and 4, not the 1 to 3 request types; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is written even when the view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager with a playlist built from name, modes and id only, then asks it to expand
     * the four track resource arrays and save the result to the playlist file. The busy indicator
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio187365_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio187365/playlist_662278_571588_187365";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio187365_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187365_track_files);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187365_track_titles);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187365_track_descriptions);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187365_track_types);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187365_playlist.json");
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners
     * together with the row layout; later calls just swap in the current playlist. It then scrolls
     * to the saved listIndex and runs any pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio187365));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is the activity's own private preference file, separate from getPrefs;
        // savePlaybackState writes listIndex there.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist: the test reads isStopped() || (isPaused() && !sameAsService). Example:
                // a service paused on this same list keeps the user's paused track and skips
                // auto-play, and a playing service skips it too.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev571588.app662278.AudioActivity", 0);
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Because getString has a default, the value is
     * null only when the preference file is null, and only then do the playlist, the service and
     * finally OFF act as fallbacks. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; stored
     * preferences win over the playlist's own mode.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playbackOrder = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (playbackOrder == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, and, with a playlist,
     * its player state name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The gate used throughout: the service's playlist must pass isSameAs with ours; false while
     * either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings access, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item when the menu exists; otherwise records the request in
     * startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenActionReady = startLater;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also drops any deferred request, so a menu created later shows no busy indicator.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * The seek bar is looked up again on every call, and without it nothing here changes. While
     * the service plays this playlist the bar is enabled and, once prepared, given the track's
     * duration and position. Otherwise the controls fall back to a disabled bar, 0:00 times, the
     * no_track title and a list redraw.
     */
    private void updateUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view was cached, no title is known or it
                    // shows no_track, so titles set from broadcasts are not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second position loop; seekUpdater keeps it going while
                    // playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags act: they seek the service only while it plays this
                    // playlist, but the time label follows the drag either way.
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio187365.this.audioService != null) {
                            if (Audio187365.this.isPlayingCurrentPlaylist()) {
                                Audio187365.this.audioService.seekTo(progress);
                            }
                            Audio187365.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so indicators from the previous playback state disappear.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.action.SAVE", null,
                this, Audio187365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187365_playlist.json");
        Audio187365_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. Track info needs an item; the ringtone entry also needs
     * telephony; cache, uncache and delete need a downloadable item that is not a live stream;
     * reset is added for every valid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_cache);
                menu.add(13, index, 0, R.string.audio_context_menu_uncache);
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
            menu.add(18, index, 0, R.string.audio_context_menu_reset);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service's playlist is this one. STATE_CHANGED drives
     * buttons, blinking, seek bar and title per state and then redraws rows; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title; TRACK_CHANGED, though registered, changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio187365.this.isPlayingCurrentPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a state name that is not a PlaybackState, including a
                    // missing extra.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio187365.this.audioService != null) {
                                Audio187365.this.setTrackTitle(Audio187365.this.audioService.getNowPlayingText());
                            }
                            Audio187365.this.updatePlayPauseButtons(true);
                            Audio187365.this.stopBlinking();
                            if (Audio187365.this.seekBar != null) {
                                Audio187365.this.seekBar.setProgress(0);
                            }
                            Audio187365.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio187365.this.resetSeekBar();
                            Audio187365.this.updatePlayPauseButtons(false);
                            Audio187365.this.stopBlinking();
                            // A title other than no_track is blanked on stop; no_track itself
                            // stays.
                            if (!(Audio187365.this.statusText == null || Audio187365.this.statusText.equals(Audio187365.this.getString(R.string.no_track)))) {
                                Audio187365.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio187365.this.updateUi();
                            Audio187365.this.updatePlayPauseButtons(true);
                            Audio187365.this.stopBlinking();
                            break;
                        case Paused:
                            Audio187365.this.updatePlayPauseButtons(false);
                            Audio187365.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    adapter = Audio187365.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio187365.this.seekBar != null) {
                        int intExtra = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                        Audio187365.this.seekBar.setProgress(intExtra);
                        Audio187365.this.setCurrentTime(TimeFormatter.format(intExtra));
                    }
                } else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and the title already shows something other than
                    // no_track.
                    action = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                    if (action == null || action.length() == 0) {
                        action = Audio187365.this.getString(R.string.no_track);
                    } else if (Audio187365.this.audioService != null && Audio187365.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio187365.this.statusText != null && !Audio187365.this.statusText.equals(Audio187365.this.getString(R.string.no_track))) {
                        action = "";
                    }
                    Audio187365.this.setTrackTitle(action);
                } else if (!"com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                    action = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                    if (action != null) {
                        Audio187365.this.setTrackTitle(action);
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both install the loaded playlist with the
     * stored modes, sync it to the service, redraw and retint; LOADED also saves it back and
     * refreshes the controls, while EXPANDED hides the busy indicator. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playbackOrder;
            Playlist loadedPlaylist;
            if ("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService turns false when there is no service or it holds a non-null
                // playlist other than ours; it is computed before this.playlist is replaced, so
                // the comparison uses the old list.
                if (Audio187365.this.audioService == null || (Audio187365.this.audioService.getPlaylist() != null && !Audio187365.this.audioService.getPlaylist().isSameAs(Audio187365.this.playlist))) {
                    updateService = false;
                }
                // Modes come from preferences, so the user's stored choice overrides whatever the
                // loaded file held.
                repeatMode = Audio187365.this.getRepeatMode();
                playbackOrder = Audio187365.this.getPlaybackOrder();
                loadedPlaylist = Audio187365_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio187365.this.playlist = loadedPlaylist;
                    Audio187365.this.playlist.repeatMode = repeatMode;
                    Audio187365.this.playlist.shuffleMode = playbackOrder;
                    Audio187365.this.syncServicePlaylist(Audio187365.this.playlist);
                    Audio187365.this.refreshList();
                    Audio187365.this.updateModeIndicators();
                    Audio187365.this.savePlaylist();
                    if (updateService) {
                        Audio187365.this.audioService.setPlaylist(Audio187365.this.playlist);
                        Audio187365.this.audioService.startPosition = 0;
                    }
                    Audio187365.this.updateUi();
                    if (Audio187365.this.audioService != null && Audio187365.this.isPlayingCurrentPlaylist() && Audio187365.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio187365.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio187365.this.expandPlaylist();
            } else if ("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio187365.this.audioService == null || (Audio187365.this.audioService.getPlaylist() != null && !Audio187365.this.audioService.getPlaylist().isSameAs(Audio187365.this.playlist))) {
                    updateService = false;
                }
                repeatMode = Audio187365.this.getRepeatMode();
                playbackOrder = Audio187365.this.getPlaybackOrder();
                loadedPlaylist = Audio187365_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio187365.this.playlist = loadedPlaylist;
                    Audio187365.this.playlist.repeatMode = repeatMode;
                    Audio187365.this.playlist.shuffleMode = playbackOrder;
                    Audio187365.this.syncServicePlaylist(Audio187365.this.playlist);
                    Audio187365.this.refreshList();
                    Audio187365.this.updateModeIndicators();
                    if (updateService) {
                        Audio187365.this.audioService.setPlaylist(Audio187365.this.playlist);
                        Audio187365.this.audioService.startPosition = 0;
                    }
                }
                Audio187365.this.hideRefreshAction();
            } else if (!"com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.ERROR".equals(action)) {
                action = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (action != null) {
                    // valueOf throws for a status that is not a PlaylistStatus; a missing status
                    // is skipped.
                    switch (PlaylistStatus.valueOf(action)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio187365.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev571588.app662278.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings each tracked cache record in line with
     * the cache setting, the file on disk and the service's playback. onPostExecute redraws the
     * list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio187365 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist hostPlaylist = this.host.playlist;
            boolean changed = false;
            if (hostPlaylist != null && this.host.audioCacheService != null) {
                // storageAvailable holds CacheSettings.isCacheEnabled and connected holds
                // isAutoDownloadEnabled; while the first is false every record flagged as
                // downloaded loses its flag.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean connected = CacheSettings.isAutoDownloadEnabled();
                if (this.host.audioService != null) {
                    boolean playingThisPlaylist = hostPlaylist.isSameAs(this.host.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty() and playingThisPlaylist is false, so no row here receives
                    // a playback state and every PLAYING or STREAMING record becomes STOPPED.
                    AudioItem currentItem = playingThisPlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = hostPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = hostPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.host.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is missing, or with
                                // caching off, loses the flag. A record not flagged but in state
                                // DOWNLOADED gets the flag if its file exists, else drops to NONE.
                                // Both mark the list changed. Example: flag false, state
                                // DOWNLOADED, cache on and file present gives flag true.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.host.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.host.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED records are queued again if the
                                // item is downloadable and not live. PLAYING or STREAMING records
                                // that are not the current item of the list being played become
                                // STOPPED.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.host.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of a list the service plays takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and no change in any other state. This step runs whether or not the
                            // uri is tracked.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        service = this.host.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.host.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.host.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.host.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, with no playback
                    // states.
                    int count = hostPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = hostPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.host.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.host.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.host.playlist != null) {
                AudioCacheService audioCacheService = this.host.audioCacheService;
            }
            // Unboxed in onPostExecute; false when the playlist or the cache service was missing.
            return new Boolean(changed);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187365_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, it continues to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestType == -1 || this.pendingTrackIndex == -1)) {
                    requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current row, or row 0 without a
     * playlist. Prev and next go to the service while it plays this playlist. Shuffle toggles
     * between its two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                // Without the service playing this list, prev and next only move our playlist's
                // current index and redraw the rows, changing which row is marked; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter nextAdapter = this.recyclerView.getAdapter();
                    if (nextAdapter != null) {
                        nextAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The group id selects the action set up in onCreateItemContextMenu and the item id is the row
     * index; item id -1 goes to the superclass. Groups that break instead of returning reach the
     * final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent downloadIntent;
        switch (groupId) {
            // Ringtone, notification and alarm entries pass through the write-settings step first
            // when canWriteSettings fails, then the storage permission step, which finally calls
            // setRingtone.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareTrackEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String trackLabel = buildTrackLabel(item);
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Only stores the item and opens the progress dialog; onPrepareDialog for dialog 3
                // starts the actual fetch.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Cache and play builds a PendingIntent that plays this row later, carrying the
            // playlist id, the manager's action prefix, the title and a second PendingIntent that
            // reloads the playlist file. The cache service downloads with auto-play, directly when
            // bound or through a DOWNLOAD intent otherwise.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // PendingIntents with equal action and component match regardless of
                        // extras, and flag 0 reuses an existing match with its old extras, so each
                        // one gets a fresh request code from RequestCodes.next to keep this row's
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX", Audio187365_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio187365_PlaylistManager.createLoadIntent(this, "Audio187365_playlist.json");
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(item.uri, false, true, service);
                            } else {
                                downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Queues the download through the bound service, or starts the cache
                        // service with a DOWNLOAD intent and AUTOPLAY false when it is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens but the
                // selection still counts as handled.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the row that is the current index of the list the
                // service plays.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // On the playing row the service seeks to 0 and the cached progress is zeroed; on any
            // other row only the cached progress is zeroed, which needs the cache service. The
            // list is redrawn after a reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes through the bound cache service, or sends a DELETE intent to it when it
                // is not bound.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item.uri);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order: controls inflated and wired, list set up, saved dialog and title state restored,
     * auto-play flags read from the intent, then the playlist either requested from the manager or
     * built from resources. Replies from the manager arrive after onStart registers
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio187365_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameRes(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            } else {
                gettingTrackInfo = false;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean booleanExtra;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        } else {
            booleanExtra = false;
        }
        // Auto-play of the first row happens only on a fresh start not coming from a notification;
        // recreation and notification launches keep whatever is playing.
        this.autoPlayFirstTrack = savedInstanceState == null && !booleanExtra;
        // When the manager is idle, an expandable playlist is loaded through it, with maximum age
        // 0 when track info was open or being fetched and 24 hours otherwise; a plain playlist is
        // built from the four resource arrays right here. When the manager is busy, only the flags
        // are set and the busy indicator shown if it is expanding.
        if (!Audio187365_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio187365_track_types, R.array.Audio187365_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio187365/playlist_662278_571588_187365";
                Playlist.PlaylistExpander playlistExpander2 = playlistExpander.fromResources(this, R.array.Audio187365_track_files, R.array.Audio187365_track_titles, R.array.Audio187365_track_descriptions, R.array.Audio187365_track_types);
                playlistExpander2.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistExpander2.shuffleMode = getPlaybackOrder();
                playlistExpander2.repeatMode = getRepeatMode();
                playlistExpander2.id = getClass().getName();
                this.playlist = playlistExpander2.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same value.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio187365_track_types, R.array.Audio187365_track_files);
            }
            if (Audio187365_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch, clears its fields and removes
     * the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio187365.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio187365.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio187365.this.trackInfoTask != null) {
                            Audio187365.this.trackInfoTask.cancel(true);
                            Audio187365.this.trackInfoTask = null;
                            Audio187365.this.trackInfoItem = null;
                            Audio187365.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * With sharing enabled the share item always shows as an action (2 is SHOW_AS_ACTION_ALWAYS)
     * with the share icon; otherwise it is removed. The refresh item is kept, and any deferred
     * busy request replayed, while needRefreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Bindings and receivers were already released in onStop; this drops the fetch and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and re-expands. Repeat items need a playlist. Shuffle items
     * run setShuffleMode but leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode playbackOrder;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, plus the uri for a remote
                // item, then the current row's label, then the app name. Example: now-playing Tune
                // on a remote item gives the listening_to text for Tune, a space, then the uri.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playbackOrder, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playbackOrder = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playbackOrder, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * Saves list position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 the title falls back to track_has_no_title, and each of artist, album, year,
     * stream statistics and description shows its heading, line and text only when non-empty. For
     * dialog 3 it starts the fetch for trackInfoItem, or closes the dialog when no item is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out its text;
                    // trackInfoScrollY restores a saved offset after recreation.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio187365.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            return;
        }
        if (id == 3) {
            // Track info fetch. Live streams are queried remotely unless their uri equals
            // lastBadHtml, in which case the dialog opens at once with no stream statistics.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastFailed(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        LoadListener.ResultCallback shoutcastListener = new LoadListener.ResultCallback() {
                            @Override
                            public void onResult(TrackResult result) {
                                Audio187365.this.showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // A stream whose status page failed is remembered, so the next
                                // lookup shows its title at once.
                                if (errorCode == -3 || errorCode == -1) {
                                    Audio187365.this.lastBadHtml = url;
                                }
                            }
                        };
                        // Kept in trackInfoTask so cancelling the progress dialog can stop the
                        // lookup.
                        LoadListener loadListener = new LoadListener(shoutcastListener);
                        this.trackInfoTask = loadListener;
                        loadListener.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackResult.empty());
                    return;
                }
                // Non-live items go through a TrackInfoCallback: asset items use AssetInfoTask on
                // the opened file and others StreamInfoTask on the uri. The callback closes the
                // progress dialog and shows dialog 2 with artist, album and year, using empty
                // strings when trackInfo is null.
                this.trackInfoItem = audioItem;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        Audio187365.this.trackInfoTask = null;
                        Audio187365.this.trackInfoItem = null;
                        Audio187365.this.removeDialog(3);
                        Audio187365.this.trackInfoTitle = audioItem.title;
                        Audio187365.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                        Audio187365.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                        Audio187365.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                        Audio187365.this.trackInfoShoutcast = "";
                        Audio187365.this.trackInfoDescription = audioItem.description;
                        Audio187365.this.trackInfoScrollY = 0;
                        Audio187365.this.showingTrackInfo = true;
                        Audio187365.this.showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio187365.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed on the
            // next handler turn.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio187365.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; repeat uses
     * repeat_mode_off for OFF and any unlisted mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int repeatItemId = R.id.repeat_mode_off;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                findItem = subMenu.findItem(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu repeatSubMenu = findItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(repeatItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission; a first result of 0 is PERMISSION_GRANTED,
     * and an empty result array sets nothing. The pending fields are cleared for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status expands again and SAVED reloads
     * the file with a 24-hour maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio187365_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Set here and reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The description scroll offset is read from the live
     * dialog only while it is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, then registers the three
     * receivers with LocalBroadcastManager, which delivers only broadcasts sent inside this
     * process. updateUi runs before the connection arrives, so the first pass usually shows the
     * idle state until onServiceConnected redraws.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // bindService returns false when the service cannot be bound, leaving the flag false
            // so the next onStart tries again.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187365.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync task, unbinds both services, unregisters the receivers, stops blinking with the label
     * left visible, drops cached views and hides the busy indicator, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio187365_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also happens when only a bind call is pending and no connection has arrived
        // yet.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.currentTimeView != null) {
            stopBlinking();
        } else if (this.blinker != null) {
            this.blinker.stop();
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * swatchRgb -1 means no swatch, keeping the current background; the title text colour goes to
     * applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
        if (swatchRgb != -1) {
            this.controlsBackgroundColor = swatchRgb;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyToolbarColors(titleTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
