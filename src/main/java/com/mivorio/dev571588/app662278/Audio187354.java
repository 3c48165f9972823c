/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives AudioService. Playback commands go to AudioService as intents, while
 * its state is read directly once the service is bound. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop undoes that, so
 * audioService, cacheService and the bound flags only track live connections between those two
 * calls. Loading and expanding an expandable playlist run in Audio187354_PlaylistManager, which
 * hands the result back through its static current-playlist slot plus a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. Track info is fetched by background tasks behind a progress dialog,
 * context-menu picks cache tracks or set them as system sounds after permission checks, and
 * shuffle and repeat modes persist in private SharedPreferences and are copied into both the
 * activity's and the service's playlists.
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
 * Acts as the click listener for the transport and mode buttons, and as PlaylistAdapter's listener
 * for row taps and row context menus. The menu group ids that onCreateItemContextMenu adds are the
 * ones onContextItemSelected switches on.
 */
public class Audio187354
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    /**************************************
     * Static variables
     **************************************/

    /**
     * Parent navigation checker property
     */
    private static NavigationChecker navigationChecker = new NavigationChecker();

    /**
     * Defaults applied property
     */
    private static boolean defaultsApplied = true;

    /**************************************
     * Instance variables
     **************************************/

    /**
     * Toolbar color property
     */
    private int toolbarColor;

    /**
     * Theme color property
     */
    int themeColor = -1;

    /**
     * Status text property
     */
    private String statusText;

    /**
     * Audio service property
     */
    private AudioService audioService;

    /**
     * Audio cache service property
     */
    private AudioCacheService cacheService;

    /**
     * Broadcast manager property
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Audio receiver property
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Playlist receiver property
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Ringtone receiver property
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Playlist view property
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager property
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist property
     */
    private Playlist playlist;

    /**
     * Playlist expandable property
     */
    private boolean playlistExpandable;

    /**
     * Cleared to null when the cache service connection drops.
     */
    private CacheClient cacheClient;

    /**
     * Refresh menu item property
     */
    private MenuItem refreshMenuItem;

    /**
     * Refresh progress pending property
     */
    private boolean startProgress;

    /**
     * Pending permission request code property
     */
    private int pendingRequestCode = -1;

    /**
     * Track index awaiting a permission result property
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type property
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Track title text property
     */
    private TextView titleView;

    /**
     * Current position property
     */
    private TextView currentTimeView;

    /**
     * Total duration property
     */
    private TextView totalTimeView;

    /**
     * Progress bar property
     */
    private SeekBar seekBar;

    /**
     * Play icon property
     */
    private ImageButton playButton;

    /**
     * Pause icon property
     */
    private ImageButton pauseButton;

    /**
     * Toast property
     */
    private Toast toast = null;

    /**
     * Icon color property
     */
    private int iconColor = -536870913;

    /**
     * Active icon color property
     */
    private int activeIconColor = -536870913;

    /**
     * Service bound property
     */
    private boolean serviceBound = false;

    /**
     * Service binding property
     */
    private boolean serviceBinding = false;

    /**
     * Cache bound property
     */
    private boolean cacheBound;

    /**
     * Retained for config change property
     */
    private boolean retainedForConfigChange;

    /**
     * Autoplay pending property
     */
    private boolean autoPlayPending;

    /**
     * Autoplay track property
     */
    private int autoPlayTrack = -1;

    /**
     * Ringtone enabled property
     */
    private boolean ringtoneEnabled = false;

    /**
     * Notification enabled property
     */
    private boolean notificationEnabled = false;

    /**
     * Alarm enabled property
     */
    private boolean alarmEnabled = false;

    /**
     * Context share enabled property
     */
    private boolean shareEnabled = false;

    /**
     * Share menu enabled property
     */
    private boolean shareMenuEnabled = false;

    /**
     * Need refresh property
     */
    private boolean needRefresh;

    /**
     * Showing track info property
     */
    boolean showingTrackInfo;

    /**
     * Track info view property
     */
    private View trackInfoView;

    /**
     * Track title property
     */
    String trackTitle;

    /**
     * Track album property
     */
    String trackAlbum;

    /**
     * Track artist property
     */
    String trackArtist;

    /**
     * Track year property
     */
    String trackYear;

    /**
     * Track shoutcast property
     */
    String trackShoutcast;

    /**
     * Track description property
     */
    String trackDescription;

    /**
     * Track info scroll y property
     */
    int trackInfoScrollY;

    /**
     * Blink on state property
     */
    private boolean blinkVisible = false;

    /**
     * Main thread handler property
     */
    private final Handler mainHandler = new Handler();

    /**
     * Metadata task property
     */
    MetadataTask pendingTask;

    /**
     * Pending item property
     */
    AudioItem pendingItem;

    /**
     * Last bad html property
     */
    volatile String lastBadHtml;

    /**
     * Display rotation property
     */
    private int displayRotation = -1;

    /**
     * Cache sync task property
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Playback connection property
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        /**
         * Handles the on service connected action.
         *
         * @param className
         * @param service
         */
        @Override // android.content.ServiceConnection
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService instance;
            // every later use of audioService checks it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff so the seek bar, times, title and play/pause
            // buttons already show what the service is doing.
            updateServiceState();
            
            // A service that is already paused on this list makes the current-time label blink at
            // once, just as a Paused broadcast would.
            if ((audioService != null) && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Nothing is handed over while an expandable list is still loading; in that case
            // PlaylistManagerReceiver later assigns playlist, and refreshPlaylistView runs any
            // pending autoplay.
            if ((playlist != null) && (audioService != null)) {                
                Playlist p = audioService.getPlaylist();
                // A service with no tracks takes this activity's list. Its start position is reset
                // and auto-resume is turned off.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance so rows show its current index and player state; a
                    // different non-empty list stays in the service untouched.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // An AutoPlayTrack extra wins over plain autoplay: an extra of 3 plays row 3,
                // otherwise a fresh launch not from the notification plays row 0. Both flags are
                // cleared so this happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }                    
            }

            // Icons follow the stored preference modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Handles the on service disconnected action.
         *
         * @param className
         */
        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected( ComponentName className ) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection property
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Handles the on service connected action.
         *
         * @param className
         * @param service
         */
        @Override // android.content.ServiceConnection
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            // The cache service arrives through the same ServiceBinder wrapper as the audio
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both files are named before the sync task starts, so the task reads the cache
            // records after changeCurrentFile and mergeFile have run.
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Audio187354_cache.dat");
            // Each connection brings the rows' cache records into step with the files.
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, audioService and cacheService through this reference, so it
            // must be set before execute().
            cacheSyncTask.activity = Audio187354.this;
            cacheSyncTask.execute();
        }

        /**
         * Handles the on service disconnected action.
         *
         * @param className
         */
        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected( ComponentName className ) {
            // cacheService itself is not cleared here. Only cacheBound records the loss, and
            // cacheClient is dropped.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Blink task property
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        /**
         * Toggles the visibility of the current time.
         */
        @Override // java.lang.Runnable
        public final void run() {
            // Does nothing until setCurrentTimeText has looked up the label.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible holds the state for the next tick; it starts false, so the first
                // tick hides the label and the second shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress update task property
     */
    private Runnable progressUpdater = new Runnable() {
        /**
         * Updates the progress bar and the current time.
         */
        @Override // java.lang.Runnable
        public final void run() {
            // The loop ends on its own once onStop has set seekBar to null or the service is gone,
            // because it then returns without posting again.
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            // The service reports -1 when it has no position.
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(getTimeText(pos));
            }
            else {
                // With no position the label falls back to 0:00.
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // Reposts itself every 1000 ms only while playing; after a pause the loop stops, and
            // updateServiceState starts it again on the next Playing broadcast.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**************************************
     * Implemented abstract methods
     **************************************/

    /**
     * Handles the is detail activity action.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the is parent reachable action.
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker under the key
        // "material".
        return navigationChecker.isReachable(this, "material");
    }

    /**************************************
     * Overridden methods
     **************************************/

    /**
     * Handles the on toolbar swatch ready action.
     *
     * @param paletteColor
     * @param textColor
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor) {
        // A palette color of -1 means none was found, so toolbarColor and the music controls'
        // background keep their earlier values.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // textColor may itself be -1, in which case applyColorTheme derives the icon color from
        // the toolbar theme.
        this.applyColorTheme(textColor);
    }

    /**
     * Handles the custom window color action.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles the is toolbar enabled action.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        // audio_main has to provide the recycler view, since onCreate uses it without a null
        // check.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Gets the parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets the activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187354_activity_title);
    }

    /**
     * Gets the analytics activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the on create action.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        Intent intent;

        // Every findViewById below relies on the content view, which this class supplies through
        // its setContentView() override.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio187354_activity_title);
        
        // The music_controls stub is filled with the music_controls layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
            // rather than taking the stub's.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }        
        
        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility; every control button routes its clicks to onClick.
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
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create a recycler view and a layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list view's size, which lets RecyclerView skip relayouts
        // of the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1 and is filled once here; the share text later passes it to
        // AppInfo.getAppName.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameRes(this);
        }

        boolean showTrackInfo = false;
        // A saved state means the activity is being recreated, so dialog, title and
        // refresh-progress state come back from the bundle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a track info lookup was under way; onPrepareDialog(3)
            // restarts it when the restored progress dialog is prepared again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title is shown at once, before the service has bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // These three flags decide whether the refresh item stays in the menu and whether its
            // spinner restarts once the menu exists.
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves only autoPlayPending to decide on
            // autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is only wanted on a fresh launch: launcher start gives true, while recreation
        // (saved state present) or a start from the notification gives false.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
        // When the manager is idle, the playlist is either requested from the manager (expandable)
        // or built here from resources (not expandable).
        if (!Audio187354_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187354_track_types, R.array.Audio187354_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The value goes out as the MAX_AGE_MILLISECS extra: 0 while track info is shown
                // or pending, otherwise 86,400,000 ms, that is 24 hours.
                loadPlaylist((showingTrackInfo || showTrackInfo) ? 0L : 86400000L);
            }
            else {
                // Non-expandable lists are built synchronously from four parallel resource arrays:
                // files, titles, descriptions and track types.
                Playlist.PlaylistExpander p1 = new Playlist.PlaylistExpander(this);
                p1.name = "Audio187354/playlist_662278_571588_187354";
                p1 = p1.fromResources(this, R.array.Audio187354_track_files, R.array.Audio187354_track_titles, R.array.Audio187354_track_descriptions, R.array.Audio187354_track_types);
                p1.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                p1.shuffleMode = getShuffleMode();
                p1.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist gives its list.
                p1.id = getClass().getName();

                // refreshPlaylistView runs any pending autoplay, though only if the service is
                // already bound.
                playlist = p1.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio187354_track_types, R.array.Audio187354_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is only marked as wanted here, since the menu item does not yet exist;
            // onCreateOptionsMenu starts it.
            if (Audio187354_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in displayRotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }        
        
        // No palette is known yet, so -1 makes applyColorTheme use the toolbar theme's foreground
        // color.
        applyColorTheme(-1);
    }

    /**
     * Handles the on create dialog action.
     *
     * @param which
     */
    @Override
    protected Dialog onCreateDialog( int which ) {
        Dialog dialog = null;

        switch (which) {
        // Dialog 2 shows track info. Its view is kept in trackInfoView because onPrepareDialog
        // fills it and onSaveInstanceState reads its scroll offset.
        case 2:{
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the next saved state does not
                // reopen the dialog.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
        // Dialog 3 is the indeterminate progress dialog shown while a track info lookup runs.
        case 3:{
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and clears pendingItem, so a later recreation does not
                // restart the lookup; removeDialog drops the managed dialog so it is built fresh
                // next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
            }
            break;
        // Any other dialog id goes to the base class.
        default:
            dialog = super.onCreateDialog(which);
            break;
        }

        return dialog;
    }

    /**
     * Handles the on prepare dialog action.
     *
     * @param which
     * @param dialog
     */
    @Override
    protected void onPrepareDialog( int which, Dialog dialog ) {
        super.onPrepareDialog(which, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set; its values come from
        // showTrackInfo or from the restored state.
        if (which == 2) {
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // A null or empty title falls back to the track_has_no_title string.
                titleTextView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
            }

            final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, shoutcast, description) has a heading, a divider
            // line and a text view that are shown together for a non-empty value and hidden with
            // GONE otherwise. showTrackInfo sets artist, album and year to "", so those three stay
            // hidden for results shown through it.
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            final View albumLineView = trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(trackAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            final View yearLineView = trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(trackYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout has measured the text;
                        // trackInfoScrollY is the offset saved in onSaveInstanceState, or 0 after
                        // showTrackInfo.
                        scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (which == 3) {
            // Preparing dialog 3 starts the lookup for pendingItem. With no item (cancelled or
            // already finished) the dialog is removed in a posted runnable, outside the prepare
            // call.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }

                return;
            }

            // Live streams have their own path: a LoadListener fetch unless the uri matches
            // lastBadHtml, in which case the item's info is shown without a fetch.
            if (item.type.isLiveStream()) {
                // A null uri counts as not different, so it also takes the no-fetch branch.
                if (isDifferentFromLastHtml(item.uri)) {
                    AudioItem task = item;
                    pendingItem = task;
                    {
                        // A failed fetch remembers the address, so the next request for it skips
                        // the fetch; the dialog still opens, with empty info.
                        final MetadataTask task2 = new LoadListener(new Audio187354TrackResultCallback(this, item));
                        pendingTask = task2;
                        task2.execute(new String[] { item.uri});
                    }
                }
                else if (mainHandler != null) {
                    // Shows the info through a posted runnable without starting a fetch.
                    mainHandler.post(new Audio187354ShowTrackInfoRunnable(this, item));
                }

                return;
            }

            // Non-live items are looked up with a TrackInfoCallback bound to this item, through
            // either the asset task or the stream task below.
            AudioItem task = item;
            pendingItem = task;
            TrackInfoCallback listener = new Audio187354TrackInfoLoadedCallback(this, item);

            // Asset items are read through an AssetFileDescriptor; everything else is fetched by
            // uri.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                pendingTask = assetTask;
                try {
                    String fromUri = item.uri;
                    String folder = (playlist != null) ? playlist.folder : null;
                    // Asset paths are relative to the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3", while a null or empty folder leaves the uri as
                    // it is.
                    if ((folder != null) && !"".equals(folder)) {
                        fromUri = folder + "/" + fromUri;
                    }

                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fromUri);
                    assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor});
                } catch (IOException ex) {
                    // If openFd fails, the pending task and item are cleared so nothing waits on
                    // them, and the error runnable is posted for the main thread.
                    ex.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (mainHandler != null) {
                        mainHandler.post(new Audio187354TrackInfoErrorRunnable(this));
                    }

                    return;
                }
            }
            else {
                // Remote items are fetched by StreamInfoTask from their uri.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { item.uri});

                return;
            }
        }
    }

    /**
     * Handles the on save instance state action.
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup runs; onCreate treats its presence as a reason
        // to load the playlist with max age 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key string is used exactly as onCreate reads it back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info fields are saved even when no dialog is showing, so a reopened dialog 2 after
        // recreation has its text.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // Refresh progress and menu state survive recreation, so onCreateOptionsMenu can restore
        // the refresh item and its spinner.
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Handles the on restore instance state action.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        // All state restoring happens in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the on start action.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread from PodcastPreferences on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is pending; it stays true
        // until onStop clears it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind to the audio service
            Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
            // The connection's callbacks fill audioService and serviceBound later, on the main
            // thread.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, which keeps registrations one per start.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the connection completes this uses whatever audioService holds: null on a first
        // start, which shows the no-track state, or the instance kept from before an onStop.
        updateServiceState();
    }

    /**
     * Handles the on resume action.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles the on pause action.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and playlist state are saved on every pause, not only when
        // leaving the screen.
        savePlaybackPosition();
        // retainedForConfigChange stays true only from onRetainCustomNonConfigurationInstance
        // until the next pause.
        retainedForConfigChange = false;
    }

    /**
     * Handles the on user leave hint action.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the on delayed ad load action.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the on stop action.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // savePlaylistFile replaces the manager's current-playlist slot, which expandPlaylist also
        // fills, so no save is sent while the manager is saving or expanding.
        if (playlistExpandable && !Audio187354_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task checks isCancelled() on every row, so cancelling stops it within one row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from services
        if (serviceBound || serviceBinding) {
            // A bind still pending also gets unbound, and both flags are cleared so the next
            // onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            // Only the flag is cleared; cacheService keeps its reference.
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

        // stopBlinking also needs the time view in order to make it visible again; without it only
        // the timer is stopped.
        if (currentTimeView != null) {
            stopBlinking();
        }
        else if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Dropping these views makes the next updateServiceState and setTrackTitleText look them
        // up again, and progressUpdater stops once seekBar is null.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears startProgress, so it does not restart on the next menu
        // build.
        stopRefreshProgress();
    }

    /**
     * Handles the on destroy action.
     */
    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so it does not call back into this activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        // Bindings were already undone in onStop; this only drops the reference.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the on prepare options menu action.
     *
     * @param menu
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item;
        SubMenu submenu = null;

        // Shuffle shows as on for any mode except SEQUENTIAL.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat maps ALL_TRACKS to repeat_mode_all, ONE_TRACK to repeat_mode_single and anything
        // else to repeat_mode_off.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ALL_TRACKS:
                    resourceId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    resourceId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }

                item = submenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the on options item selected action.
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean processed = true;

        // Items left with processed false go on to the base class at the end.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // The goto_current_track item only shows a no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:{
                // The list position is saved before expanding; expandPlaylist starts the spinner,
                // and an EXPANDED or ERROR_EXPANDING broadcast stops it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Also passed on to the base class
            processed = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Also passed on to the base class
            processed = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat choices take effect only with a playlist; without one the item goes to the
            // base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                processed = false;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                processed = false;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                processed = false;
            }

            break;

        case R.id.share:{
                // The share text is built from the service when it is prepared, otherwise from the
                // list's current row, and otherwise from the app name.
                String nowPlaying = "";
                // Service text equal to the no_track string is left out; a remote item's uri is
                // added after a space, or stands alone if there is no text.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackText);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null) && ai.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += ai.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // buildNowPlayingText already wraps the result in listening_to.
                    AudioItem ai = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(ai);
                }

                // Falls back to listening_to with the app name when nothing else gave text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                // A plain-text ACTION_SEND lets the user pick the app that shares it.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);
            }
            break;

        case R.id.stop:{
                // Stop goes to the service as an intent with its stop action rather than as a
                // direct call.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;

        default:
            processed = false;
            break;
        }

        // Unhandled items, and the shuffle choices, also reach the base class.
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Handles the on click action.
     *
     * @param v
     */
    @Override   // android.view.View.OnClickListener
    public void onClick( View v ) {
        // Clicks with a null view are ignored.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.play:{
                // Play hands the activity's list to the service and starts it at the list's
                // current index, or at 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Player type 0 matches the value sent when binding in onStart.
                    i.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case R.id.pause:{
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;

        case R.id.stop:{
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;

        case R.id.prev:{
                // When the service plays this list, previous goes to the service; otherwise only
                // the list's cursor moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    // Moves the cursor only; nothing is sent to the service.
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case R.id.next:{
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case R.id.indicator_shuffle:{
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

        case R.id.indicator_repeat:{
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();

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
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Handles the on item click action.
     *
     * @param position
     */
    @Override
    public final void onItemClick( int position ) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the on create context menu action.
     *
     * @param menu
     * @param position
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        // Without a playlist no menu is built.
        if (playlist == null) {
            return;
        }

        // Each entry's group id names the action and its item id carries the row position: 6 info,
        // 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 11 cache and play, 12 cache,
        // 13 uncache, 19 delete, 18 reset.
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a device with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Cache entries appear only for downloadable items that are not live streams.
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_cache);
                menu.add(13, position, 0, R.string.audio_context_menu_uncache);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }

            // Reset is offered for every valid row.
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
    }
    
    /**
     * Handles the on context item selected action.
     *
     * @param item
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int id = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem ai = null;
        Intent intent = null;

        // The group id set in onCreateItemContextMenu picks the action, and id is the row.
        switch (item.getGroupId()) {
        case 18:{
                // "Reset current position" menu pick
                boolean updated = false;
                // Reset needs a bound service and a playlist; without a cache service only the
                // current row of the playing list is reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                    // For the row now playing, the service's start position and auto-resume are
                    // reset and playback seeks to 0, and its cached progress is zeroed.
                    if (playingThisList && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }

                        updated = true;
                    }
                    else if (cacheService != null) {
                        // For any other row only the stored progress is set to 0.
                        cacheService.setProgress(playlist.getUri(id), 0);
                        updated = true;
                    }
                }

                // Rows redraw only when something was reset.
                if (updated) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 15:
        // Groups 14 and 15 both play the row.
        case 14:{
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;

        case 16:{
                // "Pause current track" menu pick
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                // Pause and stop act only on the row that is current in the list the service
                // plays; other rows are ignored.
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (playingThisList && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 17:{
                // "Stop current track" menu pick
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                // Same guard as pause, for the stop action.
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (playingThisList && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 11:{
                // Download for offline use, then play
                if (playlist == null) {
                    break;
                }

                // Only downloadable, non-live rows are cached; other rows fall through to return
                // true.
                AudioItem task = playlist.getItem(id);
                if ((task == null) || !task.isDownloadable() || task.type.isLiveStream()) {
                    break;
                }

                AudioItem item2 = task;
                // This code is taken before the one for the load intent, so the two PendingIntents
                // use different codes.
                int requestCode = RequestCodes.next();
                Playlist p = playlist;
                String pid = item2.title;
                // The play intent carries the row index, player type, playlist id, manager prefix
                // and title, so the service can later play this row.
                intent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", id);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                if (p != null) {
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", p.id);
                }

                // The prefix comes from the manager, alongside the load intent for the saved
                // playlist file added below.
                intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX", Audio187354_PlaylistManager.getActionPrefix());
                if ((pid != null) && !pid.isEmpty()) {
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", pid);
                }

                Intent i = Audio187354_PlaylistManager.createLoadIntent(this, "Audio187354_playlist.json");
                // Each PendingIntent gets its own request code from RequestCodes. With flags 0,
                // asking again for an equal intent under the same code returns the earlier
                // PendingIntent with its old extras. The extras here include the track index.
                PendingIntent load = PendingIntent.getService(this, RequestCodes.next(), i, 0);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT", load);
                // The play intent is wrapped in a PendingIntent that runs once the download
                // finishes.
                PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                // A null PendingIntent shows an error toast and ends the handling.
                if (pi != null) {
                    intent = null;
                    // A bound cache service gets the request directly; otherwise a DOWNLOAD intent
                    // with AUTOPLAY true carries the same PendingIntent.
                    if (cacheService != null) {
                        cacheService.downloadAudio(item2.uri, false, true, pi);
                    }
                    else {
                        // Built with the application context, like the other fallback cache
                        // intents.
                        intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", pi);
                        startService(intent);
                    }

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        case 12:{
                // Download for offline use
                if (playlist == null) {
                    break;
                }

                // Same eligibility test as cache and play.
                AudioItem task = playlist.getItem(id);
                if ((task == null) || !task.isDownloadable() || task.type.isLiveStream()) {
                    break;
                }

                AudioItem ai2 = task;
                // The intent fallback sets AUTOPLAY to false, so the file is only downloaded.
                if (cacheService != null) {
                    cacheService.queueDownload(ai2.uri);
                }
                else {
                    Intent i = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", ai2.uri);
                    i.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                    startService(i);
                }
            }
            break;

        case 13:{
                // Cancel a download
                if ((playlist == null) || (cacheService == null)) {
                    break;
                }

                // Cancelling needs a bound cache service; there is no intent fallback.
                ai = playlist.getItem(id);
                if (ai == null) {
                    break;
                }

                // The download is identified by the item's uri.
                cacheService.cancelDownload(ai.uri);
            }
            break;

        case 19:{
                // "Delete offline version" menu pick
                if (playlist == null) {
                    break;
                }

                // Delete has no downloadable check; any row with an item is sent.
                AudioItem task = playlist.getItem(id);
                if (task == null) {
                    break;
                }

                AudioItem ai2 = task;
                // A bound service deletes directly; otherwise a DELETE intent goes to
                // AudioCacheService.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(ai2.uri);
                }
                else {
                    Intent i = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", ai2.uri);
                    startService(i);
                }
            }
            break;

        case 1:{
                // "Use as ringtone" menu pick
                if (ringtoneEnabled) {
                    // The sound chain runs in this order: permission to write system settings
                    // (through the settings screen with request code 50), then the storage
                    // permission, then setAsSound. The group id serves as the request code.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
            }
            break;

        case 2:{
                // "Use as notification sound" menu pick
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
            }
            break;

        case 3:{
                // "Use as alarm sound" menu pick
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
            }
            break;

        case 4:{
                // "Share now playing" menu pick
                if (shareEnabled) {
                    intent = null;
                    // A missing playlist or item gives an error toast and starts no share
                    // activity.
                    if (playlist != null) {
                        ai = playlist.getItem(id);
                        if (ai != null) {
                            AudioItem ai2 = ai;
                            String nowPlaying = buildNowPlayingText(ai2);
                            // Kept from the menu share path; buildNowPlayingText wraps its result
                            // in listening_to.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

        case 6:{
                // "Track info" menu pick
                if (playlist == null) {
                    break;
                }

                AudioItem task = playlist.getItem(id);
                if (task == null) {
                    break;
                }

                AudioItem ai2 = task;
                ai2.type.isLiveStream();
                // pendingItem must be set before showDialog(3), because onPrepareDialog(3) reads
                // it to start the lookup.
                pendingItem = ai2;
                showDialog(3);
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the on create options menu action.
     *
     * @param menu
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the flag is set, share appears as an always-visible toolbar action with the share
        // icon.
        if (shareMenuEnabled) {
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
            // Otherwise share is removed from the menu, and the share case in
            // onOptionsItemSelected cannot be reached.
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for lists that can be refreshed; it is kept in
        // refreshMenuItem so start and stopRefreshProgress can expand and collapse it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu through its three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the on activity result action.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission.
        if (requestCode ==  50) {
            // The result code is not used; the permission is checked again, and if it is now
            // granted the saved request moves on to the storage check.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Permission still missing: the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the on retain custom non configuration instance action.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destruction as a configuration change; onPause clears the flag again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the on back pressed action.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the on request permissions result action.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        // Request codes 1, 2 and 3 map to setAsSound types 1, 2 and 4 (ringtone, notification
        // sound, alarm sound).
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0)  && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // pendingTrackIndex is read before the reset at the end of the method, which is
                // why the reset comes last.
                setAsSound(pendingTrackIndex, 1);
            }
            break;

        case 2:
            if ((grantResults.length > 0)  && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, 2);
            }
            break;

        case 3:
            if ((grantResults.length > 0)  && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Request code 3 becomes type 4, which getSoundTypeNameRes maps to the alarm sound
                // string.
                setAsSound(pendingTrackIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after any result, denied or granted, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the on restart action.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is reloaded when the screen comes back.
        if (playlistExpandable) {
            AdManager.reset();
            // EXPANDED status starts a fresh expansion and SAVED status loads the file with a
            // 24-hour max age; any other status does nothing.
            PlaylistStatus status = Audio187354_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Builds now playing text.
     *
     * @param audioItem
     */
    private String buildNowPlayingText( AudioItem audioItem ) {
        // Builds "title (artist, album, year)" with only the parts that are present: title "Song",
        // artist "A" and year "1999" give "Song (A, 1999)".
        String nowPlaying = "";

        if (audioItem != null) {
            String s = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            // Without a title the uri stands in; with neither, the text inside listening_to is
            // empty.
            if ((s != null) && (s.length() > 0)) {
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";

                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                            if (hasYear) {
                                s += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // Remote items add their uri after a space.
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += audioItem.uri;
                }

                nowPlaying = s;
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                nowPlaying = audioItem.uri;
            }
        }

        // Every result, even an empty one, is wrapped in the listening_to string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets shuffle mode.
     *
     * @param shuffleMode
     * @param message
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message ) {
        Playlist playlist2 = null;

        // The activity's list takes the mode and is reshuffled whenever SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode.
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }

        // The service's list is reshuffled only when there is no activity list, or when its order
        // differs from the activity list's after that list's reshuffle.
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    playlist2.shuffle();
                }
                else if (!playlist2.hasSameOrder(playlist)) {
                    playlist2.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        
        // The mode is stored by name under PLAYLIST_MODE, which getShuffleMode reads back; commit
        // writes synchronously.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // Menu picks pass null, so only the toolbar button shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates shuffle icon images.
     *
     * @param shuffleMode
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode ) {
        // SEQUENTIAL uses activeIconColor and SHUFFLE uses iconColor; the SHUFFLE case keeps the
        // current drawable and changes only the tint.
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Updates repeat icon images.
     *
     * @param repeatMode
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF uses the plain repeat icon in activeIconColor, ONE_TRACK the repeat-one icon in
            // iconColor, and ALL_TRACKS the plain icon in iconColor.
            switch (repeatMode) {

            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            // The tint set last, with SRC_IN and iconColor, is the one that stays.
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets repeat mode.
     *
     * @param repeatMode
     * @param message
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
        // The service is told first, then the activity's list, icon and stored preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        
        // The mode is stored by name under REPEAT_MODE, which getRepeatMode reads back.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }        
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Asks for the storage permission, or sets the track as a sound once it is granted.
     *
     * @param requestCode
     * @param trackIndex
     */
    private void ensureStoragePermission( int requestCode, int trackIndex ) {
        // The request is kept in fields so a later permission result can finish it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without the storage permission the system is asked, after a rationale dialog when
        // Android recommends one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // On the rationale path, OK requests the permission and Cancel or dismissal drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode becomes the permission request code, so
                                // onRequestPermissionsResult gets 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio187354.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // The result arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Already granted: the sound is set at once, with request codes 1, 2 and 3 mapped to
            // types 1, 2 and 4.
            switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;

            case 2:
                setAsSound(trackIndex, 2);
                break;

            case 3:
                setAsSound(trackIndex, 4);
                break;
            }

            // Nothing is pending after the immediate path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows permission dialog.
     *
     * @param message
     * @param positiveListener
     * @param cancelListener
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener ) {
        // The same listener serves both buttons and tells them apart by the which value it
        // receives.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Loads playlist.
     *
     * @param maxAge
     */
    private void loadPlaylist( long maxAge ) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.action.LOAD", null, this, Audio187354_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187354_playlist.json");
        // maxAge is passed in milliseconds.
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Expands playlist.
     */
    private void expandPlaylist() {
        // The application context is used so the request does not hold a reference to this
        // activity.
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187354_PlaylistManager.class);
        // The expander gets name, modes and id but no track arrays; the manager receives those as
        // resource ids in the extras below.
        Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
        p.name = "Audio187354/playlist_662278_571588_187354";
        p.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        p.shuffleMode = getShuffleMode();
        p.repeatMode = getRepeatMode();
        p.id = getClass().getName();
        
        // The built list goes into the manager's static slot, which the EXPANDED handler reads
        // back through getCurrentPlaylist.
        Audio187354_PlaylistManager.setCurrentPlaylist(p.build());
        // The four array resource ids are the same ones onCreate uses for a non-expandable list.
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187354_track_files);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187354_track_titles);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187354_track_descriptions);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187354_track_types);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187354_playlist.json");
        // The manager is asked to save after expanding, so the EXPANDED handler does not save
        // again.
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when the EXPANDED broadcast or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }

    /**
     * Saves playlist file.
     */
    private void savePlaylistFile() {
        // Saving works through the same static slot as expanding, which is why onStop skips it
        // while the manager is busy.
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.action.SAVE", null, this, Audio187354_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187354_playlist.json");
        Audio187354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the running audio service, keeping the service's current track selected.
     *
     * @param activity
     * @param p
     */
    private static void syncServicePlaylist( Audio187354 activity, Playlist p ) {
        // Callers pass activity.playlist as p, so the equality test below compares the service's
        // list with p itself.
        if ((activity.audioService != null) && (p != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any playlist comparison.
                Playlist.prepare();
                // When the service holds a list equal to p, p's index is left alone and only the
                // player state is copied.
                if (!servicePlaylist.isEqualTo((Object) activity.playlist)) {
                    // A different list that is not the same as p ends the method, and the service
                    // keeps its own list.
                    if (!servicePlaylist.isSameAs(p)) {
                        return;
                    }

                    // The service's list index is trusted only while its item matches the
                    // service's current item; otherwise the current item is searched in p, by item
                    // first and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem current = activity.audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service plays "b.mp3" at index 2 of its old list, and
                            // the new list has it at 4, so p's index becomes 4.
                            index = p.indexOf(current);
                            if (index == -1) {
                                index = p.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index not found (-1) leaves p's current index unchanged.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }

                // Row icons can then show the service's playback state.
                p.playerState = activity.audioService.getState();
            }

            // Whenever the service exists and p is not null (the early return above aside), the
            // service takes p with a start position of 0.
            activity.audioService.setPlaylist(p);
            activity.audioService.startPosition = 0;
        }
    }

    /**
     * Refreshes playlist view.
     */
    private void refreshPlaylistView() {
        // The adapter is created once and then only handed new lists.
        if (recyclerView == null) {
            return;
        }

        // This class serves as the adapter's context and its two listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187354));
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // listIndex comes from the activity-private preferences that savePlaybackPosition writes,
        // not from the getPrefs() file.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay runs here only after the service has bound; otherwise the service connection
        // handles it.
        if ((playlist != null) && (audioService != null)) {
            AudioService service = this.audioService;

            // A requested track plays only if the service is stopped, or paused on another list; a
            // playing service, or one paused on this list, is left alone. Both flags are cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSameAs(service.getPlaylist());
                // isSameAs tests whether the service already holds this list.
                if (service.isStopped() || (service.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Plain autoplay uses the same test and starts at row 0.
                boolean playingThisList = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playingThisList)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Updates service state.
     */
    private void updateServiceState() {
        // The seek bar is looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is missing or plays another list, everything resets to zero and the
        // no_track text, and the rows redraw.
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }

            return;
        }

        // From here on the service is playing this list.
        seekBar.setEnabled(true);
        // Until the player is prepared there is no duration, so the bar stays at 0.
        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);
        }
        else {
            // The bar's maximum is the duration, so progress values are positions in the same
            // unit.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when nothing real is showing: no view yet, no text, or
            // the no_track text.
            if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            // A position of -1 shows 0:00.
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(getTimeText(pos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // The same -1 rule applies to the duration.
            pos = audioService.getDuration();
            if (pos != -1) {
                setTotalTimeText(getTimeText(pos));
            }
            else {
                setTotalTimeText("0:00");
            }

            // Starts the one-second progress loop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // A new listener is set on every call, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /**
             * Seeks when the user moves the progress bar.
             *
             * @param seekBar
             * @param progress
             * @param fromUser
             */
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // Only user drags seek, and only while the service plays this list; the label
                // follows the drag in any case.
                if (fromUser && (audioService != null)) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(getTimeText(progress));
                }
            }

            /**
             * Handles the on start tracking touch action.
             *
             * @param seekBar
             */
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch( SeekBar seekBar ) {
            }

            /**
             * Handles the on stop tracking touch action.
             *
             * @param seekBar
             */
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch( SeekBar seekBar ) {
            }
        });

        // The button state is refreshed last, after the seek bar is set up.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sets total time text.
     *
     * @param totalTime
     */
    private void setTotalTimeText( String totalTime ) {
        // The label is looked up once and kept in a field.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets current time text.
     *
     * @param currentTime
     */
    private void setCurrentTimeText( String currentTime ) {
        // Kept in a field, which the blinker and stopBlinking rely on.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Updates play and pause buttons.
     *
     * @param isPlaying
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {
        // A playing service counts as not playing here when it plays another list.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        // Exactly one of play and pause is visible once both buttons have been found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Sets track title text.
     *
     * @param text
     */
    private void setTrackTitleText( String text ) {
        // statusText keeps the text for saving state and for the no_track tests in other methods.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Plays track specified.
     *
     * @param index
     */
    private void playTrack( int index ) {        
        // The list's cursor moves even when no playback follows.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        // The item comes from the adapter; with no adapter, no item, or no service, only the
        // cursor has moved.
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (a != null) ? (AudioItem)a.getItem(index) : null;
        if ((item == null) || (audioService == null)) {
            return;
        }

        // The service gets the whole list with start position 0 and auto-resume off before the
        // play intent is sent.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        
        // The intent carries the row as TRACK_INDEX.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
        startService(intent);   

        // Make sure we are bound
        titleView = null;
        // If not yet bound, the same play intent is used to bind; once bound, the UI refreshes at
        // once.
        if (!serviceBound) {
            serviceBinding = true;

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateServiceState();
        }
    }

    /**
     * Sets track as ringtone, notification or alarm sound.
     *
     * @param trackIndex
     * @param type
     */
    private void setAsSound( int trackIndex, int type ) {
        // The checks run in this order: external storage mounted, playlist present, valid row, not
        // a live stream, and telephony for a ringtone.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = null;
            // An invalid index leaves item null and gives the could-not-get toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && (type == 1)) {
                // A ringtone (type 1) cannot be set on a device without telephony; notification
                // and alarm sounds can.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                // The item, the playlist folder and the type go to SetRingtoneService, and its
                // results come back as broadcasts that SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Gets string id for sound type specified.
     *
     * @param type
     */
    private static int getSoundTypeNameRes( int type ) {
        // Only types 1, 2 and 4 have names; any other type throws IllegalArgumentException, so
        // callers map request code 3 to type 4 before calling.
        switch (type) {
        case 1:
            return R.string.ringtone;

        case 2:
            return R.string.notification_sound;

        case 4:
            return R.string.alarm_sound;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Gets sound type name.
     *
     * @param type
     */
    private String getSoundTypeName( int type ) {
        // Throws for the same types as getSoundTypeNameRes.
        return getString(getSoundTypeNameRes(type));
    }

    /**
     * Checks whether the address differs from the last one that failed.
     *
     * @param html
     */
    private boolean isDifferentFromLastHtml( String html ) {
        // A null address returns false, and so does an address equal to lastBadHtml.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Formats a playback time.
     *
     * @param timeMillis
     */
    private static String getTimeText( int timeMillis ) {
        // Positions and durations arrive in the service's unit and are formatted by TimeFormatter.
        return TimeFormatter.format(timeMillis);
    }

    /**
     * Gets the analytics event name.
     */
    private static String getAnalyticsEvent() {
        // Returns "audio_event": "Audio" lowercased to "audio" plus "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the user to allow changing system settings.
     *
     * @param requestCode
     * @param trackIndex
     */
    private void requestWriteSettingsPermission( int requestCode, int trackIndex ) {
        // The request is kept so onActivityResult can continue it after the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // This path is only reached when canWriteSettings() is false, which happens only on
        // Android M and later, where the settings action exists.
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen that lets the user allow this package to change
                        // system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev571588.app662278"));
                        // The answer comes back to onActivityResult under request code 50.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog ) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Shows toast message.
     *
     * @param message
     */
    private void showToast( String message ) {
        // Null or empty messages show nothing.
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        // One Toast is reused, so quick repeated toggles replace its text instead of queuing new
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies color theme.
     *
     * @param foregroundColor
     */
    private void applyColorTheme( int foregroundColor ) {
        // -1 means derive the color from the toolbar theme's foreground; without a toolbar_theme
        // attribute iconColor keeps its value.
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = foregroundColor;
            }
        }
        else {
            iconColor = foregroundColor;
        }

        // activeIconColor defaults to iconColor and becomes the theme's secondary color when a
        // toolbar theme exists.
        activeIconColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The secondary color is derived from iconColor.
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // Play, pause, previous, next and the three text views take iconColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with activeIconColor; the update icon methods
        // change them to match the mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Gets shared preferences.
     */
    private SharedPreferences getPrefs() {
        // A named file, separate from the activity-private preferences that hold the list
        // position.
        return getSharedPreferences("com.mivorio.dev571588.app662278.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF; a stored name that is not a RepeatMode constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // The list, service and OFF fallbacks apply only when the preferences could not be opened.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Gets shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves list position and playback state.
     */
    private void savePlaybackPosition() {
        // Without a layout manager, nothing is saved.
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved, or 0 when none is fully visible.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);

                // Player state and current track are saved only when a playlist exists.
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    /**
     * Checks whether the audio service is playing this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // The common guard that gates service commands, the service receiver and the UI state.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks whether system settings may be written.
     */
    private boolean canWriteSettings() {
        // Below Android M writing settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Checks whether the device has telephony.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the refresh progress, or marks it to start once the menu item exists.
     */
    private void startRefreshProgress() {
        // With the menu item present the spinner starts now; otherwise startProgress defers it to
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    /**
     * Stops the refresh progress.
     */
    private void stopRefreshProgress() {
        // The deferred request is cleared even when there is no menu item.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgress = false;
    }

    /**
     * Stops blinking the current time.
     */
    void stopBlinking() {
        // Leaves the label visible so a pause that ends mid-blink does not leave it hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the finished lookup, so that the dialog it fills is not taken for one still pending and
     * opens scrolled to the top.
     */
    void refreshTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Shows track info.
     *
     * @param sourceItem
     * @param info
     */
    void showTrackInfo( final AudioItem sourceItem, final TrackResult info ) {
        // Pending state is cleared on the calling thread; the dialog work is posted to the main
        // thread.
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo;
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(3);

                    // Null info, and the value TrackResult.empty() returns, give the plain title
                    // and an empty trackShoutcast section.
                    if ((info == null) || (info == TrackResult.empty())) {
                        shoutcastInfo = "";
                        trackTitle = sourceItem.title;
                    }
                    else {
                        // The platform line separator joins the lines of the stream block.
                        String crlf = System.getProperty("line.separator");

                        // A song title from the stream goes below the item title, after two
                        // separators: "Station", blank line, "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = sourceItem.title + crlf + crlf + info.getSongTitle();
                        }
                        else {
                            trackTitle = sourceItem.title;
                        }

                        shoutcastInfo = "";
                        // Any non-zero status shows as online; then current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        shoutcastInfo += getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += crlf;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += crlf;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += crlf;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += crlf;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = shoutcastInfo;
                    trackDescription = sourceItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog(2) fills the dialog
                    // only while it is true.
                    showDialog(2);
                    isDifferentFromLastHtml(sourceItem.uri);
                }
            });
        }
    }
    
    /**
     * Refreshes playlist and UI elements.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {

        /**
         * Handles the on receive action.
         *
         * @param context
         * @param intent
         */
        @Override // android.content.BroadcastReceiver
        public void onReceive( Context context, Intent intent ) {
            // Messages from the playlist manager arrive on the main thread through the local
            // broadcast manager.
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // one that is the same as the current one.
                boolean playingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static slot; a null slot leaves
                // everything unchanged.
                Playlist p = Audio187354_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The stored modes override whatever the loaded list carried.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // We have a running service, so make sure it is playing the same track
                    syncServicePlaylist(Audio187354.this, playlist);

                    // Draws the rows and runs any pending autoplay.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written straight back to the playlist file.
                    savePlaylistFile();

                    // A service that held this list, or no list, takes the new instance.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls, then starts blinking if the service is paused on
                    // this list.
                    updateServiceState();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as LOADED, but without saving, since the expand request asked the
                // manager to save.
                boolean playingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio187354_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // We have a running service, so make sure it is playing the same track
                    syncServicePlaylist(Audio187354.this, playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev571588.app662278.Audio187354.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws on any other
                // string.
                String statusCode = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Only ERROR_EXPANDING affects the UI, by stopping the spinner; load and save
                    // errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reflects current audio state in visual elements.
     */

    public class AudioServiceReceiver
    extends BroadcastReceiver
    {

        /**
         * Handles the on receive action.
         *
         * @param context
         * @param intent
         */
        @Override // android.content.BroadcastReceiver
        public void onReceive( Context context, Intent intent ) {
            // Service broadcasts arrive through the local broadcast manager on the main thread.
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or any
                // other string.
                String stateName = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the new title and the pause button, and resets the position to
                // 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                // The seek bar may have been dropped in onStop and is looked up again.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A real title is blanked on stop; the no_track text is kept.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;

                // updateServiceState sets the new maximum and restarts the one-second loop.
                case Playing:
                    updateServiceState();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and starts blinking the time label.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                // Rows redraw after every state change so row icons follow playback.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION updates the bar and label directly.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(getTimeText(pos));
                }
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local trackTitle is separate from the field of the same name that the info
                // dialog uses.
                String trackTitle = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, new text blanks a real
                // title instead of replacing it.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitleText(trackTitle);
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place.
                String error = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }

    }

    /**
     * Receives audio cache service broadcasts; they are ignored.
     */

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {

        /**
         * Handles the on receive action.
         *
         * @param context
         * @param intent
         */
        @Override // android.content.BroadcastReceiver
        public void onReceive( Context context, Intent intent ) {
        }

    }

    /**
     * Receives the results of setting a ringtone.
     */

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {

        /**
         * Handles the on receive action.
         *
         * @param context
         * @param intent
         */
        @Override // android.content.BroadcastReceiver
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and playback.
     */

    final class CacheSyncTask
    extends AsyncTask
    {
        /**
         * Set by the cache connection before execute(); the task reads all its data through it.
         */
        Audio187354 activity;

        /**
         * Refreshes the list when something changed.
         *
         * @param result
         */
        @Override // android.os.AsyncTask
        protected final void onPostExecute( Object result ) {
            // Rows redraw on the main thread only when the task finished uncancelled and changed
            // something.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Handles the on cancelled action.
         */
        @Override // android.os.AsyncTask
        protected final void onCancelled() {
        }

        /**
         * Updates the cache states in the background.
         *
         * @param params
         */
        @Override // android.os.AsyncTask
        protected final Object doInBackground( Object params[] ) {
            // Runs on a background thread, reading the activity's fields directly.
            boolean autoCache = false;
            boolean keepQueued = false;
            boolean changed = false;
            boolean current = false;
            AudioItem item = null;
            int count = 0;
            String itemAddress = null;
            AudioItem iteratorItem = null;
            boolean playingItem = false;
            boolean downloaded = false;
            CacheItem queuedItem = null;
            // A snapshot of the list at start; a playlist replaced during the run is not seen.
            Playlist list = activity.playlist;

            // Without a list or a cache service the task returns false.
            if ((list != null) && (activity.cacheService != null)) {
                // The cache-enabled setting decides whether a downloaded flag survives, and
                // auto-download decides whether queued rows are queued again.
                autoCache = CacheSettings.isCacheEnabled();
                keepQueued = CacheSettings.isAutoDownloadEnabled();
                // With the service bound, rows are reconciled with playback too; without it only
                // downloaded flags are checked.
                if (activity.audioService != null) {
                    // current is true when the service plays this list; item is then the service's
                    // current item.
                    current = list.isSameAs(activity.audioService.getPlaylist());
                    if (current) {
                        item = activity.audioService.getCurrentItem();
                    }
                    else {
                        // AudioItem.empty() stands in when the service plays another list, so no
                        // row counts as the playing item.
                        item = AudioItem.empty();
                    }

                    count = list.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        iteratorItem = list.getItem(i);
                        if (iteratorItem == null) {
                            continue;
                        }

                        itemAddress = iteratorItem.uri;
                        // Against AudioItem.empty() no row matches, so rows of a list the service
                        // is not playing never count as playing.
                        playingItem = iteratorItem.matches(item);
                        // Untracked rows skip the record checks but can still have their playback
                        // status set below.
                        if (activity.cacheService.isTracked(itemAddress)) {
                            queuedItem = activity.cacheService.getCacheItem(itemAddress);
                            // A downloaded flag survives only with caching enabled and the cached
                            // file on disk; a file removed from storage clears the flag.
                            if (queuedItem.downloaded) {
                                // With caching disabled every downloaded flag is cleared, whether
                                // or not the file exists.
                                downloaded = autoCache && (activity.cacheService != null) && (queuedItem.fileName != null) && (queuedItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(queuedItem.fileName)).exists();
                                if (downloaded == false) {
                                    activity.cacheService.setDownloaded(itemAddress, false);
                                    changed = true;
                                }
                            }
                            else if (queuedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is resolved: file present
                                // sets the flag, file missing resets the state to NONE.
                                downloaded = autoCache && (activity.cacheService != null) && (queuedItem.fileName != null) && (queuedItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(queuedItem.fileName)).exists();
                                if (downloaded) {
                                    activity.cacheService.setDownloaded(itemAddress, true);
                                }
                                else {
                                    activity.cacheService.setStatus(itemAddress, CacheItem.CacheState.NONE);
                                }

                                // Counted as a change either way.
                                changed = true;
                            }

                            CacheItem.CacheState cItemState = queuedItem.state;

                            // Queued rows are queued again when auto-download is on, if still
                            // downloadable and not live.
                            if (keepQueued && (cItemState == CacheItem.CacheState.QUEUED)) {
                                if (iteratorItem.isDownloadable() && !iteratorItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(iteratorItem.uri);
                                }
                            }
                            else if ((cItemState == CacheItem.CacheState.PLAYING) || (cItemState == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING row that is not the service's current row
                                // becomes STOPPED.
                                if (!current || !playingItem) {
                                    activity.cacheService.setStatus(itemAddress, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The playing row gets STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves its state as it is.
                        if (current && playingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemAddress, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.cacheService.setStatus(itemAddress, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemAddress, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags and DOWNLOADED states are
                    // reconciled, with the same file test.
                    count = list.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        iteratorItem = list.getItem(i);
                        if (iteratorItem == null) {
                            continue;
                        }

                        itemAddress = iteratorItem.uri;
                        // Untracked rows have no record to fix.
                        if (!activity.cacheService.isTracked(itemAddress)) {
                            continue;
                        }

                        queuedItem = activity.cacheService.getCacheItem(itemAddress);
                        if (queuedItem.downloaded) {
                            downloaded = autoCache && (activity.cacheService != null) && (queuedItem.fileName != null) && (queuedItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(queuedItem.fileName)).exists();
                            if (downloaded == false) {
                                activity.cacheService.setDownloaded(itemAddress, false);
                                changed = true;
                            }
                        }
                        else if (queuedItem.state == CacheItem.CacheState.DOWNLOADED) {
                            downloaded = autoCache && (activity.cacheService != null) && (queuedItem.fileName != null) && (queuedItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(queuedItem.fileName)).exists();
                            if (downloaded) {
                                activity.cacheService.setDownloaded(itemAddress, true);
                                changed = true;
                            }
                            else {
                                activity.cacheService.setStatus(itemAddress, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether to redraw the rows.
            Boolean result = new Boolean(changed);
            return result;
        }

    }

}
