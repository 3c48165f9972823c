/*
 * Shows a playlist of audio tracks in a RecyclerView under a transport bar (play/pause,
 * previous/next, seek bar, shuffle and repeat indicators) and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download records. The playlist is
 * either built at once from string-array resources, or, when expandable, loaded, expanded and
 * saved by Audio187370_PlaylistManager as a started service whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, cancels the CacheSyncTask, unbinds and unregisters, so
 * audioService and cacheService may be null outside that window. Playback changes reach the screen
 * through AudioServiceReceiver and a one-second progress runnable. Per-row context menu entries
 * cover track info dialogs, cache downloads, resetting progress and setting system sounds behind
 * write-settings and storage permission checks.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Acts as its own click listener for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so taps and long-presses on rows come back to onItemClick and
 * onCreateItemContextMenu with the row position.
 */
public class Audio187370 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
    /**
     * Ids for the legacy showDialog/removeDialog API: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it or starts the lookup each time it is shown.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * A context menu item's group id picks the branch in onContextItemSelected, and its item id
     * carries the playlist position of the long-pressed row.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_ITEM = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_CURRENT = 14;
    private static final int GROUP_PLAY_ITEM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_FILE = 19;

    // Permission request codes
    private static final int RINGTONE = 1;
    /**
     * These codes travel through requestWriteSettingsPermission, applySoundSetting and
     * onRequestPermissionsResult, which map 1, 2 and 3 to the ringtone, notification and alarm
     * RingtoneManager types.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches on it to resume the pending sound change.
     */
    private static final int WRITE_SETTINGS = 50;

    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo, and the share texts use it for
     * the app name fallback.
     */
    int appNameRes = -1;

    /**
     * applyToolbarColor, called at the end of onCreate and again from onToolbarSwatchReady,
     * replaces both colors from the toolbar theme; the indicator methods read them afterwards.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private int toolbarColor;

    static final String AUDIO_TYPE = "Audio";
    private boolean retainInstance;
    /**
     * True only for a fresh launch that did not come from the notification; it is consumed once,
     * by either the audio connection callback or refreshList, and then reset to false.
     */
    private boolean shouldAutoStart;
    /**
     * Mirrors the text last put in the title view; it is saved across recreation and compared with
     * the no_track string to decide whether service updates may overwrite it.
     */
    private String statusText;
    private boolean blinkOn = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start the action view once the menu is built.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept; it follows playlistExpandable and survives
     * recreation through the saved bundle.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 in pendingRequestCode or pendingTrackIndex means no sound change is waiting for a
     * permission answer; both are set together and cleared together.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * once like shouldAutoStart.
     */
    private int autoPlayTrack = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private PlayerType streamMode = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheClient cacheClient;
    private CacheSyncTask syncTask;

    /**
     * One Toast is reused by showToast, so quick repeated toggles replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * serviceBound is set by the connection callback, while bindRequested marks a bind that has
     * been asked for but may not have connected yet; onStop unbinds if either is set, so a pending
     * bind is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound = false;

    // Menu items are off to start
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = false;
    private boolean showShareAction = false;

    /**
     * Created on the UI thread with the activity, so posted runnables run on the main thread and
     * can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track info lookup state: pendingTask is the running lookup so the progress dialog's cancel
     * can stop it, and pendingItem is the track being looked up, saved as a Parcelable so a
     * recreated activity reopens the progress dialog.
     */
    MetadataTask pendingTask;
    private View infoView;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    /**
     * Text shown in the track info dialog; fillTrackInfo sets these, onPrepareDialog reads them,
     * and they are saved across recreation.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    int infoScrollY;
    /**
     * isNewUrl compares live-stream URLs against this value to decide whether a fresh lookup is
     * started; it is saved under the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;

    /**
     * Background pass that brings the cache service's records for this playlist's tracks into step
     * with the files on disk and with the service's playback state. doInBackground returns a
     * Boolean telling whether any record was rewritten, and onPostExecute redraws the rows only
     * then. The activity field must be set before execute, as the cache connection callback does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio187370 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist reference is read once, so a playlist swapped in on the UI thread
            // during the pass does not change the list being walked.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass; with caching disabled canUseCache is false
                // and every downloaded record below is cleared.
                boolean canUseCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem item;
                AudioService service = activity.audioService;

                // With the audio service bound the loop also corrects playing statuses; without it
                // only the file checks in the second loop run.
                if (service != null) {
                    // When the service plays some other list, AudioItem.empty() is used as the
                    // current item and isCurrent is false, so no row can keep a playing status.
                    boolean isCurrent = currentPlaylist.isSameAs(service.getPlaylist());
                    AudioItem currentItem = isCurrent ? service.getCurrentItem() : AudioItem.empty();
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked once per track so that cancel(true) from onStop ends the pass
                        // without walking the rest of the list.
                        if (isCancelled()) {
                            break;
                        }

                        item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                // A record flagged downloaded whose file is gone, or whose cache
                                // is disabled, loses the flag; for example a deleted file with
                                // caching on gives canUseCache true, exists false, so
                                // setDownloaded(url, false) runs.
                                if (ci.downloaded) {
                                    if (!(canUseCache && activity.cacheFileExists(ci.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // either way: the flag is set when the file is there,
                                    // otherwise the state falls back to NONE, and both count as a
                                    // change.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = canUseCache && activity.cacheFileExists(ci.fileName);
                                        if (found) {
                                            activity.cacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = ci.state;
                                // QUEUED records are queued again only when downloading is allowed
                                // and the item is playable and not type.isLiveStream(). This does
                                // not set changed.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Only the current item may keep a playing status
                                    if (!isCurrent || !itemIsCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and untouched otherwise;
                            // writing a status counts as a change even if it was the same.
                            if (isCurrent && itemIsCurrent) {
                                boolean serviceChanged = true;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (service.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    serviceChanged = false;
                                }

                                if (serviceChanged) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded flag and DOWNLOADED state are
                    // reconciled; PLAYING and STREAMING statuses stay as they are until a pass
                    // runs with the service bound.
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                if (ci.downloaded) {
                                    if (!(canUseCache && activity.cacheFileExists(ci.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = canUseCache && activity.cacheFileExists(ci.fileName);
                                        if (found) {
                                            activity.cacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task and a pass with no change both leave the
            // adapter alone.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection for AudioService: on connect it shows the service state, hands the playlist over
     * or adopts the service's copy, then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // serviceRef.get() can hand back null, which the checks below allow for.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Called before the playlist handoff so the seek bar and buttons reflect the service
            // as soon as it connects.
            refreshControls();
            if (audioService != null) {
                // A paused service on this same list starts the current-time blink, matching what
                // AudioServiceReceiver does on a Paused broadcast.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Each handoff in this class resets startPosition to 0 and turns resume off; keep the
            // pair together.
            if (playlist != null && audioService != null) {
                // An empty service receives this playlist; a service holding the same list gives
                // its own instance to the activity so both share one current index and order; a
                // service holding a different list is left as it is.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    boolean isSame = playlist.isSameAs(servicePlaylist);
                    if (isSame) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted instance so rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent wins over the plain autostart to track
                // 0; both flags are reset so a later reconnection does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoStart = false;
                }
                else if (shouldAutoStart) {
                    playTrack(0);
                    shouldAutoStart = false;
                }
            }

            updateIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: once connected it sets the cache file names and starts a
     * new CacheSyncTask for this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Change file names
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Audio187370_cache.dat");
            // Each connection brings the rows' cache records into step with the files.
            syncTask = new CacheSyncTask();
            // doInBackground reads the activity through this field, so it is set before execute.
            syncTask.activity = Audio187370.this;
            syncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; stopBlinking stops the
     * timer and leaves the label visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run () {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service and reposts itself one second later
     * only while the service is playing, so a pause or stop ends the loop; refreshControls starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run () {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();

            // -1 means the service has no position; the label then shows 0:00, and ProgressBar
            // clamps the negative progress to 0.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                int delay = 1000;   // One second
                seekBar.postDelayed(progressUpdater, delay);
            }
        }
    };

    /**
     * Order matters here: the control bar is inflated and wired, the list is set up, saved dialog
     * and title state is restored, launch extras are read, and only then is a playlist source
     * chosen, since that choice depends on the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio187370_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which lets the inflated root keep the id from its own layout file;
            // if inflation yields nothing the stub is hidden.
            stub.setInflatedId(-1);

            View inflated;
            inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and null-checked, so a layout without one of them just
        // leaves that control inactive.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Audio Info dialog
        boolean showingDialog = false;
        // showingDialog becomes true if either the info dialog or the progress dialog was open,
        // which later makes the playlist load with a zero max age instead of one day.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }

            // Track Info dialog
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown only when one was stored; otherwise refreshControls fills
            // the title later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation passes a non-null savedInstanceState, so shouldAutoStart is false
        // and playback is not restarted; a launch from the notification also leaves it false.
        shouldAutoStart = (savedInstanceState == null && !fromNotification);

        // When the playlist manager is idle the activity picks the source itself; when it is
        // already loading or expanding, the activity only restores its flags and waits for the
        // manager's broadcast.
        if (!Audio187370_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio187370_track_types,
                    R.array.Audio187370_track_files);

            if (playlistExpandable) {
                // When we save, we'll update this playlist
                refreshNeeded = true;

                if (showingTrackInfo || showingDialog) {
                    // Wait for playlistReceiver to assign playlist
                    loadPlaylistFile(0);
                }
                else {
                    // Load saved file if it is no older than one day
                    long maxAgeMillis = (long)1000 * (long)60 * 60 * 24;
                    // Computed in long from the first factor on: 1000 * 60 * 60 * 24 gives
                    // 86,400,000 milliseconds.
                    loadPlaylistFile(maxAgeMillis);
                }
            }
            else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays and shows it at once through refreshList.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // Must equal the name used in expandPlaylist so both paths build the same
                // playlist identity.
                playlistBuilder.name = "Audio187370/playlist_662278_571588_187370";

                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio187370_track_files,
                        R.array.Audio187370_track_titles,
                        R.array.Audio187370_track_descriptions,
                        R.array.Audio187370_track_types);

                playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaybackOrder();
                playlistBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id; expandPlaylist sets the same id, so
                // both paths give the same identity.
                playlistBuilder.id = this.getClass().getName();

                playlist = playlistBuilder.build();

                refreshList();
            }
        }
        else {
            // On recreation the expandable flags come from the bundle; only a fresh start
            // recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio187370_track_types,
                        R.array.Audio187370_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows refresh progress while an expansion runs; if the menu is not built yet,
            // startRefreshing defers it through progressPending.
            if (Audio187370_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // This enables the hardware buttons on the device to control the media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the rotation at creation time.
            lastRotation = display.getRotation();
        }

        // Use the toolbar theme's colors
        applyToolbarColor(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same content layout that onCreate used.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status expands again, SAVED
     * reloads the file if it is at most one day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio187370_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // One day
                long maxAgeMillis = (long)1000 * (long)60 * 60 * 24;
                loadPlaylistFile(maxAgeMillis);
            }
        }
    }

    /**
     * Binding and receiver registration are undone in onStop, so each visible period binds and
     * registers once; the null checks keep a second onStart from registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a player type changed while the activity was stopped is picked
        // up.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Set before binding so that a second onStart before the connection arrives does not
            // issue another bind.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds the bindService result, so a failed bind leaves it false and onStop
            // skips unbinding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before either connection arrives; with no service the controls show the stopped
        // state until audioConnection refreshes them.
        refreshControls();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and playlist state on each pause, since the activity may be
        // killed without a later callback.
        savePrefs();

        retainInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Teardown mirrors onStart: the playlist is saved while it is still at hand, the sync task is
     * cancelled, both services are unbound, the receivers are unregistered and cached views are
     * dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is saving or expanding, so two writes of the
            // same file are not started.
            if (!Audio187370_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested) {
            // unbindService releases both a live connection and a bind still waiting to connect,
            // which is why bindRequested is also checked.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            // stopBlinking needs the label to make it visible again; without the label only the
            // timer is stopped.
            stopBlinking();
        }
        else if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Nulling titleView makes setTrackTitle find the view again, and a null seekBar makes
        // progressUpdater stop at its next run.
        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track info lookup so its callback does not act on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * goes to playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every item gets the playlist position as its item id. Ringtone, notification, alarm and
     * share appear only when their flags are set (all false by default), and ringtone also needs a
     * phone-capable device. A remote file also gets the download, download then play, cancel and
     * delete entries, and every track the rewind entry. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && isPhoneCapable()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(GROUP_CACHE_ITEM, position, 0, R.string.audio_context_menu_cache);
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_uncache);
                menu.add(GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
            }
            menu.add(GROUP_RESET, position, 0, R.string.audio_context_menu_reset);
        }
    }

    /**
     * Every handled group returns true even when its checks end up doing nothing, so the base
     * class only sees items with id -1 or an unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 is not a playlist position, so such items go straight to the base
        // class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem item1;

        switch (item.getGroupId()) {
            // The sound groups check their flag again, then either apply the sound now or, when
            // the app may not write system settings, ask for that first while remembering the
            // request code and position.
            case GROUP_RINGTONE:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        applySoundSetting(RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE, index);
                    }
                }
                return true;

            case GROUP_NOTIFICATION_SOUND:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        applySoundSetting(NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, index);
                    }
                }
                return true;

            case GROUP_ALARM_SOUND:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        applySoundSetting(ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_SOUND, index);
                    }
                }
                return true;

            // Builds a plain-text ACTION_SEND from the track's now-playing text; a missing
            // playlist or item shows a toast instead.
            case GROUP_SHARE:
                if (showShareItem) {
                    Intent share = null;
                    if (playlist != null) {
                        item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String nowPlayingText = getNowPlayingText(item1);
                            String text = nowPlayingText;
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;

            // Only records the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog for GETTING_TRACK_INFO_DIALOG.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingItem = item1;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            // Wraps an AudioService PLAY request for this row, with the playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist file, into a
            // PendingIntent passed to the cache download as its autoplay intent.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one with the same action, which with flag 0 would keep the earlier
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio187370_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio187370_PlaylistManager.newLoadIntent(this, "Audio187370_playlist.json");
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the call is direct; otherwise the same
                        // request goes out as a DOWNLOAD intent, so it works before the connection
                        // arrives.
                        if (cacheService != null) {
                            cacheService.downloadAudio(item1.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Queues the download without autoplay, again directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case GROUP_CACHE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case GROUP_PLAY_CURRENT:
            case GROUP_PLAY_ITEM:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this same list and the row is its
            // current track; other rows are ignored.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent loadIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(loadIntent);
                    }
                }
                return true;

            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent loadIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(loadIntent);
                    }
                }
                return true;

            // For the track now playing in the service it seeks to 0 and clears the stored
            // progress; for any other row it only clears the stored progress, which needs the
            // cache service. Rows are redrawn when either happened.
            case GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to the same service.
            case GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * known infoScrollY is saved, which may be stale.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        // Track Info dialog
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // TRACK_INFO_DIALOG is filled from the info fields; GETTING_TRACK_INFO_DIALOG starts the
        // lookup for pendingItem.
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView titleView = (TextView)infoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or null title shows the track_has_no_title string instead.
                            titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle: getString(R.string.track_has_no_title));
                        }

                        // Each section is a heading, a separator line and a text view that are
                        // shown or hidden together, so an empty value leaves no blank heading
                        // behind.
                        View infoHeader = infoView.findViewById(R.id.artist_heading);
                        View infoLine = infoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)infoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
                            if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (infoHeader != null) infoHeader.setVisibility(View.GONE);
                            if (infoLine != null) infoLine.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        infoHeader = infoView.findViewById(R.id.album_heading);
                        infoLine = infoView.findViewById(R.id.album_line);
                        textView = (TextView)infoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
                            if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (infoHeader != null) infoHeader.setVisibility(View.GONE);
                            if (infoLine != null) infoLine.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        infoHeader = infoView.findViewById(R.id.year_heading);
                        infoLine = infoView.findViewById(R.id.year_line);
                        textView = (TextView)infoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
                            if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(infoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (infoHeader != null) infoHeader.setVisibility(View.GONE);
                            if (infoLine != null) infoLine.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        infoHeader = infoView.findViewById(R.id.shoutcast_heading);
                        infoLine = infoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
                            if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (infoHeader != null) infoHeader.setVisibility(View.GONE);
                            if (infoLine != null) infoLine.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        infoHeader = infoView.findViewById(R.id.description_heading);
                        infoLine = infoView.findViewById(R.id.description_line);
                        textView = (TextView)infoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
                            if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the scroll position of the description
                                final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (infoHeader != null) infoHeader.setVisibility(View.GONE);
                            if (infoLine != null) infoLine.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Live streams are looked up with LoadListener only for a URL other than
                // lastFailedUrl; otherwise the info is shown straight away. Other items use
                // AssetInfoTask for assets and StreamInfoTask for anything else, each kept in
                // pendingTask so the dialog's cancel can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            LoadListener listener = new LoadListener(new Audio187370TrackResultCallback(this, item));
                            pendingTask = listener;
                            listener.execute(new String[]{item.uri});
                        }
                        else if (handler != null) {
                            handler.post(new Audio187370ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio187370TrackInfoLoadedCallback(this, item);
                        // Asset paths are resolved under playlist.folder, e.g. folder "audio" and
                        // url "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the url as
                        // is. A null playlist gives a null folder.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String assetPath = item.uri;
                                String assetsFolder = (playlist != null) ? playlist.folder : null;
                                if (assetsFolder != null && !"".equals(assetsFolder)) {
                                    assetPath = assetsFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                // openFd throws for missing assets and for compressed ones. The
                                // failure is reported, posted so it runs after this preparation
                                // finishes.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio187370TrackInfoErrorRunnable(this));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed, posted so it
                    // happens after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Null gives false; with lastFailedUrl "a", the URL "a" gives false and "b" gives true.
     */
    private boolean isNewUrl(String url) {
        boolean newUrl = url != null && !url.equals(lastFailedUrl);
        return newUrl;
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise progressPending
     * records the request so onCreateOptionsMenu can start it after the menu is built.
     */
    private void startRefreshing() {
        boolean noAction = true;
        if (refreshItem != null) {
            noAction = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressPending = noAction;
    }

    /**
     * Clears progressPending too, so a rebuilt menu does not start the progress again.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The share item is kept only when showShareAction is set; the refresh item is kept only when
     * refreshNeeded, and then captured in refreshItem so the start and stop refresh calls can
     * reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items left with handled false fall through to the base class: both shuffle choices do so
     * after applying the mode, and the repeat choices only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // With a prepared service the text is the service's now-playing text plus the URI of a
            // remote current item; otherwise the playlist's current item is used. Example: now
            // playing "Song" on a remote item gives the listening_to text for "Song", a space,
            // then the item URI.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, s);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = getNowPlayingText(item1);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                // Saves the scroll position and playlist state first, since expandPlaylist
                // replaces the playlist when the EXPANDED broadcast arrives.
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The radio items are checked from the stored preferences, not from the playlist, so the menu
     * matches what getPlaybackOrder and getRepeatMode report.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode order = getPlaybackOrder();
                int id = order == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialogs built here are reused by showDialog until removeDialog; the progress dialog's cancel
     * stops the lookup and removes itself, and the info dialog's OK and cancel clear
     * showingTrackInfo so a recreated activity does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        ProgressDialog progress = null;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel with no running task leaves the dialog to close by itself
                        // without touching pendingItem.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                d = progress;
                break;

            case TRACK_INFO_DIALOG:
                // The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Called by the lookup callbacks; the pending state is cleared at once, while the swap from
     * the progress dialog to the info dialog is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the finished lookup, so that the dialog it fills is not taken for one still pending
     * and opens scrolled to the top.
     */
    void updateTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        infoScrollY = 0;
    }

    /**
     * With a result, the title gains the song title after two line breaks, for example "Radio" and
     * "Tune" give "Radio", a blank line, then "Tune", and the status, listener counts and bitrate
     * go into infoShoutcast line by line. Without one only the item title and description are
     * shown. Artist, album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, TrackResult info) {
        String description;
        if (info != null && info != TrackResult.empty()) {
            String eol = System.getProperty("line.separator");
            infoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
            description = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            infoTitle = item.title;
            description = "";
        }
        infoShoutcast = description;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive color; SHUFFLE keeps the current drawable
     * and only switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active; the color filter applied last decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The activity's list is reshuffled, and the service's list is shuffled only if its order
     * differs from the activity's. When both are the same instance, as after the audio connection
     * adopts it, hasSameOrder holds and the list is shuffled once. The mode is stored under
     * PLAYLIST_MODE, which getPlaybackOrder reads first.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so a following getPlaybackOrder already sees the
                // new mode.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service, the activity's playlist, the indicator and the REPEAT_MODE
     * preference, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the activity's playlist to the service and plays its current index, or 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                Intent loadIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                loadIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
                loadIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                startService(loadIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent loadIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(loadIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent loadIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(loadIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the local cursor moves and the rows are redrawn, with nothing played.
            if (isPlayingCurrentPlaylist()) {
                Intent loadIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(loadIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent loadIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(loadIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and reports the new mode
            // with a toast.
            Playlist.ShuffleMode order = getPlaybackOrder();
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (mode) {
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
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current track, in this activity's own preferences file; refreshList reads listIndex
     * back.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * A named preferences file, unlike getPreferences in savePrefs, holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.mivorio.dev571588.app662278.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name wins over the playlist and service values, with SEQUENTIAL when nothing is
     * stored; valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            ret = Playlist.ShuffleMode.valueOf(s);
        }
        if (ret == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            ret = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return ret;
    }

    /**
     * Same lookup as getPlaybackOrder for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(s);
        }
        if (ret == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            ret = Playlist.RepeatMode.OFF;
        }
        return ret;
    }

    /**
     * True when the service holds a list that isSameAs the activity's, whether playing, paused or
     * stopped; false when either is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentList = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            playingCurrentList = playlist.isSameAs(p);
        }
        return playingCurrentList;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no runtime grant is needed; from M on, Settings.System.canWrite
        // decides.
        boolean write = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M;
        if (!write) {
            write = android.provider.Settings.System.canWrite(this);
        }
        return write;
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules out
        // ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Exactly one of play and pause is visible, and pause shows only while the service plays this
     * same list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * type is a RingtoneManager type. Needs mounted external storage, refuses type.isLiveStream()
     * items, and refuses ringtones on devices without a phone. The actual work is done by
     * SetRingtoneService.
     */
    private void setSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: title "T", album "A", year "Y" gives "T (A, Y)", and a remote item adds a space and
     * its URI. Without a title the URI alone is used. The result is always passed through the
     * listening_to format, even when the text is empty.
     */
    private String getNowPlayingText(AudioItem item1) {
        String text = "";
        if (item1 != null) {
            String s1 = item1.title;
            if (s1 != null && s1.length() > 0) {
                String album = item1.album;
                String artist = item1.artist;
                String year = item1.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = s1 + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    s1 = details + ")";
                }
                if (item1.isRemote()) {
                    text = (s1.length() > 0 ? s1 + " " : s1) + item1.uri;
                }
                else {
                    text = s1;
                }
            }
            else {
                String s2 = item1.uri;
                if (s2 != null && s2.length() > 0) {
                    text = item1.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * The seek bar is looked up again each time, since onStop drops it. It is enabled only while
     * the service plays this list; then its max is the track duration, the times and title are
     * filled, and progressUpdater is scheduled if playing. Otherwise the controls are reset to the
     * no_track state and the rows are redrawn.
     */
    private void refreshControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title replaces the shown text only when none is shown yet or
                    // it reads no_track, so an error message from the service stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getCurrentPosition();
                    String value;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        value = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        value = "0:00";
                    }
                    setCurrentTime(value);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        value = TimeFormatter.format(duration);
                    }
                    else {
                        value = "0:00";
                    }
                    setTotalTime(value);

                    if (audioService.isPlaying()) {
                        int delay = 1000;   // One second
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks the service only while it plays this list, but the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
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

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    void stopBlinking() {
        // Needs the time label; stopping leaves it visible, so a blink cut off midway does not
        // leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null or empty name or an unbound cache service; otherwise the name is resolved
     * to a full path by the cache service and checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Registers a fresh playlist skeleton with the manager through the static setCurrentPlaylist,
     * then asks it to expand from the resource arrays and save afterwards. The result arrives as
     * PLAYLIST_EXPANDED, and refresh progress runs until the receiver stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio187370_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio187370/playlist_662278_571588_187370";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = this.getClass().getName();

        Audio187370_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187370_track_files);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187370_track_titles);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187370_track_descriptions);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187370_track_types);

        String filePath = "Audio187370_playlist.json";
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filePath);

        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
     * expands the playlist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        String filePath = "Audio187370_playlist.json";

        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.action.LOAD", null,
                this, Audio187370_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filePath);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile() {
        String filePath = "Audio187370_playlist.json";

        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.action.SAVE", null,
                this, Audio187370_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", filePath);
        // The playlist travels through the static setter, not the intent, and is set before the
        // service is started.
        Audio187370_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The index is set on the playlist first; the row is then fetched through the adapter, and
     * without an adapter or item nothing is sent to the service. When not yet bound, the same play
     * intent is used to bind, so audioConnection refreshes the controls once it connects.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent loadIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            loadIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
            startService(loadIntent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(loadIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshControls();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's, gets
     * the stored repeat and shuffle modes and is handed to the service; a missing file triggers an
     * expansion; only an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldPlay;
            if ("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service takes the
                // new list only if it holds none or the same list.
                shouldPlay = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist pl = Audio187370_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncPlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    // Saved again at once, so the file matches the modes just applied.
                    savePlaylistFile();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                shouldPlay = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist pl = Audio187370_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncPlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the refresh progress does not
                // stay on.
                stopRefreshing();
            }
            else if ("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev571588.app662278.Audio187370.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshing();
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
     * Ignores every broadcast unless the service plays this same list, so another list's playback
     * never changes these controls. After any state change the rows are redrawn so their status
     * icons follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time,
                    // before a duration is known.
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // Playing goes through refreshControls, which sets the seek bar max and
                        // restarts progressUpdater.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped resets the seek bar and time and clears a shown title, but leaves
                    // no_track in place.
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

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped blanks a shown title instead of replacing it.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                // The error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                // When the service holds a different instance than the activity's playlist, it
                // must be the same list as newList, or nothing is handed over. Its current index
                // is kept if it still points at the service's current item; otherwise that item is
                // found in newList by item, then by URI. Example: service index 3 holding that
                // item sets newList to index 3.
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newList.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied so rows drawn from newList show the service's
                // state.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. Autoplay is tried at most once here: it starts only when the service reports
     * isStopped(), or when it is paused on a different list. Otherwise the request is dropped.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187370);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores last known position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Should we autoplay?
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoStart = false;
            }
            else if (shouldAutoStart) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                shouldAutoStart = false;
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without it makes this a no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * "Audio" lower-cased plus "_event" gives "audio_event".
     */
    static private String getEventName() {
        return AUDIO_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is stored even when the title view is missing, so onSaveInstanceState and the
     * no_track checks still see it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
           titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187370_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause sets the flag back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Color.WHITE takes the foreground color from the toolbar theme, and any other value is used
     * as is. The inactive color is derived from the theme when one is set and equals the active
     * color otherwise. The transport buttons and texts get the active color, and the two
     * indicators start inactive until updateIndicators runs.
     */
    private void applyToolbarColor(int textColor) {
        // Color.WHITE (-1) means: take the color from the toolbar theme
        if (textColor == Color.WHITE) {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, style));
            }
        }
        else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), activeColor);
        }

        // Update text controls
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * A white background color is not applied to the control bar; the text color is applied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * On return from the write-settings screen the grant is checked again; if granted and a change
     * is pending, it continues through applySoundSetting, which may still ask for storage
     * permission; otherwise the pending change is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundSetting(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The pending code and index are stored before the dialog is shown, since the answer arrives
     * later in onActivityResult; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev571588.app662278"));
                        startActivityForResult(intent, WRITE_SETTINGS);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Records the request first so a permission answer can find the track index. Without storage
     * permission it shows a rationale dialog or requests the grant directly, using the sound code
     * as the request code. With permission it maps the code to a RingtoneManager type, for example
     * NOTIFICATION_SOUND (2) to TYPE_NOTIFICATION, then clears the pending pair.
     */
    private void applySoundSetting(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio187370.this, permissions, pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }

        switch (requestCode) {
            case RINGTONE:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Acts only when the first result is a grant; an empty result array, as from a cancelled
     * request, does nothing. The pending pair is cleared in every case, including codes handed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean perform = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case RINGTONE:
                if (perform) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (perform) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if (perform) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the three RingtoneManager types used by setSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int requestCode) {
        String text = "";
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + requestCode);
        }

        return text;
    }
}
