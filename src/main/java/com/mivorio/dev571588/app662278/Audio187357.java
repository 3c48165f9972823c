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
 * Serves as its own click listener for the control buttons and as the row click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView, so taps on controls and rows arrive
 * in onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio187357
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it, with the key "material", whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.NavigationChecker helper = new MivorioActivity.NavigationChecker();

    /**
     * Starts at -1 as an unset marker; onCreate fills it once from AppInfo.getAppNameRes, and both
     * share paths pass it back to AppInfo.getAppName to build the fallback message.
     */
    int accentColor = -1;
    /**
     * Light swatch color kept by onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next icons and for the title and time text;
     * applyToolbarTheme replaces this starting value with a theme or swatch color.
     */
    private int normalTint = -536870913;
    /**
     * Tint for the shuffle and repeat indicators; applyToolbarTheme sets it to normalTint and
     * then, when a toolbar theme exists, to that theme's secondary color, and the indicator
     * methods choose between it and normalTint by mode.
     */
    private int activeTint = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a changed preference takes effect the
     * next time the screen comes to the front.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * View inflated for the track-info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, and it stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;

    //region Analytics
    private static String getEventName() {
        // Yields "audio_event" by lowercasing "Audio" and adding the suffix, the same type name
        // that getActivityTypeForAnalytics reports.
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187357_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    //endregion

    //region Toolbar theming
    @Override
    protected void onToolbarSwatchReady(int lightColor,
                                        int darkColor) {

        // A lightColor of -1 means no light swatch arrived, so the controls keep their background
        // and only the dark color is applied below.
        if (lightColor != -1) {
            // Save color for later
            toolbarColor = lightColor;

            // Update controls
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            // When no view carries this id, the color is only remembered in toolbarColor.
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply toolbar theme
        applyToolbarTheme(darkColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Computes normalTint and activeTint and paints the control views with them; each view is
     * looked up and null-checked on its own because the controls come from a ViewStub whose
     * inflation may not have produced them.
     */
    private void applyToolbarTheme(int themeColor) {

        // With -1 the tint comes from the foreground color of the toolbar_theme style; if that
        // attribute is missing (resource id 0), normalTint keeps whatever value it had, such as
        // its starting value on the first call from onCreate.
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeAttr));
                normalTint = themeColor;
            }
        } else {
            normalTint = themeColor;
        }
        // activeTint follows normalTint unless a toolbar theme supplies a secondary color below,
        // so without that theme the indicators match the other controls.
        activeTint = normalTint;

        // Looked up again because the first lookup only happens in the -1 branch;
        // getSecondaryColor receives normalTint as its second argument.
        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            // Derive the tint of the mode indicators from the toolbar theme
            activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), normalTint);
        }

        // SRC_IN keeps the icon's shape from its alpha and replaces its colors with the tint.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalTint);
        }

        ImageView imageView = null;
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get activeTint here, but updateShuffleIndicator and updateRepeatIndicator
        // later set their tint per mode, so this is only their starting look.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalTint);
        }
    }
    //endregion

    //region Members
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to the row stored under listIndex in refreshPlaylistView and, in
     * savePlaybackState, to read the first fully visible row back.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Local list shown by the adapter. It is null until built in onCreate or delivered by a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, and onServiceConnected may replace it with
     * the service's own instance when both hold the same tracks, after which the activity and the
     * service share one object.
     */
    private Playlist playlist;
    private CacheClient cacheClient;
    /**
     * Obtained from the binder's serviceRef in onServiceConnected; null before that and again
     * after onDestroy, so its uses are guarded by null checks or by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Holds the return value of bindService, so it is true from a successful bind request onward,
     * even before the connection arrives, and false again after onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * Cache service from the cache binder; when it is null, the cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Re-fetched by refreshPlaybackUi and set to null in onStop; POSITION_CHANGED broadcasts and
     * the progress updater do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; the blinker and stopStatusBlink act on it only once it
     * has been found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Found lazily by setTrackTitle; playTrack and onStop set it to null, and refreshPlaybackUi
     * treats null as a sign that the title must be rewritten from the service.
     */
    private TextView trackTitleView;
    /**
     * Cached by onCreate and updatePlayPauseButtons, which shows exactly one of play and pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText and compared with the no_track string to decide whether a title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * All three receivers are registered and unregistered through this one LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Single toast reused by showToast, so each message replaces the text of the same toast.
     */
    private Toast toast = null;
    //endregion

    //region Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cache these for later
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio187357_activity_title);

        // Set up controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout; NO_ID keeps the inflated root's own
        // id instead of giving it the stub's id, and the stub is hidden if inflation returns
        // nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up button-level click listener
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later; the other buttons only need the listener, and onClick tells them apart
        // by view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while the field still holds the -1 marker.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameRes(this);
        }

        // Restore state
        boolean canRestore = false;
        // On recreation the bundle written by onSaveInstanceState is read back under the same
        // keys; canRestore becomes true when the track-info dialog was open or a metadata lookup
        // was pending, and below that forces a load with a maximum age of 0.
        if (savedInstanceState != null) {
            // Show dialog if it was up
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            canRestore = showingTrackInfo;
            // This key has to match the one written in onSaveInstanceState for the remembered
            // failing stream address to survive recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Re-launch metadata retrieval task
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running when the activity went away, so
            // restoring counts as needed.
            if (pendingItem != null) {
                canRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key yields 0, the top of the description, which is what results when
            // onSaveInstanceState ran while the dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore status message
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text back into statusText and looks up the title view for
            // the first time.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring these keeps the options menu consistent: needsRefresh decides whether the
            // refresh item stays in the menu and refreshAnimating whether onCreateOptionsMenu
            // starts its animation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle launch behavior
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1, the default, means no track was requested; a requested index is played and
            // cleared once the service is connected or refreshPlaylistView runs with a connected
            // service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the notification sets this, which keeps the first track from being
            // played automatically; a recreation with a saved bundle has the same effect on
            // autoPlayPending.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Try to start playing on create if not rotating/rebuilding
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Prevent activity/service conflicts
        boolean serviceLoading = Audio187357_PlaylistManager.isLoading(this);
        if (!serviceLoading) {

            // Can we expand this playlist?
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio187357_track_types,
                            R.array.Audio187357_track_files);

            // Expandable lists go through the manager service asynchronously, so the playlist
            // stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
            if (playlistExpandable) {

                // Keeps the refresh item in the options menu, which lets the user start a new
                // expansion.
                needsRefresh = true;

                // Load async
                long maxAgeMillis = ((showingTrackInfo || canRestore)
                        ? 0L
                        : (24 * 60 * 60 * 1000L));
                // maxAgeMillis is 0 when a dialog or lookup is being restored and otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms; it travels to the manager as the
                // MAX_AGE_MILLISECS extra.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Set up new playlist with current settings
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                // A plain list is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes; its id, the class name, is what the
                // cache-and-play action later sends as PLAYLIST_ID.
                expander.name = "Audio187357/playlist_662278_571588_187357";
                Playlist.PlaylistExpander filled = expander.fromResources(
                        this,
                        R.array.Audio187357_track_files,
                        R.array.Audio187357_track_titles,
                        R.array.Audio187357_track_descriptions,
                        R.array.Audio187357_track_types);
                filled.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                // The list has to be built before refreshPlaylistView, because that call hands it
                // to the adapter and may start auto-play.
                playlist = filled.build();

                // Populate data structure used by the adapter
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are computed here; on a recreation they already came from
            // the bundle and are left alone.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio187357_track_types,
                                R.array.Audio187357_track_files);
                needsRefresh = playlistExpandable;
            }

            // Show progress only if we were recently expanding
            if (Audio187357_PlaylistManager.isExpanding(this)) {
                // refreshItem is still null during onCreate, so updateRefreshItem only sets
                // refreshAnimating and the animation starts when onCreateOptionsMenu runs.
                updateRefreshItem();
            }
        }

        // Play music at the correct volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        LinearLayout rootView = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout; onDelayedAdLoad loads into the same container again.
        AdManager.loadAd(Audio187357.this, rootView);

        // Deal with rotation, etc
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Re-apply current theme
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        // onCreate looks up the music_controls stub, the recycler and the contentAdLayout
        // container in this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are given as class names in the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the same contentAdLayout container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-checked: an EXPANDED status starts a fresh expansion and
        // returns, a SAVED status loads the stored file with the same 86,400,000 ms maximum age as
        // onCreate, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio187357_PlaylistManager.getStatus(this);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Preserve state for rotation or exit
        if (pendingItem != null) {
            // Written only when a lookup is pending; a missing key restores as null, meaning
            // nothing to resume.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Each key here is read back under the same name in onCreate; renaming one on either side
        // drops that value on recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is up and its scroll view exists;
        // otherwise the key is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update user preferences
        playbackMode = PodcastPreferences.getPlayerType(Audio187357.this);

        // Bind to player service unless already bound or binding
        if ((!serviceBound) &&
                (!bindRequested)) {
            // bindRequested is set before bindService so a later onStart does not bind again while
            // the first bind waits for onServiceConnected; onStop clears it.
            bindRequested = true;
            Intent serviceIntent =
                    new Intent(
                            "com.mivorio.dev571588.app662278.audio.action.START",
                            null,
                            Audio187357.this,
                            AudioService.class);
            // Player type 0 is the same value sent with the play intents from onClick and the
            // cache-and-play action.
            serviceIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for messages from the service
        if (audioReceiver == null) {
            // Lists the five player broadcasts that AudioServiceReceiver tells apart by action.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Start listening for messages from the ringtone service
        if (ringtoneReceiver == null) {
            // Only the two outcome actions of the ringtone service are heard.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Start listening for playlist manager service messages
        if (playlistReceiver == null) {
            // Covers all five actions PlaylistManagerReceiver handles, including PLAYLIST_SAVED,
            // which it accepts without doing anything.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh UI
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first visible row, the player state and the current index each time the
        // activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expanded playlist unless the manager is already saving it
        if (playlistExpandable && !Audio187357_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling ends the sync loop, which checks isCancelled before each row, and
        // onPostExecute skips its redraw for a cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop listening for updates from the service
        if (serviceBound || bindRequested) {
            // Both flags are reset even while a bind is pending, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregistering here pairs with the registration in onStart, so no receiver updates views
        // while the activity is stopped.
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

        // stopStatusBlink also makes the time visible again, which needs the view; without the
        // view only the blinker is stopped.
        if (currentTimeView != null) {
            stopStatusBlink();
        } else if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // Invalidate cached views
        trackTitleView = null;
        // Dropping the cached views makes refreshPlaybackUi and setTrackTitle look them up again,
        // and a null seekBar ends the progress updater's self-rescheduling at its next run.
        seekBar = null;

        // Collapses the refresh item's action view and clears refreshAnimating.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        // Kill any loader
        if (loadTask != null) {
            // Cancels a running metadata task; passing true lets the task's thread be interrupted.
            loadTask.cancel(true);
            loadTask = null;
        }

        // Clear item that was retrieving metadata
        pendingItem = null;

        // With the reference cleared, the guarded paths treat the service as gone.
        audioService = null;

        super.onDestroy();
    }
    //endregion

    //region Conditional automatic visibility
    private boolean hasPhoneService() {
        // Without a TelephonyManager the device is treated as having phone service; otherwise any
        // phone type other than PHONE_TYPE_NONE counts. The ringtone menu entry and
        // setRingtoneFromTrack both depend on this.
        boolean result = false;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            result = true;
        } else {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Gate the optional ringtone, notification, alarm and share entries of the row context menu,
     * checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareActionEnabled = false;

    /**
     * First step of the ringtone chain on devices that need the system write-settings grant: the
     * request code and row are remembered, and after the user agrees the settings screen opens
     * with request code 50, whose result onActivityResult turns into requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int data) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = data;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev571588.app662278"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // The same listener serves both buttons, so any button other than OK,
                            // here the Cancel button, drops the pending request.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog, for example with Back, also drops the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the write-settings screen opened above; the grant is read from
        // Settings.System.canWrite rather than from resultCode, and a granted request continues
        // only when both the code and the row were kept. Example: a ringtone request for row 4
        // resumes as requestRingtonePermission(1, 4).
        switch (requestCode) {
            case 50: {
                // Continue the pending request once settings may be written
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    // Without the grant the chain ends here and the pending values are dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the chain: with storage permission already granted the sound is set at once
     * and the pending values cleared; otherwise the permission is requested, after a rationale
     * dialog when the system asks for one, and onRequestPermissionsResult finishes the job with
     * the stored row.
     */
    private void requestRingtonePermission(int requestCode, int data) {

        // Store for later
        pendingRequestCode = requestCode;
        pendingTrackIndex = data;

        // Do we actually have permission to write to storage?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored code because this listener runs later,
                                        // after the method has returned.
                                        ActivityCompat.requestPermissions(Audio187357.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and
                // alarm types.
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RING: {
                    setRingtoneFromTrack(data, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setRingtoneFromTrack(data, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setRingtoneFromTrack(data, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here only for the immediate path; the asynchronous paths clear them in their
            // own callbacks.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * -1 means no request is pending; both permission steps set these, and they are cleared when
     * the chain ends or is abandoned.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * These codes serve both as permission request codes and, through onRequestPermissionsResult
     * and requestRingtonePermission, as the choice of sound type.
     */
    final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RING = 1;
    final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The callback only carries the request code, so the row comes from pendingTrackIndex
        // stored before the request; an empty grantResults array, as after a cancelled request,
        // sets nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RING: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending values are cleared for every code, including codes passed on to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel, so callers tell the buttons apart by the which
        // argument; cancelListener covers dismissal by cancelling.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so the answer is
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // Do we need to request permission?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            result = (Settings.System.canWrite(this));
        }

        return result;
    }

    /**
     * Gives the user-facing name of a sound type for the error toasts; only the three
     * RingtoneManager types are accepted and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones only, the device has phone service; the
     * first failed check shows its toast and nothing else happens. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the type, and its outcome comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index, for example 7 in a five-track list, gives a null item and
                // the could-not-get-selected-item toast below.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds pass this check even without phone service.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }
    //endregion

    //region Dialogs
    static final private int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog: 2 shows a track's details, 3 is the
     * progress dialog whose preparation starts the metadata lookup.
     */
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * For the details dialog this copies the trackInfo fields into its views; for the progress
     * dialog it starts the lookup, so showing that dialog is what sets off the background work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped when the dialog is not meant to be up, for instance after its OK button
                // cleared showingTrackInfo.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView != null) {

                    // Refresh views with latest values
                    // If a value is null or empty, no heading/divider/value

                    // Title
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title falls back to the track_has_no_title string instead
                    // of being hidden, unlike the other fields.
                    if (titleView != null) {
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section has a heading, a divider line and a text view that are shown
                    // together when the value is non-empty and hidden together otherwise; artist,
                    // album, year, station info and description all follow this pattern.
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // post delays the scroll until the dialog has laid out its content;
                            // trackInfoScrollY is 0 for a new lookup and the saved offset after
                            // recreation, and it is only applied when a description is shown.
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Preparing the progress dialog starts the lookup for pendingItem: live streams go
                // to LoadListener, assets to AssetInfoTask and other tracks to StreamInfoTask,
                // each reporting through a callback object that holds this activity and the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // isHtmlChanged is also false for a stream with no address, so such a stream
                    // goes straight to the details dialog as well.
                    if (item.type.isLiveStream()) {
                        //region Handle streams
                        // Skip the fetch for an address that failed before
                        if (isHtmlChanged(item.uri)) {
                            pendingItem = item;
                            // A failed fetch marks the address as failing, and the dialog still
                            // opens with empty station details.
                            LoadListener task
                                    = new LoadListener(new Audio187357TrackResultCallback(this, item));
                            // loadTask is kept so that cancelling the progress dialog or
                            // destroying the activity can cancel the fetch.
                            loadTask = task;
                            task.execute(item.uri);
                        } else if (uiHandler != null) {
                            // Posted on the UI handler so the switch to the details dialog happens
                            // after this preparation returns.
                            uiHandler.post(new Audio187357ShowTrackInfoRunnable(this, item));
                        }
                        //endregion
                    }
                    else {
                        //region Handle tracks
                        pendingItem = item;
                        TrackInfoCallback callback
                                = new Audio187357TrackInfoLoadedCallback(this, item);
                        // Asset tracks are read through an AssetFileDescriptor opened here on the
                        // calling thread, so a failure to open is handled at once rather than
                        // inside the task.
                        if (item.isAsset()) {
                            AssetInfoTask task =
                                    new AssetInfoTask(callback);
                            loadTask = task;

                            try {
                                // Assets may live in the playlist's folder
                                String uri = item.uri;
                                // Relative asset paths are prefixed with the playlist folder when
                                // it is non-empty; for folder "music" and uri "a.mp3" the asset
                                // opened is "music/a.mp3".
                                String path = (playlist != null) ? playlist.folder : null;
                                if ((path != null) && (!"".equals(path))) {
                                    uri = path + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the progress dialog goes and a
                                // toast says the track info could not be had.
                                e.printStackTrace();

                                // loadTask and pendingItem are cleared so the progress dialog's
                                // cancel listener and a later save see no lookup in progress.
                                loadTask = null;

                                // Clear item that was retrieving metadata
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio187357TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Tracks that are not assets are read from their uri by
                            // StreamInfoTask.
                            StreamInfoTask task =
                                    new StreamInfoTask(callback);
                            loadTask = task;

                            task.execute(item.uri);
                        }
                        //endregion
                    }
                }
                else {
                    // Nothing to retrieve, take the progress dialog down
                    if (uiHandler != null) {
                        // With nothing to look up, the progress dialog removes itself, posted so
                        // the removal runs after this preparation has returned.
                        uiHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                }
                        );
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The details dialog wraps a freshly inflated view kept in trackInfoView; its OK button
        // and its cancel both clear showingTrackInfo so a recreation does not bring it back.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress for the lookup; cancelling it stops the task, forgets the
                // item and removes the dialog so the next showDialog builds a new one, and when
                // loadTask is already null the cancel only dismisses it.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(
                        getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                if (loadTask != null) {

                                    // Stop AsyncTask
                                    loadTask.cancel(true);
                                    loadTask = null;

                                    // Stop retrieving metadata, we just canceled
                                    pendingItem = null;

                                    // Take out modal progress dialog
                                    removeDialog(
                                            DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }
    //endregion

    //region Retrieve metadata
    AudioItem pendingItem;
    /**
     * loadTask is the metadata task in flight, null when none; pendingItem above is the track it
     * is for, set by the context menu before showDialog and saved as GettingTrackInfo.
     */
    MetadataTask loadTask;
    /**
     * Address of the stream remembered as failing, read by isHtmlChanged and saved across
     * recreation; volatile makes a write from a background thread visible to the UI thread, and
     * only one address is held at a time.
     */
    volatile String lastBadHtml;

    private boolean isHtmlChanged(String uri) {
        // True when uri is non-null and differs from lastBadHtml; with lastBadHtml "a" and uri "b"
        // the fetch runs, while uri "a" or a null uri skips it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored; otherwise the one toast is created on first use and
        // its text replaced.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(
                            Audio187357.this,
                            "",
                            Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load Audio187357_playlist.json; PlaylistManagerReceiver
        // adopts the result on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.action.LOAD",
                null,
                Audio187357.this,
                Audio187357_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME",
                "Audio187357_playlist.json");

        // Set max age of stored playlist
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }
    //endregion

    //region Show dialogs
    boolean showingTrackInfo;
    /**
     * Values shown by the details dialog; a null or empty value hides its section.
     * showingTrackInfo above is true while that dialog is meant to be visible and is saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details view; reset to 0 for each finished lookup and saved
     * only while the dialog is showing.
     */
    int trackInfoScrollY;

    /**
     * Fills the dialog fields for a stream. The station block is built only when info is non-null
     * and is not the object returned by TrackResult.empty(), compared by reference.
     */
    private void fillTrackInfo(AudioItem item, TrackResult info) {
        String shoutcastText;
        if (info != null && info != TrackResult.empty()) {
            // A song title, when present, goes under the item title after a blank line: "Station"
            // and "Song" become "Station", two line separators, then "Song".
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // The station details become five lines: online or offline from a non-zero or zero
            // status, current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to empty strings so no values from an earlier track
        // remain; the description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(
            final AudioItem item, final TrackResult shoutcastInfo) {

        // Cleared at once, before the post, so the progress dialog's cancel listener no longer
        // finds a task to cancel.
        loadTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes first, the fields are filled and the
                    // offset reset, and only then does showDialog run onPrepareDialog, which reads
                    // those fields.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Ends the finished lookup, so that the dialog it fills is not taken for one still pending
     * and opens scrolled to the top.
     */
    void prepareTrackInfo() {
        loadTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }
    //endregion

    //region User controls
    private int rotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 when none;
     * autoPlayPending asks for track 0 instead, and both are cleared once acted on.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    @Override
    public void onClick(View v) {
        // Each control is matched by view id; actions go to the service as intents built from the
        // service's own action names and class, so the service receives them through startService.
        if (v != null) {

            switch (v.getId()) {
                case R.id.play: {
                    // Play pushes the local list into the service first and starts at position 0
                    // of the current track, or of track 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent =
                                new Intent(
                                        audioService.getPlayAction(),
                                        null,
                                        Audio187357.this,
                                        audioService.getClass());
                        int selectedItemIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", selectedItemIndex);
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio187357.this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio187357.this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Only when the service is playing this list do previous and next go to the
                    // service; otherwise the local cursor moves and the rows are redrawn to show
                    // the new current track.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent =
                                new Intent(
                                        audioService.getPreviousAction(),
                                        null,
                                        Audio187357.this,
                                        audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio187357.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent =
                                new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        Audio187357.this,
                                        audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio187357.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggle between sequential and shuffled playback
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
                    // and setShuffleMode shows the matching toast.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                    } else {
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycle through the repeat modes
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
                    switch (mode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }
    //endregion

    //region Playlist management
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe an expandable list; it selects the asynchronous
     * manager path in onCreate, the status checks in onRestart and the save in onStop, and it is
     * saved across recreation.
     */
    private boolean playlistExpandable;

    private void savePlaylist() {
        // The playlist reaches the manager through its static last-playlist slot, set just before
        // the SAVE request starts, and not inside the intent.
        Intent intent =
                new Intent(
                        "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.action.SAVE",
                        null,
                        Audio187357.this,
                        Audio187357_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME",
                "Audio187357_playlist.json");
        Audio187357_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Brings the service onto newPlaylist while keeping its place. Callers have just assigned
        // newPlaylist to playlist, so the equality test compares the service's list with the new
        // one. A service list with different tracks returns early and the service keeps its own
        // list; a matching one has its current track located in the new list; with no service list
        // the new list is pushed as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Only carry the position over when the lists hold the same tracks
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when it is set and still points at the item
                    // the service is playing; if index 3 holds a different track, the item is
                    // looked up by identity, then by uri, and -1 remains when neither finds it.
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the playing track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied from the service whenever the service has a list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for both the matching case and the no-service-list case; the start position
            // is reset to 0 each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    //endregion

    //region Audio service
    private boolean serviceBound = false;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * bindRequested covers the time between bindService and the connection.
     */
    private boolean bindRequested = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread even when posted from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Decides on each connection which playlist the activity and service use and whether to start
     * playing.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder service) {
                    // The service object is taken from the binder's serviceRef, so the calls below
                    // go straight to it rather than through intents.
                    audioService
                            = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;

                    // Populate/refresh controls
                    refreshPlaybackUi();

                    // Blink the position when our playlist is paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }

                    if (playlist != null) {
                        if (audioService != null) {
                            // See whether the service has something
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // A service list with the same tracks replaces the local one, so the
                            // activity and service share one object; a missing or empty service
                            // list receives the local list instead. A non-empty list with other
                            // tracks is left in the service.
                            if ((servicePlaylist != null) &&
                                    (servicePlaylist.size() != 0)) {
                                if (playlist.isSameAs(servicePlaylist)) {

                                    // Use what's in the service
                                    playlist = servicePlaylist;
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);

                                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.setPlaylist(servicePlaylist);
                                    }
                                }
                            } else {
                                // Service playlist is new or empty
                                // Push our playlist into service
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                            }

                            // Check whether we should try to start playing
                            if (autoPlayTrack >= 0) {

                                // An explicit track request wins over the pending first-track
                                // play, and both flags are cleared so neither fires twice.
                                playTrack(autoPlayTrack);

                                autoPlayTrack = -1;
                                autoPlayPending = false;
                            }
                            else if (autoPlayPending) {

                                playTrack(0);

                                autoPlayPending = false;
                            }
                        }
                    }

                    // Pick up changes made while we weren't connected
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Only the bound flag is cleared; audioService keeps its last reference.
                    serviceBound = false;
                }
            };

    /**
     * Moves the local cursor to index, then, if the adapter has an item there and the service is
     * connected, pushes the list into the service, starts playback of that index at position 0 and
     * refreshes the controls; the item itself is only checked for presence.
     */
    private void playTrack(int index) {

        // Intended current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get requested item from playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem intentItem
                = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;

        if (intentItem != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playIntent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio187357.this,
                                audioService.getClass());
                playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Force refresh
                trackTitleView = null;

                // With trackTitleView cleared, refreshPlaybackUi rewrites the title from the
                // service; if the service has disconnected, it is bound again with the play intent
                // instead.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(
                            playIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    // Populate/refresh controls
                    refreshPlaybackUi();
                }
            }
        }
    }
    //endregion

    //region Cache service
    private CacheSyncTask cacheTask;

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs on a background thread after each cache-service connection and brings the cache records
     * of the playlist's rows into line with the files on disk and the current playback. activity
     * must be set before execute; the task reads the activity's fields directly and returns
     * whether any record changed.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, String, Boolean> {

        Audio187357 activity;

        @Override
        protected Boolean doInBackground(Object... params) {

            boolean updated = false;
            // The playlist reference is read once, so a list replaced during the run does not
            // change which rows are visited.
            final Playlist list = activity.playlist;

            if ((list != null) &&
                    (activity.audioCacheService != null)) {

                // File existence is only checked when caching is enabled; with caching off no file
                // counts as playable offline. Example: caching off and a tracked record marked
                // downloaded gives setDownloaded(uri, false).
                final boolean checkDownloadOnError =
                        CacheSettings.isCacheEnabled();
                final boolean autoDownloadQueuedItems =
                        CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Playback details are only used when the service plays this same list;
                    // otherwise the playing item is AudioItem.empty().
                    final boolean isPlayingPlaylist = list.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem playingItem =
                            isPlayingPlaylist
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int count = list.size();
                    // isCancelled is checked before every row so onStop can end the loop between
                    // rows.
                    for (int i = 0; (i < count) &&
                            (!isCancelled()); ++i) {

                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlaying = item.matches(playingItem);

                            // Do we know anything about this item?
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A record marked downloaded whose file cannot be confirmed loses
                                // that mark.
                                if (cacheItem.downloaded) {
                                    boolean canPlayOffline = false;

                                    if (checkDownloadOnError) {
                                        if (activity.cachedFileExists(cacheItem.fileName)) {
                                            canPlayOffline = true;
                                        }
                                    }
                                    if (!canPlayOffline) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }

                                } else {
                                    // A record in the DOWNLOADED state but not marked downloaded
                                    // is marked when its file exists and reset to NONE otherwise;
                                    // either case counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canPlayOffline = false;

                                        if (checkDownloadOnError) {
                                            if (activity.cachedFileExists(cacheItem.fileName)) {
                                                canPlayOffline = true;
                                            }
                                        }

                                        if (canPlayOffline) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again when auto-download is on, but only
                                // downloadable tracks that are not live streams.
                                if (autoDownloadQueuedItems &&
                                        (state == CacheItem.CacheState.QUEUED)) {

                                    // Requeue
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {

                                    // Don't show it as playing unless it is
                                    if (!isPlayingPlaylist || !isPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The row the service is actually on gets STREAMING or PLAYING while
                            // the service plays and PAUSED while it is paused; any other service
                            // state leaves the record as it is.
                            if (isPlayingPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the download marks are reconciled; playback
                    // states are left untouched.
                    int count = list.size();
                    for (int i = 0; (i < count) &&
                            (!isCancelled()); ++i) {

                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            // Do we know anything about this item?
                            final String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean canPlayOffline = false;

                                    if (checkDownloadOnError) {
                                        if (activity.cachedFileExists(cacheItem.fileName)) {
                                            canPlayOffline = true;
                                        }
                                    }
                                    if (!canPlayOffline) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canPlayOffline = false;

                                        if (checkDownloadOnError) {
                                            if (activity.cachedFileExists(cacheItem.fileName)) {
                                                canPlayOffline = true;
                                            }
                                        }

                                        if (canPlayOffline) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

                // No cache service available to do anything meaningful with
            }

            // Returned to onPostExecute, which runs on the UI thread.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Boolean updated) {

            // A cancelled task skips the redraw; any change makes the whole list redraw.
            if (!isCancelled()) {

                // If we altered cache service items, update UI
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connection the cache service switches to audio_cache.dat and merges in
     * Audio187357_cache.dat, and only then is a sync task started, so records from that file are
     * reconciled too.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            audioCacheService
                    = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService
                    .changeCurrentFile("audio_cache.dat");

            // Get any saved cache from previous runs
            audioCacheService.mergeFile("Audio187357_cache.dat");

            // Each connection brings the rows' cache records into step with the files.
            cacheTask = new CacheSyncTask();
            // The task gets its activity before execute because doInBackground reads it at once;
            // each connection replaces the field with a new task, and onStop cancels the latest
            // one.
            cacheTask.activity = Audio187357.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flags are cleared; audioCacheService keeps its reference.
            cacheBound = false;
            cacheClient = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    //region Audio service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped whenever the service is missing or plays another list, so
            // only this list's playback changes the controls.
            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is turned into a PlaybackState with valueOf, which throws for a
                // missing or unknown name.
                String text = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);

                // Update UI based on new state
                switch (AudioService.PlaybackState.valueOf(text)) {
                    // Preparing shows the pause button and the service's title, stops the blink
                    // and resets the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and the time, shows play, stops the blink and
                    // blanks the title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the controls from the service, which also schedules the
                    // progress updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    }
                    case Paused: {
                        // Paused is the only state that starts the blinker. The other states stop
                        // it through stopStatusBlink.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Refresh after any playlist state changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change, whichever state it was.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until refreshPlaybackUi or a Stopped state has
                // found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Fix length in case it's empty
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped and the title shows
                // anything but no_track, the new text is replaced by an empty title. Example:
                // stopped, title "Song A", incoming "Song B" gives an empty title.
                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0)) {

                    nowPlayingText =
                            getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                // Errors show their message in the title line; a missing message changes nothing.
                String messageText = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }
    //endregion

    //region Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Built each time the menu is created: the share item shows as an action only when
        // shareActionEnabled, and the refresh item stays only when needsRefresh, with refreshItem
        // kept so the animation can be driven later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Only show conditional items if appropriate
        if (shareActionEnabled) {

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

        if (needsRefresh) {
            // Grab a reference for later
            refreshItem = menu.findItem(R.id.refresh);
            // Start animating if appropriate
            if (refreshAnimating) {
                // An animation asked for before the menu existed starts here.
                updateRefreshItem();
            }
        } else {
            // Without a refresh item, updateRefreshItem can only set its flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the modes stored in preferences each time the menu
        // opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode
                        = getRepeatMode();
                // OFF and any other value both check the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items handled here set handled; the shuffle entries leave it false, so after changing
        // the mode they are also offered to the base class.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save current playing point and expand playlist
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries need a playlist; without one they are passed on to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.share: {

                // The share text prefers what the prepared service is playing: its title when it
                // is not no_track, then the item's uri for remote items, joined by a space.
                // Without a prepared service the local current item is described by
                // buildNowPlayingText, and an empty result falls back to the app name.
                String message = "";
                if ((audioService != null) &&
                        audioService.isPrepared()) {

                    // Add title if we have one
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {

                        message = getString(
                                R.string.listening_to, title);
                    }

                    // Add URL to what's playing if shareable
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {

                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(
                            R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent =
                        new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                handled = true;
                break;
            }
            // Stop counts as handled even without a connected service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio187357.this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private String buildNowPlayingText(AudioItem item) {

        // Formats the title with any album, artist and year in parentheses, adds the uri for
        // remote items and wraps the result in the listening_to string; without a title the uri
        // alone is used. Examples: title "T" with album "A" and year "Y" gives "T (A, Y)"; with
        // artist "R" only, "T (R)".
        String nowPlaying = "";
        if (item != null) {
            String name = item.title;
            if ((name != null) &&
                    (name.length() > 0)) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveAlbum ||
                        haveArtist ||
                        haveYear) {

                    String details = name + " (";
                    if (haveAlbum) {
                        details += album;
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += artist;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    name = details + ")";
                }
                // For remote items the uri follows the name after a space.
                if (item.isRemote()) {
                    nowPlaying = ((name.length() > 0) ? name + " " : name) + item.uri;
                } else {
                    nowPlaying = name;
                }
            } else {

                // A null item, or one with neither title nor uri, leaves nowPlaying empty, and
                // listening_to is still applied to it.
                String url = item.uri;
                if ((url != null) &&
                        (url.length() > 0)) {

                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Menu item whose action view is expanded while an expansion runs and collapsed when it ends,
     * fails or the activity stops.
     */
    private MenuItem refreshItem;
    /**
     * True when the animation was asked for before refreshItem existed, so onCreateOptionsMenu
     * starts it then; saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item belongs in the menu; saved as NeedRefreshAction.
     */
    private boolean needsRefresh;

    private void updateRefreshItem() {

        // Expands the refresh item's action view now if the item exists, otherwise leaves
        // refreshAnimating set so the menu does it when created.
        refreshAnimating = false;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            // If we tried to start but have no item, make sure we start
            // the first time onCreateOptionsMenu gets called
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }
    //endregion

    //region UI
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible, with Blinker deciding
     * when runs happen; it is started for a paused playback of this list and stopped by
     * stopStatusBlink, which also leaves the view visible.
     */
    private Blinker blinkHelper =
            new Blinker(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (currentTimeView != null) {

                                // Clear or set
                                currentTimeView.setVisibility(
                                        blinkVisible
                                                ? View.VISIBLE
                                                : View.INVISIBLE);

                                blinkVisible = !blinkVisible;
                            }
                        }
                    });
    /**
     * Shows the service's position on each run and schedules itself again after 1000 ms only while
     * the service is playing; a -1 position shows 0:00. The chain ends on its own when playback
     * stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int consumed = audioService.getCurrentPosition();
                    if (consumed != -1) {
                        seekBar.setProgress(consumed);
                        setCurrentTimeText(TimeFormatter.format(consumed));
                    } else {
                        seekBar.setProgress(consumed);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the controls from the service: with this list playing in the service the seek bar
     * is enabled and, once prepared, given the duration, position, times and title; otherwise
     * everything is reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, no title is known or
                    // it reads no_track, so a title set from a broadcast is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int consumed = audioService.getCurrentPosition();
                    // -1 is the service's marker for no position and shows as 0:00; the duration
                    // below is handled the same way.
                    if (consumed != -1) {
                        seekBar.setProgress(consumed);
                        setCurrentTimeText(TimeFormatter.format(consumed));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh; only user drags seek, and only while
                // the service plays this list, though the time text follows the drag whenever the
                // service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only when playing this list; with isPlaying true for another list, play
        // stays visible.
        boolean showPause = false;
        if (isPlaying) {
            showPause = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void stopStatusBlink() {
        // Runs only once the time view exists, and makes it visible again so a stopped blink does
        // not leave the time hidden.
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTotalTimeText(final String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {

        // statusText is set before the view check so the saved state keeps the text even when the
        // title view is missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        // SEQUENTIAL sets the shuffle icon with activeTint; SHUFFLE keeps the current icon and
        // uses normalTint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = normalTint;
                    break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        // Each mode sets its icon and ends with one tint: OFF uses the repeat icon with
        // activeTint, ONE_TRACK the repeat-one icon with normalTint, and ALL_TRACKS the repeat
        // icon, ending with normalTint.
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = normalTint;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = normalTint;
                    break;
                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    //endregion

    //region Loading and state
    private boolean isPlayingCurrentPlaylist() {
        // True when the service is connected, a playlist exists and the service's list holds the
        // same tracks as decided by isSameAs.
        boolean result =
                ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())));

        return result;
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in their own named file, separate from the activity's
        // getPreferences file that keeps listIndex, playerState and currentTrack.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev571588.app662278.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf throw.
            String prefString = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefString);
        }

        // The fallback order, used only when no preferences object is returned, is the playlist,
        // then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {

        // Update our playlist, reshuffling as necessary
        if (playlist != null) {
            // Switching to SHUFFLE reorders the local list each time, even if it was already in
            // shuffle mode.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Update the service playlist to match
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // The service list is reshuffled only when its order differs from the local
                    // list, so a list whose order already matches is not reordered a second time.
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI to match
        updateShuffleIndicator(shuffleMode);

        // Make it sticky
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF; a stored name that is not a RepeatMode makes valueOf throw.
            String prefString = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {

        // The service receives the mode through its own setter, while shuffle is set on the
        // service's playlist instead.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update UI to match
        updateRepeatIndicator(repeatMode);

        // Make it sticky
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void expandPlaylist() {

        // Starts a full expansion from resources in the manager service: a fresh playlist with the
        // current name, id and modes goes into the manager's static slot first, then the resource
        // ids, filename and save-after flag are sent. The result arrives as PLAYLIST_EXPANDED, and
        // the refresh animation runs until then or until an ERROR_EXPANDING status.
        Intent intent =
                new Intent(
                        "com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio187357_PlaylistManager.class);

        // Set up new playlist with current settings
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.name = "Audio187357/playlist_662278_571588_187357";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio187357_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio187357_track_files);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio187357_track_titles);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio187357_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio187357_track_types);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME",
                "Audio187357_playlist.json");
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            // Specify an adapter
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            Audio187357.this,
                            this,
                            Audio187357.this,
                            playlist,
                            R.layout.audio_list_row_audio187357);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Recall what track we were showing
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaybackState, or 0 when none was saved.
            int firstIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        if (playlist != null) {

            // Auto-play happens here only with a connected service that is stopped or paused on a
            // different list, so a list the user paused is not restarted; the flags are cleared
            // either way, and without a service they stay for onServiceConnected. Example: service
            // paused on this same list gives no playback but clears autoPlayTrack.
            if (audioService != null) {
                // Check whether we should try to start playing
                if (autoPlayTrack >= 0) {

                    boolean equalPlaylists =
                            playlist.isSameAs(audioService.getPlaylist());

                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) &&
                                    (!equalPlaylists))) {

                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ((autoPlayPending)) {

                    boolean equalPlaylists =
                            playlist.isSameAs(audioService.getPlaylist());

                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) &&
                                    (!equalPlaylists))) {

                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in the activity's own preferences.
     */
    private void savePlaybackState() {

        // Save current list position
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstIndex);

                    // Save player state and current playlist index
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being carried across a configuration change; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region Playlist adapter click listeners
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries carry the row position as their item id and the action as their group id: 6
        // track info, 1 ringtone (only with phone service), 2 notification, 3 alarm, 4 share, 11
        // cache and play, 12 cache, 13 uncache, 19 delete, 18 reset. An invalid position gets no
        // entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int selectedRecordingGroupId = 6;
                menu.add(selectedRecordingGroupId, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Dynamic additions
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    int selectedRecordingGroupId = 1;
                    menu.add(selectedRecordingGroupId, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                int selectedRecordingGroupId = 2;
                menu.add(selectedRecordingGroupId, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                int selectedRecordingGroupId = 3;
                menu.add(selectedRecordingGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                int selectedRecordingGroupId = 4;
                menu.add(selectedRecordingGroupId, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for downloadable tracks that are not live streams.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_cache);
                menu.add(13, position, 0, R.string.audio_context_menu_uncache);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            // Reset is offered for every valid row.
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu, and -1 goes straight to
        // the base class; handled groups return true even when their checks stop them from doing
        // anything.
        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {
                case 1: {
                    // Set ringtone
                    if (ringtoneAllowed) {

                        // Where writing settings is already allowed the chain starts at the
                        // storage-permission step; otherwise at the write-settings step, which
                        // comes back through onActivityResult.
                        if (canWriteSettings()) {
                            requestRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RING, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RING, position);
                        }
                    }
                    break;
                }
                case 2: {
                    // Set notification sound
                    if (notificationAllowed) {

                        if (canWriteSettings()) {
                            requestRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case 3: {
                    // Set alarm sound
                    if (alarmAllowed) {

                        if (canWriteSettings()) {
                            requestRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share the selected track
                    if (shareAllowed) {

                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                intent =
                                        new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                // pendingItem must be set before showDialog, because preparing the progress dialog
                // reads it to choose and start the lookup.
                case 6: {
                    // Handle track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Show spinner while we wait
                            pendingItem =
                                    audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a play intent for this row, wraps it in a PendingIntent and
                            // hands it to the cache service, which can send it once the download
                            // is done; a second PendingIntent that reloads the playlist file
                            // travels inside it. Each PendingIntent gets its own request code from
                            // RequestCodes.next, because intents that differ only in extras would
                            // otherwise resolve to the same PendingIntent.
                            int requestId = RequestCodes.next();
                            final Playlist playlistToUse = playlist;
                            String uri = audioItem.uri;
                            String name = audioItem.title;
                            Intent playIntent =
                                    new Intent(
                                            "com.mivorio.dev571588.app662278.audio.action.PLAY",
                                            null,
                                            Audio187357.this,
                                            AudioService.class);
                            playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                            if (playlistToUse != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev571588.app662278.extra.PLAYLIST_ID",
                                        playlistToUse.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio187357_PlaylistManager.getPrefix());
                            if ((name != null) &&
                                    (!name.isEmpty())) {
                                playIntent.putExtra(
                                        "com.mivorio.dev571588.app662278.extra.TITLE",
                                        name);
                            }
                            Intent loadIntent = Audio187357_PlaylistManager.createLoadIntent(
                                    Audio187357.this,
                                    "Audio187357_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    Audio187357.this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0);
                            playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pi = PendingIntent.getService(
                                    Audio187357.this,
                                    requestId,
                                    playIntent,
                                    0);
                            // When the cache service is not bound, the same download-then-play
                            // request is sent as a DOWNLOAD intent carrying the PendingIntent.
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(
                                            uri,
                                            false,
                                            true,
                                            pi);
                                } else {
                                    // Ask the cache service to download and then play
                                    Intent intent =
                                            new Intent(
                                                    "com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev571588.app662278.extra.FROM_URI",
                                            uri);
                                    intent.putExtra(
                                            "com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached when no PendingIntent could be made; the user is told the
                            // audio service could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    // Cache specific track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if ((audioItem.isDownloadable()) &&
                                    (!audioItem.type.isLiveStream())) {

                                // Queues through the bound service when there is one, otherwise
                                // starts the cache service with a DOWNLOAD intent without
                                // autoplay.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent intent =
                                            new Intent(
                                                    "com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev571588.app662278.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download of specific track
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both play the row.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause audio if it is the current track
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Pause and stop act only on the row the service is currently playing from
                        // this list, and clear auto-resume first.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio187357.this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop audio if it is the current track
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio187357.this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: {
                    // Rewind the track to the start
                    if ((audioService != null) && (playlist != null)) {
                        // For the current row the service seeks to 0 and the cached progress is
                        // reset; for any other row only the cached progress is reset, which needs
                        // the cache service. Rows are redrawn only when something was reset.
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete file from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes through the bound service or, when unbound, with a DELETE
                            // intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev571588.app662278.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev571588.app662278.extra.FROM_URI",
                                        audioItem.uri);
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

        // Reached for a -1 item id.
        return super.onContextItemSelected(item);
    }
    //endregion

    //region Broadcast receivers
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone outcomes are received without any further change on this screen.
            String action = intent.getAction();

            if ("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            // Adopts playlists the manager service produced and reacts to its errors.
            String action = intent.getAction();

            if ("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasCurrent is computed before the list is replaced: true when the service has no
                // list or holds the same tracks as the old one. It requires a connected service,
                // so audioService is non-null wherever wasCurrent is used below.
                boolean wasCurrent = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));

                // Get updated values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get new playlist data and ensure consistency
                Playlist playlistToUse = Audio187357_PlaylistManager.getLastPlaylist();
                if (playlistToUse != null) {

                    // The loaded list takes the modes stored in preferences, is synced into the
                    // service, shown, and saved back through the manager.
                    playlist = playlistToUse;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // When the service was on the old list or had none, it is pointed at the new
                    // list again after the sync, with start position 0.
                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused playback of this list restarts the time blink after the refresh.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored, expand the playlist from resources
                expandPlaylist();
            }
            else if ("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED minus the save, which the expand request
                // already asked for with SAVE_AFTER_EXPANDING; the refresh animation stops whether
                // or not a list came back.
                boolean wasCurrent = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));

                // Get updated values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get updated list
                Playlist playlistToUse =
                        Audio187357_PlaylistManager.getLastPlaylist();
                if (playlistToUse != null) {

                    playlist = playlistToUse;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev571588.app662278.Audio187357.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus and valueOf throws on an unknown name;
                // only ERROR_EXPANDING has an effect, ending the refresh animation, while save and
                // load errors change nothing here.
                String text = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Stop progress animation
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    //endregion
}
