/*
 * Shows an audio playlist in a RecyclerView with transport, shuffle and repeat controls, playing
 * through a bound AudioService and downloading through a bound AudioCacheService. The playlist is
 * built from resource arrays, or loaded and expanded by Audio187334_PlaylistManager, which returns
 * it through a static slot and a local broadcast handled by PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop releases them, so the two stay paired.
 * AudioServiceReceiver updates the seek bar, times, title and buttons only while
 * isPlayingCurrentPlaylist holds. Dialog 3 starts a metadata fetch, and showTrackInfo fills the
 * trackInfo fields and opens dialog 2.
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

public class Audio187334
        extends MivorioActivity
        implements View.OnClickListener,  // Click listener
        PlaylistAdapter.ItemClickListener,  // Item to play selected
        PlaylistAdapter.ContextMenuListener {  // Context menu action

    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the key "material".
     */
    private static MivorioActivity.NavigationChecker sharedActivityState = new MivorioActivity.NavigationChecker();
    /**
     * -1 means the resource is not resolved yet; onCreate looks it up through AppInfo only while
     * it is still -1. The share actions use it for their fallback text, which names the app.
     */
    int appNameRes = -1;
    /**
     * The six trackInfo strings are what dialog 2 displays. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of dialog 2's scroll view. It is saved only while the dialog is showing,
     * reset to 0 for each new result, and reapplied in a posted runnable from onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until dialog 2 is confirmed or cancelled. When onCreate restores it
     * as true, it passes a maximum age of 0 instead of one day to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details dialog 3 is fetching. It is parcelled into the saved state, so a
     * recreated activity with this value set counts as still fetching.
     */
    AudioItem pendingItem;
    /**
     * The metadata task that is running. Cancelling dialog 3 and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * isNewTitle treats a uri equal to this value as one whose status request already failed, so
     * dialog 3 skips the request for that stream. The value survives recreation under the key
     * "LastBad7Html". volatile makes a write from any thread visible to later reads on the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * The activity's playlist, which stays null until a build or load finishes. When the service
     * holds a playlist that isSameAs this one, the field is replaced with the service's instance,
     * so both edit one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Both codes are -1 when no ringtone request is waiting. pendingRequestCode holds the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and pendingPermissionCode holds the
     * row position. Together they carry the request across the settings screen and the permission
     * prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    private CacheClient cacheClient;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this single Toast, so a new message replaces the text on screen instead of
     * queueing a second toast.
     */
    private Toast toast = null;
    /**
     * applyThemeColors replaces both colours. primaryColor tints the play, pause, previous and
     * next buttons and the time and title texts. secondaryColor tints the shuffle and repeat
     * indicators in their off state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Each flag gates one context-menu entry and the matching branch of onContextItemSelected.
     * showShareAction decides whether onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean showRingtone = false;
    private boolean showNotification = false;
    private boolean showAlarm = false;
    private boolean showShare = false;
    private boolean showShareAction = false;
    /**
     * Blink phase for the current-time view, flipped on each progressTicker tick.
     */
    private boolean titleVisible = false;
    /**
     * serviceStarted is set as soon as a bind is requested and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceStarted = false;
    private boolean serviceBound = false;
    /**
     * Holds the result of bindService, so it is true from the moment the bind request succeeds,
     * before the connection arrives.
     */
    private boolean cacheBound;
    /**
     * The last text given to setTitleText. It is saved and restored, and several checks compare it
     * with the no_track string to decide whether the title should be replaced.
     */
    private String statusText;
    /**
     * Created while the activity is constructed on the main thread, so the runnables it posts
     * later run on that thread.
     */
    private final Handler uiHandler = new Handler();
    private Audio187334.SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Audio187334.PlaylistManagerReceiver playlistManagerReceiver;
    private int swatchColor;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Audio187334.CacheSyncTask cacheSyncTask;
    /**
     * The refresh menu item, or null before the menu exists or when the menu has dropped it.
     * updateRefreshItem falls back to refreshPending while it is null.
     */
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launch intent's AutoPlayTrack extra, with -1 for none.
     * autoPlayPending asks for track 0 instead. onServiceConnected or refreshAdapter consumes
     * them, whichever first sees both a playlist and the service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set to true just before a configuration change keeps the instance, and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * refreshPending records that the refresh item should show its action view once the menu
     * exists. needRefreshAction decides whether the menu keeps the refresh item at all. Both
     * survive recreation.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * Rotation of the default display, recorded once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, whose get() can yield null, so
            // every later step checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, so the seek bar and
            // title reflect whatever the service was already doing.
            updateServiceState();

            // If the service is paused on this playlist, the blink restarts, so the time view
            // keeps signalling the pause after the activity reconnects.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's instance and points the adapter at
            // it. If the service holds none or an empty one, it receives ours. If it holds a
            // different playlist, neither side is changed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Each handover resets the service's start position to 0 and turns
                        // auto-resume off before any play request follows.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent wins over the generic request to start
                // at track 0. Both flags are cleared here, so the auto-play runs once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn once the service is known, because the fallbacks in
            // getShuffleMode and getRepeatMode can read the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // The current cache file is switched first and the per-activity file is then merged
            // into it, so the sync task below sees records from both.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio187334_cache.dat");
            // Each connection brings the rows' cache records into step with the files.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both service references through this field, not
            // through captured copies.
            cacheSyncTask.audio = Audio187334.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and the client are cleared; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * While paused, each tick flips the current time between visible and invisible. stopBlinking
     * stops it and leaves the time visible.
     */
    private Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Blink...
            if (currentTimeView != null) {
                // Trace: titleVisible starts false, so the first tick hides the time and sets the
                // flag to true, the second shows it and sets it to false, and so on for each tick.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Without a service the runnable returns without rescheduling, which ends the update
            // loop.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report. The bar still receives
                // the value, while the time text reads 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // Run again in 1 second if still playing...
                if (audioService.isPlaying()) {
                    // Reschedules on the seek bar's handler every 1000 ms only while the service
                    // is playing. Once it pauses or stops the loop ends, and updateServiceState
                    // starts it again.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    static String sendAnalytics() {
        // Builds the event name from a lower-cased literal, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187334_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string-array resource instead of hard-coding them.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio187334_activity_title);

        // The controls layout is inflated into the stub. With the inflated id set to NO_ID the
        // inflated view keeps the id from its own layout, and a null result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons and
        // applyThemeColors reach them again; the other buttons only need their click listener.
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

        // Every control button routes to onClick, which tells them apart by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // gettingTrackInfo is true when dialog 2 was showing or an item was still being fetched
        // before recreation. It selects the maximum playlist age passed to loadPlaylist further
        // down.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The keys here must match those written by onSaveInstanceState exactly, or a value
            // silently reads back as null, false or the default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown at once, so the title does not flash empty until the
            // service connects.
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the default for both codes, meaning no ringtone request is waiting.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no particular track. A launch from
            // the notification is flagged separately.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play applies only to a fresh launch that did not come from the notification. After
        // a rotation savedInstanceState is non-null, so the flag is false and playback is not
        // restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Three paths follow. If the manager is idle and the playlist is expandable, the saved
        // JSON is loaded. If it is not expandable, the playlist is built synchronously from
        // resource arrays. If the manager is already busy, the activity waits for its broadcast
        // and only shows the refresh spinner while it is expanding.
        if (!Audio187334_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187334_track_types, R.array.Audio187334_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 3600 × 1000, one day. The age drops to 0 when the track-info
                // dialog was showing or fetching before recreation.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L); // One day
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio187334/playlist_662278_571588_187334";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio187334_track_files,
                        R.array.Audio187334_track_titles,
                        R.array.Audio187334_track_descriptions,
                        R.array.Audio187334_track_types);
                // The expander settings match expandPlaylist, so the synchronous build and the
                // service-side expansion produce playlists with the same name, id and modes.
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, only the expandable flag and the
                // refresh action are computed; a recreated activity already restored both.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio187334_track_types, R.array.Audio187334_track_files);
            }
            if (Audio187334_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service, then sends a play intent with the
                    // playlist's current index, or 0 without a playlist. If the current index is
                    // 3, TRACK_INDEX is 3.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    sendAnalytics();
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
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // only the local cursor moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches shuffle on. Any other mode switches it off, and each
                // change shows its toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays as an always-visible toolbar action only when showShareAction is set;
        // otherwise the item is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded. If a refresh was
        // requested before the menu existed, refreshPending applies it now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode changes the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act only when a playlist exists; without one they fall through to
            // the superclass.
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

            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshAdapter can scroll back to it.
                saveListPosition();
                expandPlaylist();

                sendAnalytics();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // With a prepared service, the text is listening_to with the now-playing text, unless
            // that is empty or equals no_track, followed by the uri of a remote item. For example,
            // "Song A" with remote uri u gives the formatted "Song A" plus a space and u.
            // Otherwise describeTrack of the current row is used, and if the text is still empty
            // the app name is.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
        }

        if (!handled) {
            // Unhandled items return whatever the superclass returns.
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked sub-item follows getShuffleMode: SEQUENTIAL checks the off item and
                // any other mode checks the on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat starts from the off item and changes it only for ONE_TRACK or ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int overlay) {
        // A swatch of -1 means none was found, and the panel keeps its colour. The overlay is
        // always passed on as the primary colour, and -1 again means take it from the theme.
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(overlay);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // When the playlist can be expanded and the manager is not already saving, the current
        // playlist with its order and index is written back to the JSON file.
        if (playlistExpandable && !Audio187334_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the sync task stops its loop at the next row check and suppresses its redraw
        // in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either flag is set, because serviceStarted marks a bind that was requested
        // but not yet connected. Both flags are cleared, so onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one, and a second
        // onStop skips it.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // stopBlinking needs the time view. Without one, the ticker is stopped directly.
        if (currentTimeView != null) {
            stopBlinking();
        }
        else if (progressTicker != null) {
            progressTicker.stop();
        }
        // Clearing the cached title and seek bar makes updateServiceState look them up again, and
        // a null titleView lets it rewrite the title.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // Dialog 2 shows the track details. trackInfoView is kept so onPrepareDialog can fill
            // it and onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running task
            // and removes the dialog, so the next showDialog(3) builds it anew.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playlist state are written on every pause, so they survive the
        // process being killed afterwards.
        saveListPosition();

        retainingInstance = false;
    }

    private boolean isNewTitle(String bad) {
        // Null gives false. With lastBadHtml null and a uri "x" the result is true; with
        // lastBadHtml "x" it is false.
        return bad != null && !bad.equals(lastBadHtml);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        sendAnalytics();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row. Each item's id carries the row position and its
        // group id selects the action, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry appears only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires isPhoneIdle to return true.
            if (showRingtone && isPhoneIdle()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache, uncache and delete entries exist only for downloadable items that are not
            // live streams.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_cache);
                menu.add(13, position, 0, R.string.audio_context_menu_uncache);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            // Reset progress is offered for every valid row.
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position from onCreateItemContextMenu. -1 marks an item not built
        // there, which goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean handled = false;
        AudioItem audioItem;

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm. If system settings are
            // already writable the storage-permission step runs; otherwise the user is first sent
            // to grant write-settings. Both record the group and position.
            case 1:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (showNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Share sends describeTrack's text for the chosen row, with the app name as the
            // fallback text.
            case 4:
                if (showShare) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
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

            // Track info stores the row's item and shows dialog 3; onPrepareDialog then starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                handled = true;
                break;

            // Cache-and-play builds a PendingIntent that plays this position through AudioService,
            // carrying the playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the saved JSON. The cache service gets it directly when bound, or through a
            // DOWNLOAD intent otherwise, so playback begins after the download.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist servicePlaylist = playlist;

                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX", Audio187334_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio187334_PlaylistManager.createLoadIntent(this, "Audio187334_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next(). With
                        // flags 0, the system would otherwise hand back an earlier matching
                        // PendingIntent with its old extras.
                        PendingIntent pi = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT", pi);

                        PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playbackIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true, playbackIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", playbackIntent);
                                startService(intent);
                            }

                            handled = true;
                        } else {
                            // A null PendingIntent means playback cannot be scheduled, so the user
                            // gets an error toast and the download is not started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Cache-only queues the download through the bound service, or sends a DOWNLOAD intent
            // with AUTOPLAY false when not bound.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Uncache cancels the download and works only while the cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Reset needs the service even in its second branch. For the playing row it seeks
                // to 0 and zeroes the cached progress; for any other row only the cached progress
                // is zeroed. The list then redraws.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete removes the cached file through the bound service, or through a DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every path that reaches here returns true, so a known group whose conditions failed
        // still counts as consumed. handled only adds the analytics calls.
        if (handled) {
            sendAnalytics();
            getActivityTitleForAnalytics();
            return true;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses for the system settings screen. If
        // settings are now writable and a request is waiting, it continues to the storage step;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the group from the context menu and pendingPermissionCode is the
        // row, so each group maps to one RingtoneManager type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The waiting request is cleared after every result, whether granted, denied or passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. The manager's status decides the
        // step: EXPANDED expands again, and SAVED reloads the JSON if it is at most one day old,
        // since 24 × 3600 × 1000 is 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status = Audio187334_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000L); // One day
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The running task is cancelled and the service reference dropped, so later callbacks see
        // no service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The item is written only when set, so a restore without the key reads back null.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 shows; otherwise it is
        // not written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putInt("PendingRequestCode", pendingRequestCode);
        state.putInt("PendingPermissionCode", pendingPermissionCode);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind is requested only when none is bound or pending, and serviceStarted is set
        // first, so playTrack and onStop know a bind is outstanding.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache bind's return value becomes the flag directly.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio-service receiver listens for five playback actions. The default category is
        // added to each filter so broadcasts that carry it still match.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio187334.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio187334.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed at once. Before the service connects audioService is null, so
        // they show the disabled, no-track state.
        updateServiceState();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                // Dialog 2 fills only while showingTrackInfo is set. The title falls back to
                // track_has_no_title, and each of the five sections shows its heading, divider and
                // text only when its string is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Only the description branch restores scrolling. The scroll is posted
                            // so it runs after the dialog has laid out its content, which gives
                            // the offset something to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The fetch for dialog 3 starts from pendingItem and branches on the item type.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Skip the status request for a stream that already failed to give one
                        if (isNewTitle(audioItem.uri)) {
                            pendingItem = audioItem;

                            LoadListener statusTask = new LoadListener(new Audio187334TrackResultCallback(this, audioItem));
                            pendingTask = statusTask;
                            statusTask.execute(new String[]{audioItem.uri});
                        } else if (uiHandler != null) {
                            uiHandler.post(new Audio187334ShowTrackInfoRunnable(this, audioItem));
                        }
                    } else {
                        pendingItem = audioItem;

                        // The tags arrive on the main thread, where the callback closes this
                        // dialog and shows dialog 2.
                        TrackInfoCallback listener = new Audio187334TrackInfoLoadedCallback(this, audioItem);

                        // Asset items open a descriptor at folder/uri, or at uri alone when the
                        // folder is null or empty; with folder "audio" and uri "a.mp3" the path is
                        // "audio/a.mp3". If opening fails, the pending state is cleared and an
                        // error runnable is posted.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String fname = audioItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fname : fname;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException io) {
                                io.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio187334TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Any other item has its tags read from the uri by a StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item, the dialog is removed and a toast shown in a posted
                    // runnable, so showDialog finishes before the dialog is removed.
                    if (uiHandler != null){
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio187334.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // The manager's loaded-playlist slot is seeded with an expander carrying the same name,
        // modes and id as the synchronous build. EXPAND then receives the resource array ids, the
        // JSON name and a save-after flag, and the result returns as a PLAYLIST_EXPANDED
        // broadcast.
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187334_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio187334/playlist_662278_571588_187334";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.id = getClass().getName();
        Audio187334_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187334_track_files);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187334_track_titles);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187334_track_descriptions);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187334_track_types);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187334_playlist.json");
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh action view now, or marks it pending if the menu is not built yet.
        updateRefreshItem();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.action.SAVE", null, this, Audio187334_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187334_playlist.json");
        // The playlist is handed over through the manager's static slot before SAVE is started, so
        // the save reads this instance.
        Audio187334_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long age) {
        // age is in milliseconds. The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // and the latter triggers an expansion.
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.action.LOAD", null, this, Audio187334_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187334_playlist.json");
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The stored preference has a default, so this fallback runs only when getPrefs returns
        // null: then the playlist, then the service, then SEQUENTIAL.
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Like shuffle, valueOf throws for a stored name that is not a RepeatMode constant.
            // The fallback order below matches getShuffleMode, ending at OFF.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private SharedPreferences getPrefs() {
        // The modes live in this named preferences file, while the list position and player state
        // go to the activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.dev571588.app662278.AudioActivity", Context.MODE_PRIVATE);
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187334));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the "listIndex" saved by saveListPosition, or to 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedListPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListPosition);
            }
        }

        // Auto-play fires only when the service is stopped, or paused on a different playlist, so
        // it never interrupts playback or a pause of this playlist. With neither request it
        // returns at once. Otherwise the requests are cleared here, played or not.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                final boolean same = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                final boolean same = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is stored, or 0 when none is, together with the player state
        // name and current index; commit writes synchronously.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The index is set first, because the adapter shares this playlist and the item is
            // read from it at that index.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // Playback starts only with an item and a service. The playlist is handed over with start
        // position 0 and auto-resume off.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);

            startService(intent);

            // Force updating title...
            titleView = null;
            // Without a bound service, the play intent doubles as the bind intent and
            // serviceStarted marks the bind pending; otherwise the controls refresh at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing; otherwise the playlists are compared with isSameAs.
        // Receivers and controls use it to ignore a service playing another playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M writing system settings needs no user grant, so the check returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name; otherwise it checks the file
        // at the path the service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettingsPermission(int requestCode, int permissionCode) {
        // The codes are stored first, so onActivityResult can resume the request after the
        // settings screen. OK opens the system page for this package with code 50, while Cancel or
        // dismissal clears the request.
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;

        final String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev571588.app662278"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    private void requestRingtonePermission(int requestCode, int permissionCode) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;

        // Without storage permission, the request either shows a rationale dialog or asks
        // directly, with the group as request code, and onRequestPermissionsResult resumes it.
        // With the permission granted, the ringtone is set at once and the request cleared.
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio187334.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        switch (requestCode) {
            case 1:
                setRingtone(permissionCode, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(permissionCode, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // One listener serves both buttons, and the which argument tells positive and negative
        // apart.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or the phone type is anything but
        // PHONE_TYPE_NONE; a device reporting PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int position, int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist present, a valid row, not
        // a live stream, and for the ringtone type isPhoneIdle true. Only then does
        // SetRingtoneService get the item, folder and type; each failed check shows a toast
        // instead.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        // The three RingtoneManager types map to their names, and any other value throws; the
        // callers in this class pass only those three.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Our playlist takes the mode and is reshuffled when shuffle is switched on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is reshuffled only when its order differs from ours, so a shared
        // instance is not shuffled twice. The mode is then stored in preferences and shown on the
        // indicator.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tintColor;
            // SEQUENTIAL restores the shuffle icon with the secondary tint, and SHUFFLE keeps the
            // icon with the primary tint. Any other value takes the sequential look and returns.
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;

                case SHUFFLE:
                    tintColor = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the playlist, the indicator and the stored preference all receive the new
        // mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tintColor;
            // ONE_TRACK shows the repeat-one icon, and ALL_TRACKS and OFF show the repeat icon;
            // OFF takes the secondary tint and the other two the primary tint.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service holds a playlist that is not equal to ours, the new one is handed
            // over only if it isSameAs the service's. The service's current track then stays
            // selected, found by index, item or uri. Example: service index -1 with current uri u,
            // and u at row 6 of the new list, selects row 6.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service in every case that gets this far,
                // and the service then receives the new playlist with start position 0.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateServiceState() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only for this playlist. When prepared, its maximum is the
            // duration, the title is rewritten if the view was cleared or shows no_track, and the
            // progress loop starts while playing.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist, the controls reset to the disabled,
                // no-track state and the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking() {
        // Stops the blinking and leaves the current time visible
        if (progressTicker != null && currentTimeView != null) {
            // Both the ticker and the view must exist, and the view is left visible whatever phase
            // the blink ended in.
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only while playing this playlist; in every other case play is shown.
        boolean enabled = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    private void updateRefreshItem() {
        if (refreshItem != null) {
            // Expands the refresh item's action view when the item exists. Otherwise
            // refreshPending records the request for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is created lazily and reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded even when no title view exists, so it can be saved and compared
        // later.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyThemeColors(int primary) {
        // With -1 the primary colour comes from the toolbar theme's foreground. If the theme
        // attribute is missing, primaryColor keeps its previous value.
        if (primary == -1) {
            primary = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (primary != 0) {
                primary = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, primary));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        // The secondary colour equals the primary unless the toolbar theme derives its own from
        // the primary colour.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the RINGTONE_SET and ERROR results that onStart registered it for.
            final String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private String describeTrack(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            // A titled item gives "title (artist, album, year)" with the empty parts left out;
            // title "T", artist "A" and year "2001" give "T (A, 2001)". A remote item appends a
            // space and its uri. An untitled item uses its uri. The text is then wrapped in
            // listening_to.
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            text += ", " + date;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasDate) {
                                text += ", " + date;
                            }
                        } else {
                            if (hasDate) {
                                text += date;
                            }
                        }
                    }
                    text += ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else {
                String name = audioItem.uri;
                if (name != null && name.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The pending fields are cleared immediately, while the dialog changes are posted to the
        // main thread.
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null){
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A real result puts the song title after two line breaks below the item title
                    // and fills the status section with online state, listener counts and bitrate.
                    // Any other result leaves that section blank. Artist, album and year are blank
                    // in both cases.
                    if (result != null && result != TrackResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = builder.toString();

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription = item.description;
                    }

                    // Each new result starts at the top of the dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTitle(item.uri);
                }
            });
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is decided before the playlist is replaced: the service has no playlist, or
                // one that isSameAs the old one.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap and applied to the loaded playlist, so the
                // stored choices override whatever the file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio187334_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }

                    updateServiceState();

                    // A paused service on this playlist restarts the blink, as after a reconnect.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expansion is handled like a load, except that it is not saved here and the
                // refresh spinner is always collapsed afterwards.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio187334_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev571588.app662278.Audio187334.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name, and only ERROR_EXPANDING
                    // collapses the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist, which also
            // covers a missing service.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. After any state change the
                // list redraws so rows reflect it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // Stopped resets the bar and time, shows play, stops the blink and blanks
                        // the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Preparing:
                        // Preparing takes the service's text as title, shows pause and zeroes the
                        // time.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused makes the current time blink until stopBlinking stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;

                    // Playing restarts the progress loop through updateServiceState, shows pause
                    // and stops the blink.
                    case Playing:
                        updateServiceState();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and moves both the bar and the time text.
                if (seekBar != null) {
                    int playbackPosition = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackPosition);
                    setCurrentTimeText(TimeFormatter.format(playbackPosition));
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped is
                // blanked when the title already shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio187334.this.getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)) {
                // pass...
            } else if ("com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message replaces the title text.
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio187334 audio;

        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist list = audio.playlist;
            if (list != null && audio.audioCacheService != null) {
                // The cache settings are read once per run, and each row checks cancellation
                // first.
                boolean validCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // sync says the service plays this list. Only then does prevItem hold the
                    // service's current item; otherwise it is AudioItem.empty().
                    boolean sync = list.isSameAs(audio.audioService.getPlaylist());

                    AudioItem prevItem = null;
                    if (sync) {
                        prevItem = audio.audioService.getCurrentItem();
                    } else {
                        prevItem = AudioItem.empty();
                    }

                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            boolean needsSync = item.matches(prevItem);

                            if (audio.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(key);

                                // A row marked downloaded whose cache is disabled or file missing
                                // is unmarked. A DOWNLOADED state that is not marked becomes NONE
                                // if the file is missing, or is marked otherwise.
                                if (cacheItem.downloaded) {
                                    if (!validCache || !audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!validCache || !audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    } else {
                                        audio.audioCacheService.setDownloaded(key, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live row is
                                // queued again. Otherwise a row in PLAYING or STREAMING that is
                                // not the service's current item becomes STOPPED.
                                if (!canDownload || status != CacheItem.CacheState.QUEUED) {
                                    if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                        if (!sync || !needsSync) {
                                            audio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            }

                            // The service's current row takes STREAMING, PLAYING or PAUSED from
                            // the service. Any other service state leaves the row unchanged.
                            if (sync && needsSync) {
                                CacheItem.CacheState status;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                audio.audioCacheService.setStatus(key, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files.
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (audio.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(key);

                                if (cacheItem.downloaded) {
                                    if (!validCache || !audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!validCache || !audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    } else {
                                        audio.audioCacheService.setDownloaded(key, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread and redraws the list only when a record changed and the task
            // was not cancelled.
            if (!isCancelled()) {
                if (changed) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
